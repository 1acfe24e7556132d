/*
 * Logs the summary text returned by Utility.getRunningServicesInfo under the "services" tag once
 * when created, and sets no layout.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.syratix.android.photo.utils.Utility;

public class TestActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("services", Utility.getRunningServicesInfo(getApplicationContext()));
	}

}
