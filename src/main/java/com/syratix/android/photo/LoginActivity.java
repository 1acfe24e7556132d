/*
 * Logs in with the entered username and password on a worker thread through AuthAction and hands
 * the result to the main looper. On success it commits the token, user id, name and nickname to
 * default shared preferences under the keys DownloadServices reads, sets "setting_yupoo", and
 * opens the screen named by the "from" extra. On failure it shows the error text or a generic
 * retry message. The user and exception fields carry the result from the worker to the handler.
 * Analytics sessions are opened and closed in onResume and onPause.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.pojo.LocalPhoto;

import java.util.ArrayList;

public class LoginActivity extends Activity {

	private Button cancel;
	private Button login;
	private Button register;
	private EditText username;
	private EditText password;
	private User user;
	private YupooException exception;
	private Context context;
	private String from;
	private ArrayList<LocalPhoto> uploads;
	private String ifrom;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.p_login);

		context = this;

		cancel = (Button) this.findViewById(R.id.btn_login_cancel);
		login = (Button) this.findViewById(R.id.btn_login_button);
		register = (Button) this.findViewById(R.id.btn_login_register);
		username = (EditText) this.findViewById(R.id.login_username);
		password = (EditText) this.findViewById(R.id.login_password);

		Intent i = super.getIntent();
		try {
			// Without extras getExtras() returns null; the resulting exception is caught and from
			// stays null, which later routes to SyncActivity.
			from = i.getExtras().getString("from");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (from != null) {
			if (from.equals("upload")) {
				// The pending uploads and their origin are only kept when coming from the upload
				// screen, so they can be passed back after login.
				uploads = (ArrayList<LocalPhoto>) this.getIntent().getSerializableExtra("uploads");
				ifrom = this.getIntent().getStringExtra("ifrom");
			}
		}
		

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						RegisterYupooActivity.class);
				startActivity(intent);
				// Registration replaces this screen rather than stacking on it.
				finish();
			}

		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Counts raw characters, so a field holding only spaces passes this check.
				if (username.length() > 0 && password.length() > 0) {
					Thread thread = new Thread() {

						@Override
						public void run() {
							Looper.prepare();
							// Uses the main looper taken from the activity's handler, so toasts,
							// preference writes and the next activity all run on the main thread.
							Handler handler = new Handler(
									LoginActivity.this.handler.getLooper()) {
								@Override
								public void handleMessage(Message msg) {
									if (user != null) {
										SharedPreferences sp = PreferenceManager
												.getDefaultSharedPreferences(context);
										SharedPreferences.Editor editor = sp
												.edit();
										editor.putString("yupoo_auth_token",
												user.getAuthToken());
										editor.putString("yupoo_user_id",
												user.getUserID());
										editor.putString("yupoo_user_name",
												user.getUserName());
										editor.putString("yupoo_user_nick",
												user.getNickName());
										editor.putBoolean("setting_yupoo", true);
										// commit writes synchronously, so the stored token is in
										// place before the next screen, or a later
										// DownloadServices start, reads it.
										editor.commit();
										// 回到上一游标位置
										Intent intent = new Intent();
										// Upload goes back to UploadToYupooActivity with its
										// photos and bucket, setting goes to SettingActivity, and any other
										// or missing origin goes to SyncActivity.
										if(from!=null){
											if (from.equals("upload")) {
												intent.setClass(LoginActivity.this, UploadToYupooActivity.class);
												// The bucket id is copied straight from the incoming
												// intent and may be null.
												intent.putExtra("bucketid", getIntent().getStringExtra("bucketid"));
												if (uploads != null) {
													intent.putExtra("uploads",
															uploads);
												}
												if (ifrom != null) {
													intent.putExtra("ifrom",
															ifrom);
												}
											} else if (from.equals("setting")) {
												intent.setClass(
														LoginActivity.this,
														SettingActivity.class);
											} else if (from.equals("sync")) {
												intent.setClass(
														LoginActivity.this,
														SyncActivity.class);
											} else {
												intent.setClass(
														LoginActivity.this,
														SyncActivity.class);
											}
										}else {
											intent.setClass(
													LoginActivity.this,
													SyncActivity.class);
										}
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in,
												android.R.anim.fade_out);
										finish();
									} else {
										// The error's text (the server's, or the network
										// failure's) is shown when there is one. A null user with
										// no exception falls back to the generic retry message.
										if (exception != null) {
											Toast.makeText(
													getApplicationContext(),
													exception
															.getErrorMessage(),
													Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.error_tryagain),
													Toast.LENGTH_LONG).show();

										}
									}
								}
							};
							try {
								// Cleared before each attempt so a previous tap's result cannot be
								// shown for this one.
								exception = null;
								user = null;
								AuthAction uAction = new AuthAction();
								user = uAction
										.login(username.getText().toString(),
												password.getText().toString());
							} catch (YupooException e) {
								// On failure user stays null, so the handler takes the error
								// branch and shows this exception's message.
								exception = e;
								e.printStackTrace();
							}
							handler.sendEmptyMessage(0);
							// The result goes to the main looper; this thread's own looper has no work, so it is
							// quit and loop() returns at once, letting the thread end.
							Looper.myLooper().quit();
							Looper.loop();
						}
					};
					thread.start();
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.error_need_username_or_password),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	
	@Override
	protected void onResume() {
		  super.onResume();
		  // Starts the MobclickAgent analytics session for this screen; onPause ends it.
		  MobclickAgent.onResume(this);
		 }
	 

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
