/*
 * Registers a new Yupoo account from a user name, password and email, then moves on to
 * LoginActivity. The register button checks that all three fields are non-empty, copies their text
 * and calls AuthAction.register on a new thread. The worker leaves its outcome in the user and
 * exception fields, then sends an empty message to a handler on the main looper. That handler
 * opens LoginActivity when user is set, and otherwise shows the exception's message or a generic
 * retry toast.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

/**
 * Makes a new Yupoo account, then goes on to LoginActivity to sign in with it.
 */
public class RegisterYupooActivity extends Activity {

	private Button cancel;
	private Button register;
	private EditText username;
	private EditText password;
	private EditText email;
	private TextView success;
	private User user;
	private YupooException exception;
	/**
	 * Made with the activity on the main thread, and used only for its looper.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_register_yupoo);

		cancel = (Button) findViewById(R.id.btn_register_cancel);
		register = (Button) findViewById(R.id.btn_register_button);
		username = (EditText) findViewById(R.id.register_username);
		password = (EditText) findViewById(R.id.register_password);
		email = (EditText) findViewById(R.id.register_email);
		success = (TextView) findViewById(R.id.register_success);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every field must be filled before the service is asked.
				if (username.length() > 0 && password.length() > 0 && email.length() > 0) {
					// The text is copied here on the UI thread so the worker never reads the
					// views.
					final String name = username.getText().toString();
					final String pass = password.getText().toString();
					final String mail = email.getText().toString();
					Thread thread = new Thread() {

						@Override
						public void run() {
							// Bound to the main looper, so the result is shown on the UI thread.
							Handler handler1 = new Handler(handler.getLooper()) {
								@Override
								public void handleMessage(Message msg) {
									if (user != null) {
										success.setVisibility(View.VISIBLE);
										Intent intent = new Intent();
										intent.setClass(RegisterYupooActivity.this, LoginActivity.class);
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in,
												android.R.anim.fade_out);
										// Finished so that Back from LoginActivity doesn't return
										// to this form.
										finish();
									} else if (exception != null) {
										Toast.makeText(getApplicationContext(), exception.getErrorMessage(),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getApplicationContext(),
												getResources().getString(R.string.error_tryagain),
												Toast.LENGTH_LONG).show();
									}
								}
							};
							// Both are cleared before each attempt so a result left by an earlier
							// tap can't decide this one. If register returns null without
							// throwing, both stay null and the generic error toast is shown.
							exception = null;
							user = null;
							try {
								user = new AuthAction().register(name, pass, mail);
							} catch (YupooException e) {
								exception = e;
								e.printStackTrace();
							}
							// Sent only after user or exception has been set, so handleMessage
							// sees this attempt's outcome.
							handler1.sendEmptyMessage(0);
						}
					};
					thread.start();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.error_need_username_or_password),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
