/*
 * Stand-in for Umeng's analytics agent (com.mobclick.android.MobclickAgent), which no registry
 * serves. The app only reports screen visits and errors to it; this stand-in records nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
