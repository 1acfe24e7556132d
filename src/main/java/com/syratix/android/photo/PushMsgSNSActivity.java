package com.syratix.android.photo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.Utility;

import java.io.File;
import java.util.ArrayList;

import weibo4android.Status;
import weibo4android.Weibo;
import weibo4android.WeiboException;

/**
 * Pushes the photos from the "uploads" extra to the checked social sites with one text. Sina Weibo
 * is posted from here on a worker thread (one post per photo, then a notification with the
 * outcome); Tencent Weibo and Qzone go on to their own push screens with the photos. Each site
 * shows the signed-in account, or a prompt that opens the site's sign-in screen.
 */
public class PushMsgSNSActivity extends Activity {
	private EditText content;
	private ImageView preview;
	private Button cancel;
	private Button submit;
	private TextView uploadPhotos;
	private ArrayList<LocalPhoto> photos;
	private TextView weiboAccount;
	private TextView tencentAccount;
	private TextView qzoneAccount;
	private CheckBox weiboCheck;
	private CheckBox tencentCheck;
	private CheckBox qzoneCheck;
	private String TAG = "pushsns";
	/**
	 * Fixed notification id for the Sina result. Each run cancels and reposts under it, so only
	 * the latest result stays in the bar.
	 */
	private int sinaNoticeId = 100100101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photos = (ArrayList<LocalPhoto>) getIntent().getSerializableExtra("uploads");
		if (photos == null) {
			photos = new ArrayList<LocalPhoto>();
		}
		setContentView(R.layout.p_msg);
		preview = (ImageView) findViewById(R.id.msg_preview_images);
		uploadPhotos = (TextView) findViewById(R.id.msg_upload_photos);
		content = (EditText) findViewById(R.id.msg_content);
		weiboAccount = (TextView) findViewById(R.id.msg_weibo_account);
		tencentAccount = (TextView) findViewById(R.id.msg_tencent_account);
		qzoneAccount = (TextView) findViewById(R.id.msg_qzone_account);
		weiboCheck = (CheckBox) findViewById(R.id.msg_weibo_check);
		tencentCheck = (CheckBox) findViewById(R.id.msg_tencent_check);
		qzoneCheck = (CheckBox) findViewById(R.id.msg_qzone_check);
		submit = (Button) findViewById(R.id.btn_push_msg);
		cancel = (Button) findViewById(R.id.btn_msg_cancel);

		//处理图片
		if (photos.size() > 0) {
			// Only the first photo is previewed, and its id must parse as a long MediaStore image
			// id.
			preview.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
					getApplicationContext().getContentResolver(), Long.parseLong(photos.get(0).getId()),
					MediaStore.Images.Thumbnails.MICRO_KIND, null));
			if (photos.size() > 1) {
				preview.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_upload_photos));
			} else {
				preview.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_upload_singlephoto));
			}
		}
		String upload = getResources().getString(R.string.label_upload_count_photos);
		upload = String.format(upload, photos.size());
		uploadPhotos.setText(upload);

		// A site starts checked if it was chosen last time and is signed in; each choice is kept.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		weiboCheck.setChecked(sp.getBoolean("sinapush", false) && isSignedIn("sina_access_token", "sina_access_token_secret"));
		tencentCheck.setChecked(sp.getBoolean("tencentpush", false) && isSignedIn("tencent_access_token", "tencent_access_token_secret"));
		qzoneCheck.setChecked(sp.getBoolean("qzonepush", false) && isSignedIn("qzone_access_token", "qzone_openid"));
		keepChoice(weiboCheck, "sinapush", R.id.msg_weibo_check_text);
		keepChoice(tencentCheck, "tencentpush", R.id.msg_tencent_check_text);
		keepChoice(qzoneCheck, "qzonepush", R.id.msg_qzone_check_text);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushMsgSNSActivity.this.finish();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				push();
			}
		});
	}

	/** Keeps a checkbox's choice under key; tapping its text toggles it too. */
	private void keepChoice(final CheckBox check, final String key, int textId) {
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PushMsgSNSActivity.this).edit();
				editor.putBoolean(key, isChecked);
				editor.commit();
			}
		});
		View text = findViewById(textId);
		if (text != null) {
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					check.toggle();
				}
			});
		}
	}

	private boolean isSignedIn(String tokenKey, String secondKey) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return !"undefine".equals(sp.getString(tokenKey, "undefine"))
				&& !"undefine".equals(sp.getString(secondKey, "undefine"));
	}

	/**
	 * Shows each site's account, or its link prompt, which opens the site's sign-in screen with the
	 * photos. Runs on every return here, so a sign-in made meanwhile shows.
	 */
	private void showAccounts() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String current = getResources().getString(R.string.label_current_account);
		if (isSignedIn("sina_access_token", "sina_access_token_secret")) {
			weiboAccount.setText(String.format(current, sp.getString("sina_screen_name", "undefine")));
			weiboAccount.setOnClickListener(null);
		} else {
			weiboAccount.setText(getResources().getString(R.string.label_link_sinaweibo));
			weiboAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// RequestWeiboActivity comes back to a new push screen after signing in.
					Intent intent = new Intent();
					intent.putExtra("uploads", photos);
					intent.setClass(getApplicationContext(), RequestWeiboActivity.class);
					startActivity(intent);
					PushMsgSNSActivity.this.finish();
				}
			});
		}
		if (isSignedIn("tencent_access_token", "tencent_access_token_secret")) {
			tencentAccount.setText(String.format(current, sp.getString("tencent_screen_name", "undefine")));
			tencentAccount.setOnClickListener(null);
		} else {
			tencentAccount.setText(getResources().getString(R.string.label_link_tencent));
			tencentAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("uploads", photos);
					intent.setClass(getApplicationContext(), RequestTencentActivity.class);
					startActivity(intent);
				}
			});
		}
		if (isSignedIn("qzone_access_token", "qzone_openid")) {
			qzoneAccount.setText(String.format(current, sp.getString("qzone_screen_name", "undefine")));
			qzoneAccount.setOnClickListener(null);
		} else {
			qzoneAccount.setText(getResources().getString(R.string.label_link_qzone));
			qzoneAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("uploads", photos);
					intent.setClass(getApplicationContext(), RequestQzoneActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	private void push() {
		boolean sina = weiboCheck.isChecked();
		boolean tencent = tencentCheck.isChecked();
		boolean qzone = qzoneCheck.isChecked();
		// No site checked, or no text: tell the user and push nothing.
		if (!sina && !tencent && !qzone) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_pushsomething_first), Toast.LENGTH_LONG).show();
			return;
		}
		final String text = content.getText().toString();
		if (text.trim().length() <= 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_saysomething_first), Toast.LENGTH_LONG).show();
			return;
		}
		if (sina) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String token = sp.getString("sina_access_token", "undefine");
			String secret = sp.getString("sina_access_token_secret", "undefine");
			if ("undefine".equals(token) || "undefine".equals(secret)) {
				// Sign in first; RequestWeiboActivity comes back here with the photos.
				Intent intent = new Intent();
				intent.putExtra("uploads", photos);
				intent.setClass(getApplicationContext(), RequestWeiboActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			new SinaThread(token, secret, text, new ArrayList<LocalPhoto>(photos)).start();
		}
		if (tencent) {
			Intent intent = new Intent();
			intent.putExtra("uploads", photos);
			intent.setClass(getApplicationContext(), PushMsgTencentActivity.class);
			startActivity(intent);
		}
		if (qzone) {
			Intent intent = new Intent();
			intent.putExtra("uploads", photos);
			intent.setClass(getApplicationContext(), PushMsgQzoneActivity.class);
			startActivity(intent);
		}
		// The Sina thread goes on after this screen closes and reports through the notification.
		finish();
	}

	/**
	 * Posts the text with each photo to Sina Weibo, one status per photo, then posts the outcome
	 * as a notification from the main looper.
	 */
	private class SinaThread extends Thread {
		private final String token;
		private final String secret;
		private final String text;
		private final ArrayList<LocalPhoto> uploads;

		SinaThread(String token, String secret, String text, ArrayList<LocalPhoto> uploads) {
			this.token = token;
			this.secret = secret;
			this.text = text;
			this.uploads = uploads;
		}

		@Override
		public void run() {
			// Built on the looper of the field handler, created with the activity on the UI
			// thread, so the notification is posted from there.
			Handler noticeHandler = new Handler(handler.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// what is the number of failed photos, 0 meaning all went through; arg1 is the
					// number that succeeded.
					int failed = msg.what;
					int success = msg.arg1;
					String title;
					if (failed == 0) {
						title = "发布新浪微博完成...";
					} else {
						title = "发布新浪微博出错(" + success + "张照片发送成功," + failed + "张照片发送失败)，请再试一次...";
					}
					//生成一个Notification 增加到通知栏
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(sinaNoticeId);
					Notification notification = new Notification(android.R.drawable.stat_notify_sync, title, System.currentTimeMillis());
					// RemoteViews代表的就是NotificationBar上的那个布局
					RemoteViews contentView = new RemoteViews(PushMsgSNSActivity.this.getPackageName(), R.layout.n_push_finished);
					contentView.setImageViewResource(R.id.notice_icon, R.drawable.yp_logo);
					contentView.setTextViewText(R.id.notice_title, title);
					notification.contentView = contentView;
					Intent notificationIntent = new Intent(PushMsgSNSActivity.this, AlbumsActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(PushMsgSNSActivity.this, 0, notificationIntent, 0);
					notification.contentIntent = contentIntent;
					// id值是唯一的，用来更新Notification
					notificationManager.notify(sinaNoticeId, notification);
				}
			};
			Weibo weibo = new Weibo();
			weibo.setOAuthConsumer("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET");
			weibo.setOAuthAccessToken(token, secret);
			int success = 0;
			int count = uploads.size();
			for (int i = 0; i < count; i++) {
				// A failed photo is logged and counted, and the loop goes on to the next one.
				try {
					// With several photos each post gets its position, e.g. the text then (2/5).
					String status = count > 1 ? text + "(" + (i + 1) + "/" + count + ")" : text;
					Status posted = weibo.uploadStatus(status, new File(uploads.get(i).getImageUri()));
					Utility.log(TAG, "posted status " + posted.getId());
					success++;
				} catch (WeiboException e) {
					Utility.log(TAG, "status " + (i + 1) + "/" + count + " failed (" + e.getStatusCode() + "): " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.what = count - success;
			msg.arg1 = success;
			noticeHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		showAccounts();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private Handler handler = new Handler();
}
