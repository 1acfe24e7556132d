/*
 * Lists every album of the stored account, plus the photos outside any album, and queues each
 * photo as a download entry through DBUtil. It then hands the queued entries to DownloadPhotos. On
 * creation it reads the account from default shared preferences and starts the Update thread only
 * when a token exists and an SD card is present. Progress goes out two ways: as
 * "com.syratix.action.sync" broadcasts with total/current/file extras, and, while sendNotification
 * is true, as one custom notification. When listing ends, the thread posts a message to the main
 * looper, which starts the downloads or stops the service. onDestroy and onUnbind both stop the
 * downloader and clear the thread's running flag.
 */
package com.syratix.android.photo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.syratix.android.photo.pojo.DownloadPhoto;
import com.syratix.android.photo.utils.DBUtil;
import com.syratix.android.photo.utils.DownloadPhotos;
import com.syratix.android.photo.utils.Utility;

import java.util.ArrayList;

public class DownloadServices extends Service {
	private String authToken;
	private User currentUser;

	private DownloadPhotos downloadPhotos;
	/**
	 * Created in the field initializer, so it binds to the looper of the thread that constructs
	 * the service, the main thread; Update reuses that looper for its result handler.
	 */
	private Handler handler = new Handler();
	private NotificationManager notificationManager;
	/**
	 * A fixed id, so each notify call replaces the one sync notification instead of adding
	 * another.
	 */
	private int syncactivity_id = 100100100;
	private DBUtil dbUtil;

	private boolean sendNotification = true;
	private Update updateThread;

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// "undefine" is the sentinel for a missing value; each key falls back to it.
		authToken = sp.getString("yupoo_auth_token", "undefine");

		//如果没找到拍拍信任码下载队列关闭
		currentUser = new User();
		currentUser.setAuthToken(authToken);
		currentUser.setUserID(sp.getString("yupoo_user_id", "undefine"));
		currentUser.setNickName(sp.getString("yupoo_user_nick", "undefine"));
		currentUser.setUserName(sp.getString("yupoo_user_name", "undefine"));
		// Without a stored token the service ends at once and no listing thread is started.
		if ("undefine".equals(authToken))
			stopSelf();
		else {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// With no SD card only a toast is shown; the service stays up but nothing is listed or
			// downloaded.
			if (Utility.checkSDCard()) {
				dbUtil = new DBUtil();
				dbUtil.init(getApplicationContext());
				updateThread = new Update();
				updateThread.start();
			} else {
				Toast.makeText(getApplicationContext(),
						"没有检测到SD卡，无法下载图片...", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Gives an in-process caller the running service instance; onTransact defers entirely to
	 * Binder.
	 */
	public class DownloadServicesBinder extends Binder {
		public DownloadServices getService() {

			return DownloadServices.this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			return super.onTransact(code, data, reply, flags);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	public class RepeatingAlarm extends BroadcastReceiver {
		Context context;
		private RepeatingAlarm listener;

		public RepeatingAlarm(Context c) {
			this.context = c;
			listener = this;
		}

		/**
		 * Registers this receiver on the stored context for the single given action.
		 */
		public void registerAction(String action) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(action);
			context.registerReceiver(listener, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	@Override
	public void onDestroy() {
		// The downloader is stopped before the listing thread's flag is cleared; either may still
		// be null if onCreate returned early.
		if (downloadPhotos != null)
			downloadPhotos.stopThread();
		if (updateThread != null)
			updateThread.interrupt();
		super.onDestroy();
	}

	public class Update extends Thread {
		/**
		 * Volatile because interrupt() clears it from another thread while the worker and the
		 * main-looper handler read it.
		 */
		private volatile boolean running = true;

		@Override
		public void run() {
			// 广播sync状态
			Intent intent = new Intent();
			// Progress is always reported against a fixed total of 100; "current" is 0 while
			// listing and 100 when nothing is left to download.
			intent.putExtra("total", 100);
			intent.putExtra("current", 0);
			intent.putExtra("file", getResources().getString(
					R.string.label_sync_info));
			intent.setAction("com.syratix.action.sync");
			getApplicationContext().sendBroadcast(intent);

			Notification notification = new Notification(
					android.R.drawable.stat_notify_sync,
					getResources().getString(R.string.label_sync_info),
					System.currentTimeMillis());
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.n_download_progress);

			contentView.setProgressBar(R.id.notice_progress_bar, 100, 0, false);
			contentView.setImageViewResource(R.id.notice_icon, R.drawable.icon);
			contentView.setTextViewText(R.id.notice_title,
					getResources().getString(R.string.label_sync_info));
			notification.contentView = contentView;

			Intent notificationIntent = new Intent(DownloadServices.this,
					SyncActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					DownloadServices.this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;

			if (sendNotification)
				notificationManager.notify(syncactivity_id, notification);
			// Bound to the service handler's looper, so handleMessage, including reading the queue
			// from the database and starting the downloads, runs on the main thread, not on this
			// worker.
			Handler handler = new Handler(DownloadServices.this.handler
					.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// If the service was stopped before the message arrives, the queue is left
					// untouched.
					if (running) {
						ArrayList<DownloadPhoto> photos = dbUtil
								.getDownloadFiles();
						if (photos != null
								&& (photos == null || photos.size() > 0)) {
							// Built with the number of entries, then fed every queued entry in
							// database order.
							downloadPhotos = new DownloadPhotos(dbUtil,
									getApplicationContext(), photos.size());
							Utility.log("DOWNLOAD", "DOWNLOAD size:"
									+ photos.size());
							for (int i = 0; i < photos.size(); i++) {
								DownloadPhoto photo = photos.get(i);
								downloadPhotos.download(photo);
							}
						} else {
							// When nothing is queued the service stops itself; stopService leads
							// to onDestroy, which clears the running flag.
							Intent i = new Intent();
							i.setClass(getApplicationContext(),
									DownloadServices.class);
							getApplicationContext().stopService(i);

							if (sendNotification) {
								Notification notification = new Notification(
										android.R.drawable.stat_notify_sync,
										getResources().getString(
												R.string.label_sync_info),
										System.currentTimeMillis());
								RemoteViews contentView = new RemoteViews(
										getPackageName(),
										R.layout.n_download_progress);
								Intent notificationIntent = new Intent(
										DownloadServices.this,
										SyncActivity.class);
								PendingIntent contentIntent = PendingIntent
										.getActivity(DownloadServices.this, 0,
												notificationIntent, 0);
								notification.contentIntent = contentIntent;

								contentView.setProgressBar(
										R.id.notice_progress_bar, 100, 100,
										false);
								contentView.setImageViewResource(
										R.id.notice_icon, R.drawable.icon);
								contentView.setTextViewText(R.id.notice_title,
										"没有需要下载的照片");
								notification.contentView = contentView;

								notificationManager.notify(syncactivity_id,
										notification);
							}
							// 广播sync状态
							Intent intent1 = new Intent();
							intent1.putExtra("total", 100);
							intent1.putExtra("current", 100);
							intent1.putExtra("file", "没有需要下载的照片");
							intent1.setAction("com.syratix.action.sync");
							getApplicationContext().sendBroadcast(intent1);

						}
					}
				}
			};
			try {
				AlbumAction aAction = new AlbumAction();

				// A null result skips straight to the photos outside albums.
				ArrayList<Album> albums = aAction.getList(authToken,
						currentUser.getUserID());
				int total = 0;
				if (albums != null) {
					Utility.log("albums", "" + albums.size());
					for (int i = 0; i < albums.size(); i++) {
						if (running) {
							Album album = albums.get(i);
							// The trimmed title is used in progress messages and stored as the
							// album name of each entry.
							album.setTitle(Utility.trimChars(album.getTitle()));
							// 广播sync状态
							Intent intent1 = new Intent();
							intent1.putExtra("total", 100);
							intent1.putExtra("current", 0);
							intent1.putExtra("file", "获取相册信息[" + album.getTitle()
									+ "]");
							intent1.setAction("com.syratix.action.sync");
							getApplicationContext().sendBroadcast(intent1);

							if (sendNotification) {
								contentView.setProgressBar(
										R.id.notice_progress_bar, 100, 0, false);
								contentView.setImageViewResource(
										R.id.notice_icon, R.drawable.icon);
								contentView.setTextViewText(R.id.notice_title,
										"获取相册信息[" + album.getTitle() + "]");
								notification.contentView = contentView;
								notificationManager.notify(syncactivity_id,
										notification);
							}

							AlbumAction a1Action = new AlbumAction();
							// Asks for page 1 with a page size equal to the album's photo count,
							// so one request covers the whole album, e.g. 37 photos gives
							// getPhotos(token, id, 1, 37).
							ArrayList<Photo> photos = a1Action.getPhotos(
									authToken, album.getId(), 1,
									album.getPhotosNum());
							// The running total is only logged at the end; it does not drive the
							// progress values.
							total += a1Action.getPhotosTotal();
							if (photos != null) {
								for (int n = 0; n < photos.size(); n++) {
									if (running) {
										Photo p = photos.get(n);

										DownloadPhoto dp = new DownloadPhoto();
										dp.setPhotoid(p.getPhotoid());
										dp.setAlbumName(album.getTitle());
										dp.setFilename(p.getFilename());
										dp.setImageUri(p.getMedishUrl());
										dp.setAlbumid(album.getId());
										dbUtil.insertDownloadFile(dp);
									}
								}
							} else {
								Utility.log("DOWNLOAD", "相册:" + album.getId()
										+ "为空" + album.getPhotosNum());
							}
						}
					}
				}
				PhotoAction pAction = new PhotoAction();
				// The first call only fills in getTotal(); the second passes that total where the
				// first passed 1, so all loose photos come back in one call.
				pAction.getNotInAlbum(authToken, null, null, null, null, 1, 1);
				ArrayList<Photo> photosNotInAlbum = pAction.getNotInAlbum(
						authToken, null, null, null, null,
						pAction.getTotal(), 1);
				// 广播sync状态
				Intent intent1 = new Intent();
				intent1.putExtra("total", 100);
				intent1.putExtra("current", 0);
				intent1.putExtra("file", "获取不在相册中的照片信息");
				intent1.setAction("com.syratix.action.sync");
				getApplicationContext().sendBroadcast(intent1);

				if (sendNotification) {
					contentView
							.setProgressBar(R.id.notice_progress_bar, 100, 0,
									false);
					contentView.setImageViewResource(R.id.notice_icon,
							R.drawable.icon);
					contentView.setTextViewText(R.id.notice_title, "获取不在相册中的照片信息");
					notification.contentView = contentView;
					notificationManager.notify(syncactivity_id, notification);
				}
				total += pAction.getTotal();
				if (photosNotInAlbum != null) {
					for (int n = 0; n < photosNotInAlbum.size(); n++) {
						if (running) {

							Photo p = photosNotInAlbum.get(n);

							DownloadPhoto dp = new DownloadPhoto();
							dp.setPhotoid(p.getPhotoid());
							dp.setAlbumName(getResources().getString(
									R.string.label_photos_not_inalbum));
							dp.setFilename(p.getFilename());
							dp.setImageUri(p.getMedishUrl());
							// Loose photos share the album id "default" and a localized album
							// name.
							dp.setAlbumid("default");
							dbUtil.insertDownloadFile(dp);
						}
					}
				}

				Utility.log("album", "got all photo info:" + total);
			} catch (YupooException e) {
				e.printStackTrace();
			}
			// Sent once the listing ends, whether or not a YupooException ended it early.
			handler.sendEmptyMessage(0);
		}

		@Override
		public void interrupt() {
			// Only clears the flag; Thread.interrupt is not called, so a network call in progress
			// runs to its end, and the loops stop at the next item.
			running = false;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Same shutdown as onDestroy.
		if (downloadPhotos != null)
			downloadPhotos.stopThread();
		if (updateThread != null)
			updateThread.interrupt();
		return super.onUnbind(intent);
	}

	public boolean isSendNotification() {
		return sendNotification;
	}

	/**
	 * Affects only later notify calls; a notification already posted stays until replaced.
	 */
	public void setSendNotification(boolean sendNotification) {
		this.sendNotification = sendNotification;
	}
}
