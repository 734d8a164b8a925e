package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribemex.novatek.BuildConfig;
import com.tutk.Novatek.R;

/** Shows the app's name and version. */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.txt_about));
		ImageButton back_btn = (ImageButton) findViewById(R.id.bar_left_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(R.layout.activity_about);

		((TextView) findViewById(R.id.txt_app_name)).setText(getText(R.string.app_name));
		((TextView) findViewById(R.id.txt_version)).setText(getString(R.string.txt_version, BuildConfig.VERSION_NAME));
	}
}
