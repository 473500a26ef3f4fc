/*
 * Turns the screen into a full-brightness, full-screen window that keeps the display on. It closes
 * on any touch, on back, or when a "FrontFlashActivityFINISH" broadcast arrives. Touch and back
 * also set Working.torchOn to false; the broadcast path does not.
 */
package com.taltavik.athome.avs.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.taltavik.athome.avs.R;

public class FrontFlashActivity extends BaseActivity{

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// 1f is the maximum window brightness, and it overrides the system setting only while this
		// window is shown.
		attrs.screenBrightness = 1f;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.front_flash);
		IntentFilter filter = new IntentFilter("FrontFlashActivityFINISH");
		// The receiver is registered here and unregistered in onDestroy, and the two must stay
		// paired.
		this.registerReceiver(finishReceiver, filter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		Working.torchOn = false;
		return true;
	}

	private BroadcastReceiver finishReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("FrontFlashActivityFINISH")){
				finish();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandler=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Back returns false after finishing, while other keys keep their default handling.
			Working.torchOn = false;
		} else {
			isHandler=super.onKeyDown(keyCode, event);
		}
		return isHandler;
	}

}
