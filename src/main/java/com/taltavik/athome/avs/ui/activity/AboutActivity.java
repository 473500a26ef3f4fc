/*
 * Shows the About screen: a title bar with its action button hidden, a back button handled by
 * BaseActivity, and the app version name read through CommonUtil. Resume and pause are forwarded
 * to the Umeng MobclickAgent so visits to this screen are counted.
 */
package com.taltavik.athome.avs.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity{

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);
        Button optButton=(Button)findViewById(R.id.opt);
        TextView titleTV=(TextView)findViewById(R.id.title);
        titleTV.setBackgroundResource(R.drawable.trans);
        titleTV.setText(R.string.about);
        optButton.setVisibility(View.GONE);
        ((TextView)findViewById(R.id.version_number)).setText(getString(R.string.version)+":"+CommonUtil.getVersionName(this));
        // initBackButton looks up R.id.back, so the layout must already be set.
        initBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
