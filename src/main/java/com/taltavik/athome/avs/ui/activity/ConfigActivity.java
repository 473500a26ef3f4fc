/*
 * Offers a single toggle that stores "success" or "fail" under "mediacodec" in the "athome_avs"
 * preferences. Each change is committed the moment the toggle flips. The save button only shows a
 * reboot notice and closes, so leaving with back keeps the change too.
 */
package com.taltavik.athome.avs.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.taltavik.athome.avs.R;

public class ConfigActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
	
	private ToggleButton codecToggle;
	
	private SharedPreferences preferences;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_layout);
		preferences = getSharedPreferences("athome_avs", MODE_PRIVATE);
		initViews();
		initBackButton();
	}

	private void initViews() {
	    Button optButton=(Button)findViewById(R.id.opt);
	    TextView titleTV=(TextView)findViewById(R.id.title);
	    titleTV.setBackgroundResource(R.drawable.trans);
	    titleTV.setText(R.string.config);
	    optButton.setText(R.string.save);
	    optButton.setOnClickListener(this);
		codecToggle = (ToggleButton) findViewById(R.id.codec_btn);
		codecToggle.setOnCheckedChangeListener(this);
		// Only a stored "success" checks the toggle; a missing value or any other value leaves it
		// off. The listener is already attached, so a state change here goes through
		// onCheckedChanged and writes the same value again.
		if("success".equals(preferences.getString("mediacodec", null))){
            codecToggle.setChecked(true);
        }else{
            codecToggle.setChecked(false);
        }
	}
	
	@Override
	public void onClick(View v) {
		// Calling super keeps the back button handled by BaseActivity.
		super.onClick(v);
		switch(v.getId()){
		case R.id.opt:
			Toast.makeText(ConfigActivity.this, R.string.rebootNow, Toast.LENGTH_LONG).show();
			finish();
			break;
		default :
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes and returns false without the base key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            preferences.edit().putString("mediacodec", "success").commit();
        }else{
            preferences.edit().putString("mediacodec", "fail").commit();
        }
    }

}
