/*
 * Lets the user edit the device name, user name and password held by the Streamer singleton. The
 * fields start from the streamer's current values. Saving checks the inputs in a fixed order, then
 * writes them back, sets the "userPassChanged" flag in the "athome_avs" preferences, broadcasts a
 * change_userinfo intent and closes the screen.
 */
package com.taltavik.athome.avs.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.util.CommonUtil;
import com.taltavik.rvs.streamer.Streamer;

public class ChangeActivity extends BaseActivity{

	private EditText userNameEdit = null;

	private EditText passwordEdit = null;
	
	private EditText serverNameEdit = null;
	
	private EditText passwordAgainEdit= null;
	
	private SharedPreferences preferences;
	
	private Streamer streamer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change);
		streamer = Streamer.getStreamer();
		preferences = getSharedPreferences("athome_avs", MODE_PRIVATE);
		initViews();
		initBackButton();
	}

	private void initViews() {
	    Button optButton=(Button)findViewById(R.id.opt);
	    TextView titleTV=(TextView)findViewById(R.id.title);
	    titleTV.setBackgroundResource(R.drawable.trans);
	    titleTV.setText(R.string.change);
		optButton.setText(R.string.save);
		optButton.setOnClickListener(new SaveClickListener());
		serverNameEdit = (EditText) findViewById(R.id.athome_servername);
		userNameEdit = (EditText) findViewById(R.id.athome_user_name);
		passwordEdit = (EditText) findViewById(R.id.athome_user_pass);
		passwordAgainEdit = (EditText) findViewById(R.id.athome_user_pass_again);
		serverNameEdit.clearFocus();
		// Focus starts on the password box, and with select-all-on-focus, typing replaces the
		// whole prefilled value.
		passwordEdit.requestFocus();
		
		serverNameEdit.setSelectAllOnFocus(true);
		userNameEdit.setSelectAllOnFocus(true);
		passwordEdit.setSelectAllOnFocus(true);
		passwordAgainEdit.setSelectAllOnFocus(true);
		
		String []userAndPwd=streamer.getUserNameAndPwd();
		// Only a two-element array overwrites the inherited userName and password fields;
		// otherwise they keep their earlier values.
		if(userAndPwd!=null && userAndPwd.length==2){
		    userName=userAndPwd[0];
		    password=userAndPwd[1];
		}
		serverNameEdit.setText(streamer.getDeviceName());
		userNameEdit.setText(userName);
		passwordEdit.setText(password);
		passwordAgainEdit.setText(password);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes directly and returns false, so the base key handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	

	/**
	 * Values are trimmed, then checked in order. The confirmation must match. A blank device or
	 * user name aborts with no message. The password must be non-blank, at least 6 characters, and
	 * not all letters or all digits: "abcdef" and "123456" fail while "abc123" passes.
	 */
	class SaveClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			String serverName = serverNameEdit.getText().toString().trim();
			String userName = userNameEdit.getText().toString().trim();
			String password = passwordEdit.getText().toString().trim();
			String password_again = passwordAgainEdit.getText().toString().trim();
			
			if(!password.equals(password_again)){
				Toast.makeText(ChangeActivity.this, R.string.psw_not_same, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(CommonUtil.isBlank(serverName) || CommonUtil.isBlank(userName)){
				return;
			}
			if(CommonUtil.isBlank(password)){
				Toast.makeText(ChangeActivity.this, R.string.psw_is_empty, Toast.LENGTH_SHORT).show();
			}else if(password.length() < 6){
				Toast.makeText(ChangeActivity.this, R.string.psw_is_short, Toast.LENGTH_SHORT).show();
			}else if(password.matches("[a-zA-Z]+") || password.matches("[0-9]+")){
				Toast.makeText(ChangeActivity.this, R.string.psw_is_simple, Toast.LENGTH_SHORT).show();
			}else{
				// The device name may hold only ASCII letters and digits, the listed punctuation,
				// and CJK ideographs from U+4E00 to U+9FA5. An empty name would match here but was
				// already rejected above.
				if(!serverName.matches("[\\[\\]\\{\\}\\(\\)\\*@!\":;,\\.%#\\|\\?\\/_\\+-\\\\='~\\$^&<>a-zA-Z0-9_\u4e00-\u9fa5]*")){
					showToast(R.string.invalid_device_name);
				}else{
					streamer.setDeviceName(serverName);
					streamer.setUserNameAndPwd(userName,password);
					// commit writes the flag synchronously, before the broadcast and finish.
					preferences.edit().putBoolean("userPassChanged", true).commit();
					Toast.makeText(ChangeActivity.this, R.string.change_successful, Toast.LENGTH_LONG).show();
					sendBroadcast(new Intent("com.taltavik.android.intent.change_userinfo"));
					finish();
				}
			}
		}
	}
}
