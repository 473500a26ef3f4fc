package com.taltavik.athome.avs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.service.ProcessHelper;

/**
 * The launcher: shows the splash, saves this process's pid for the daemon, starts Working and
 * finishes.
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_splash);
		ProcessHelper.savePid(Process.myPid());
		startActivity(new Intent(this, Working.class));
		finish();
	}
}
