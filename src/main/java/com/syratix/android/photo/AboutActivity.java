/*
 * Screen that shows a version label, closes on its cancel button, and reports resume and pause to
 * MobclickAgent.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

/**
 * Shows the app's version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_about);

		TextView version = (TextView) findViewById(R.id.about_version);
		try {
			// The version name comes from this app's own package info; if the lookup fails, the
			// view keeps its layout text.
			String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version.setText(getResources().getString(R.string.label_about_version) + name);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Button cancel = (Button) findViewById(R.id.btn_about_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each onResume call is paired with the onPause call below for the same activity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
