/*
 * Lets the signed-in user send a list of local photos, passed in as the "uploads" extra, to the
 * Yupoo service. onCreate reads the stored account from shared preferences and sends the user to
 * login when no token is stored. It then wires the visibility, description and album controls.
 * onStart loads the user's albums on a worker thread and posts back to the main looper to fill the
 * spinner, and onActivityResult adds a newly created album. Pressing upload starts UploadThread
 * and closes the screen; the thread sends each file and posts a notification with the result.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.Uploader;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadToYupooActivity extends Activity {
	private Button uploadyupoo;
	private Button back;
	private ArrayList<LocalPhoto> photos;
	private TextView screenName;
	private CheckBox cbContact;
	private CheckBox cbFriend;
	private CheckBox cbFamily;
	private EditText desc;
	private User currentUser;
	private Spinner albumSpinner;
	/**
	 * Entry 0 is a placeholder with id "0" and server albums follow it, so the onStart listener
	 * maps spinner position p to albumList.get(p).
	 */
	private ArrayList<Album> albumList;
	/**
	 * Id sent as album_id; "0" means no album, and the upload then leaves album_id out.
	 */
	private String albumId;
	private ArrayAdapter<String> adapter;
	/**
	 * Origin screen, "album" by default; "frame" makes the result notification open
	 * PhotoFrameActivity instead of PhotosActivity.
	 */
	private String ifrom;
	private Button createAlbum;
	private String newAlbumid;
	private String newAlbumname;
	private ImageView previewImage;
	private TextView uploadInfo;
	private RadioGroup rbGroup;
	private RadioButton rbLimit;
	/**
	 * Built while the activity is constructed on the main thread, so its looper is the main one;
	 * worker threads wrap that looper to run UI and notification work there.
	 */
	private Handler handler = new Handler();
	private NotificationManager notificationManager;
	/**
	 * A single id for the upload result notification, so each new result replaces the last one and
	 * onCreate can clear it.
	 */
	private int uploadNotificationId = 2334345;
	/**
	 * Passed through to login and into the notification intent; null when the extra is absent.
	 */
	private String bucketid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = super.getIntent();
		if (i.hasExtra("ifrom")) {
			ifrom = i.getStringExtra("ifrom");
		} else {
			ifrom = "album";
		}
		if (i.hasExtra("bucketid")) {
			bucketid = i.getStringExtra("bucketid");
		} else {
			bucketid = null;
		}
		// Serializable list of LocalPhoto; the preview and upload steps check it for null before
		// use.
		photos = (ArrayList<LocalPhoto>) i.getSerializableExtra("uploads");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// 取用户信息
		currentUser = new User();
		// Each value falls back to "undefine" when its key was never stored.
		currentUser.setAuthToken(sp.getString("yupoo_auth_token", "undefine"));
		currentUser.setUserID(sp.getString("yupoo_user_id", "undefine"));
		currentUser.setNickName(sp.getString("yupoo_user_nick", "undefine"));
		currentUser.setUserName(sp.getString("yupoo_user_name", "undefine"));

		// "undefine" is the default when no token was stored. Login receives the photos, ifrom
		// and bucketid so the upload can be resumed from there.
		if ("undefine".equals(currentUser.getAuthToken())) {
			Intent intent = new Intent();
			intent.putExtra("uploads", photos);
			intent.putExtra("from", "upload");
			intent.putExtra("ifrom", ifrom);
			intent.putExtra("bucketid", bucketid);
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			this.finish();
		}

		setContentView(R.layout.p_upload_yupoo);
		screenName = (TextView) findViewById(R.id.yupoo_screen_name);
		String name = getResources().getString(R.string.label_current_account);

		// The resource string holds a format placeholder that is filled with the nickname.
		name = String.format(name, currentUser.getNickName());
		screenName.setText(name);

		previewImage = (ImageView) findViewById(R.id.yupoo_preview_images);
		if (photos != null) {
			// The first photo's id is parsed as a MediaStore image id to fetch its micro
			// thumbnail, and a different background drawable marks a selection of several photos
			// versus a single one.
			previewImage.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(),
					Long.parseLong((photos.get(0)).getId()), MediaStore.Images.Thumbnails.MICRO_KIND, null));
			if (photos.size() > 1) {
				previewImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_upload_photos));
			} else {
				previewImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_upload_singlephoto));
			}
		}
		rbGroup = (RadioGroup) findViewById(R.id.radio_group_visibility);
		rbLimit = (RadioButton) findViewById(R.id.radio_btn_visibility_limited);
		cbContact = (CheckBox) findViewById(R.id.photo_visibility_is_contact);
		cbFriend = (CheckBox) findViewById(R.id.photo_visibility_is_friend);
		cbFamily = (CheckBox) findViewById(R.id.photo_visibility_is_family);
		desc = (EditText) findViewById(R.id.yupoo_desc_content);

		createAlbum = (Button) findViewById(R.id.create_new_album);

		createAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reuses this screen's intent, so uploads, ifrom and bucketid go to the album
				// screen along with the auth token; this screen then finishes, and onStart reads
				// newalbumid and newalbumname from whatever intent later reaches it.
				Intent intent = getIntent();
				intent.putExtra("auth_token", currentUser.getAuthToken());
				intent.setClass(getApplicationContext(), AddAlbumToYupooActivity.class);
				UploadToYupooActivity.this.startActivity(intent);
				UploadToYupooActivity.this.finish();
			}
		});
		rbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Limited visibility shows the contact, friend and family boxes and any other
				// choice hides them; UploadThread reads the boxes only when limited is checked.
				if (checkedId == rbLimit.getId()) {
					cbContact.setVisibility(View.VISIBLE);
					cbFriend.setVisibility(View.VISIBLE);
					cbFamily.setVisibility(View.VISIBLE);
				} else {
					cbContact.setVisibility(View.GONE);
					cbFriend.setVisibility(View.GONE);
					cbFamily.setVisibility(View.GONE);
				}
			}
		});

		uploadyupoo = (Button) findViewById(R.id.btn_upload_yupoo);
		uploadyupoo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The thread outlives this screen: it keeps reading the activity's fields and
				// views after finish() and reports its result through the main-looper handler.
				UploadThread uploadThread = new UploadThread();
				uploadThread.start();
				UploadToYupooActivity.this.finish();
			}
		});
		back = (Button) findViewById(R.id.btn_upload_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UploadToYupooActivity.this.finish();
			}
		});

		uploadInfo = (TextView) findViewById(R.id.yupoo_upload_photos);
		String info = getResources().getString(R.string.label_upload_count_photos);
		info = String.format(info, photos.size());
		uploadInfo.setText(info);

		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any result notification left by an earlier upload when this screen opens.
		notificationManager.cancel(uploadNotificationId);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on each start; because onNewIntent replaces the intent, the newalbumid and
		// newalbumname of a returning intent are picked up here.
		if (getIntent().hasExtra("newalbumid")) {
			newAlbumid = getIntent().getStringExtra("newalbumid");
			Utility.log("album", "newAlbumid is :" + newAlbumid);
		} else {
			Utility.log("album", "newAlbumid is null");
		}
		if (getIntent().hasExtra("newalbumname")) {
			newAlbumname = getIntent().getStringExtra("newalbumname");
			Utility.log("album", "newAlbumname is :" + newAlbumname);
		} else {
			Utility.log("album", "newAlbumname is null");
		}
		// Fetching albums is network work, so it runs off the main thread, and the spinner is
		// touched only inside handler1.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Bound to the main looper rather than this thread's looper, so handleMessage runs
				// on the UI thread.
				Handler handler1 = new Handler(handler.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if (albumList != null) {
							albumSpinner = (Spinner) findViewById(R.id.file_upload_album_selector);

							// 建立一个简单的适配器.
							adapter = new ArrayAdapter<String>(getApplicationContext(),
									android.R.layout.simple_spinner_item);

							// 设置下拉列表的风格.
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

							// Adapter positions follow the albumList order, which the item
							// listener below relies on.
							for (int i = 0; i < albumList.size(); i++) {
								adapter.add(albumList.get(i).getTitle());
							}

							// 对Spinner组件加载adapter值.
							albumSpinner.setAdapter(adapter);

							if (newAlbumid != null) {
								// Position 1 is the first entry after the placeholder.
								albumSpinner.setSelection(1);
							}
							// 设置下拉列表事件
							albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
									// Choosing the placeholder sets albumId back to "0", so no
									// album_id is sent.
									albumId = albumList.get(position).getId();
									arg0.setVisibility(View.VISIBLE);
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									arg0.setVisibility(View.VISIBLE);
								}
							});

							// 设置下拉列表触摸事件
							albumSpinner.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return false;
								}
							});

							// 设置下拉列表获得焦点事件
							albumSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									v.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				};
				AlbumAction albumAction = new AlbumAction();
				ArrayList<Album> serverAlbums = null;

				try {
					// On a YupooException the stack trace is printed and serverAlbums stays null.
					serverAlbums = albumAction.getList(currentUser.getAuthToken(), currentUser.getUserID());
				} catch (YupooException e) {
					e.printStackTrace();
				}

				if (serverAlbums != null) {
					int n = serverAlbums.size();
					albumList = new ArrayList<Album>(n + 1);
					// i = -1 inserts the placeholder first; for example, 3 server albums give n =
					// 3 and a list of 4, with the placeholder at 0 and the albums at 1 to 3.
					for (int i = -1; i < n; i++) {
						if (i == -1) {
							Album a = new Album();
							a.setId("0");
							a.setTitle(getResources().getString(R.string.upload_choose_album));
							albumList.add(a);
						} else {
							albumList.add(serverAlbums.get(i));
						}
					}
				} else {
					// With no server list the spinner gets an empty adapter, and albumId stays
					// "0".
					albumList = new ArrayList<Album>();
				}
				// Reset on every start, so each fresh load begins with no album chosen.
				albumId = "0";
				handler1.sendEmptyMessage(0);
				// The result goes to the main looper; this thread's own looper has no work, so it is
				// quit and loop() returns at once, letting the thread end.
				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		thread.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so the next onStart reads its extras instead of the launching
		// intent's.
		super.setIntent(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Utility.log("album", "onActivityResult");
		Utility.log("album", "requestCode:" + requestCode);
		Utility.log("album", "resultCode:" + resultCode);

		// Only RESULT_OK is handled; any other result leaves the album list unchanged.
		switch (resultCode) {
		case RESULT_OK: {
			if (intent.hasExtra("newalbumid")) {
				newAlbumid = intent.getStringExtra("newalbumid");
				Utility.log("album", "newAlbumid is :" + newAlbumid);
			} else {
				Utility.log("album", "newAlbumid is null");
			}
			if (intent.hasExtra("newalbumname")) {
				newAlbumname = intent.getStringExtra("newalbumname");
				Utility.log("album", "newAlbumname is :" + newAlbumname);
			} else {
				Utility.log("album", "newAlbumname is null");
			}
			Album a = new Album();
			a.setId(newAlbumid);
			a.setTitle(newAlbumname);
			// Needs albumList to have been filled already by the onStart thread; the new album
			// goes at the end.
			albumList.add(a);

			albumSpinner = (Spinner) findViewById(R.id.file_upload_album_selector);
			// 建立一个简单的适配器.
			adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item);

			// 设置下拉列表的风格.
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Titles are added from the last entry to the first, so the new album is listed first
			// and the placeholder last.
			for (int i = albumList.size() - 1; i >= 0; i--) {
				adapter.add(albumList.get(i).getTitle());
			}

			// 对Spinner组件加载adapter值.
			albumSpinner.setAdapter(adapter);

			// 设置下拉列表事件
			albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					albumId = albumList.get(position).getId();
					arg0.setVisibility(View.VISIBLE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					arg0.setVisibility(View.VISIBLE);
				}
			});

			// 设置下拉列表触摸事件
			albumSpinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

			// 设置下拉列表获得焦点事件
			albumSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					v.setVisibility(View.VISIBLE);
				}
			});
		}
			break;
		default:
			break;
		}
	}

	private class UploadThread extends Thread {

		@Override
		public void run() {

			// Runs on the main looper because the activity's handler was created there; it builds
			// and posts the result notification.
			Handler handler1 = new Handler(handler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// define notification
					int icon = android.R.drawable.stat_notify_sync;
					// Message 1 tells that an upload failed.
					String tickerText = msg.what == 1 ? "上传照片失败" : "上传照片完成";
					long when = System.currentTimeMillis();
					Notification notification = new Notification(icon, tickerText, when);

					// define custom view
					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.n_push_finished);
					contentView.setImageViewResource(R.id.notice_icon, R.drawable.yp_logo);
					contentView.setTextViewText(R.id.notice_title, msg.what == 1 ? "上传照片到又拍网失败" : "上传照片到又拍网完成");
					notification.contentView = contentView;

					Intent notificationIntent = null;
					// ifrom decides which screen the notification opens, and bucketid and the
					// first photo's id go along with it.
					if (ifrom.equals("frame")) {
						notificationIntent = new Intent(UploadToYupooActivity.this, PhotoFrameActivity.class);
					} else {
						notificationIntent = new Intent(UploadToYupooActivity.this, PhotosActivity.class);
					}
					notificationIntent.putExtra("bucketid", bucketid);
					notificationIntent.putExtra("photoid", photos.get(0).getId());
					// An existing equal PendingIntent (request code 0) is reused, with this
					// upload's extras put in place of the earlier ones.
					PendingIntent contentIntent = PendingIntent.getActivity(UploadToYupooActivity.this, 0,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.contentIntent = contentIntent;

					notificationManager.notify(uploadNotificationId, notification);
				}
			};

			// 0 means every upload went through; it is set to 1 on the first failure.
			int failed = 0;
			if (photos != null) {
				HashMap<String, String> paramMap = new HashMap<String, String>();
				// Limited visibility sends is_public 0 plus a flag for each checked box only;
				// otherwise is_public 1 is sent alone.
				if (rbLimit.isChecked()) {
					paramMap.put("is_public", "0");
					if (cbContact.isChecked()) {
						paramMap.put("is_contact", "1");
					}
					if (cbFriend.isChecked()) {
						paramMap.put("is_friend", "1");
					}
					if (cbFamily.isChecked()) {
						paramMap.put("is_family", "1");
					}
				} else {
					paramMap.put("is_public", "1");
				}
				if (!"0".equals(albumId)) {
					paramMap.put("album_id", albumId);
				}
				if (desc.getEditableText().length() > 0) {
					paramMap.put("description", desc.getEditableText().toString());
				}
				try {
					// The same map is sent for each photo, with the photo entry replaced by the
					// current file name; the first YupooException ends the loop, so later photos
					// are not sent.
					for (int i = 0; i < photos.size(); i++) {
						LocalPhoto p = photos.get(i);
						// getImageUri is treated here as a filesystem path.
						File f = new File(p.getImageUri());
						paramMap.put("photo", f.getName());
						Uploader upload = new Uploader();
						upload.upload(f, paramMap, currentUser.getAuthToken());
					}
				} catch (YupooException e) {
					e.printStackTrace();
					failed = 1;
				}
			}

			// Posted whether or not any upload succeeded or photos was null; 1 when one failed.
			handler1.sendEmptyMessage(failed);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause, so MobclickAgent is told both when this screen is shown
		// and when it is left.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
