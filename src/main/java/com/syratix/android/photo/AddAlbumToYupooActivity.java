/*
 * Creates an album through AlbumAction and returns its id and name to UploadToYupooActivity. An
 * auth token must arrive as the auth_token extra; without it, the incoming intent is redirected to
 * LoginActivity with from set to upload. Add runs the create call on a worker thread and leaves
 * the outcome in the album and exception fields. It then posts a message to a handler on the main
 * looper, which either forwards the result or shows a toast.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Album;
import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.utils.Utility;

public class AddAlbumToYupooActivity extends Activity {
	private Button cancel;

	private Button add;

	private AutoCompleteTextView albumTitle;

	private String authToken;

	/**
	 * Built on the main thread during construction, so its looper is the main looper that the
	 * worker's handler borrows.
	 */
	private Handler handler = new Handler();

	private Album album;

	private YupooException exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("auth_token")) {
			authToken = getIntent().getStringExtra("auth_token");
		} else {
			Intent intent = getIntent();
			intent.putExtra("from", "upload");
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			finish();
		}
		setContentView(R.layout.dialog_add_album);
		cancel = (Button) findViewById(R.id.btn_album_cancel_add);
		add = (Button) findViewById(R.id.btn_album_save);
		albumTitle = (AutoCompleteTextView) findViewById(R.id.autocomplete_title);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The incoming intent is reused, so its extras, the token included, go back with
				// it.
				Intent intent = getIntent();
				intent.setClass(getApplicationContext(), UploadToYupooActivity.class);
				startActivity(intent);
				finish();
			}

		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread thread = new Thread() {

					@Override
					public void run() {
						Handler handler1 = new Handler(handler.getLooper()) {
							@Override
							public void handleMessage(Message msg) {
								// Success is checked first; if create returned null without
								// throwing, both fields are null and the generic try-again text is
								// shown.
								if (album != null) {
									Utility.log("album", "create album success");
									Intent intent = getIntent();
									intent.putExtra("newalbumid", album.getId());
									intent.putExtra("newalbumname", album.getTitle());
									intent.setClass(getApplicationContext(), UploadToYupooActivity.class);
									startActivity(intent);
									finish();
								} else if (exception != null) {
									Toast.makeText(getApplicationContext(), exception.getErrorMessage(),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG)
											.show();
								}
							}

						};
						if (albumTitle.length() > 0) {
							// Cleared before each attempt so that a failure left from an earlier
							// tap cannot be reported after this one.
							album = null;
							exception = null;
							AlbumAction aAction = new AlbumAction();
							try {
								album = aAction.create(authToken, albumTitle.getEditableText().toString(), null);
							} catch (YupooException e) {
								exception = e;
								e.printStackTrace();
							}
							// The message carries nothing; handleMessage reads the fields set just
							// above.
							handler1.sendEmptyMessage(0);
						}
					}

				};
				thread.start();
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
