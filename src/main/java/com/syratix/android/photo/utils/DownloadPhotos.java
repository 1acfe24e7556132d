/*
 * Turns queued DownloadPhoto records into JPEG files on the storage card, using one background
 * thread fed by a shared stack. download pushes a photo and starts the thread on first use. The
 * thread pops each photo, fetches it over HTTP, registers the file with the media store and marks
 * its t_download row done through DBUtil. After every photo it reports progress and advances
 * count; once count passes total, it posts a finished notice, stops DownloadServices and keeps
 * waiting until interrupted.
 */
package com.syratix.android.photo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.syratix.android.photo.DownloadServices;
import com.syratix.android.photo.R;
import com.syratix.android.photo.SyncActivity;
import com.syratix.android.photo.pojo.DownloadPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;

/**
 * Downloads queued photos one at a time on a single worker thread. Progress goes out both as a
 * "com.syratix.action.sync" broadcast and as a notification.
 */
public class DownloadPhotos {
	/**
	 * 1-based number of the photo being reported. It rises after every popped photo, whether its
	 * download worked or not, so count > total means total photos have been handled.
	 */
	private int count = 1;
	/**
	 * Every notify uses this one id, so each update replaces the earlier notification rather than
	 * adding another.
	 */
	private int syncactivity_id = 100100100;
	private boolean sendNotification = true;
	private DBUtil dbUtil;
	private PhotosQueue photosQueue = new PhotosQueue();
	PhotoDownload photoDownloadThread = new PhotoDownload();
	private NotificationManager notificationManager;
	/**
	 * Number of photos the caller expects to queue; it is both the progress bar maximum and the
	 * point where the run counts as finished.
	 */
	private int total;
	private ContentResolver contentResolver;
	private Context context;
	

	public DownloadPhotos(DBUtil dbUtil,Context context,int total) {
		this.dbUtil = dbUtil;
		this.context = context;
		this.total = total;
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.contentResolver = context.getContentResolver();
	}

	public void download(DownloadPhoto photo) {
		queuePhoto(photo);
	}
	
	/**
	 * If the worker is blocked in wait, the InterruptedException ends run without any notice. If
	 * it is between photos, the check at the loop end breaks out, and the interrupted notice is
	 * posted.
	 */
	public void stopThread(){
		photoDownloadThread.interrupt();
	}

	/**
	 * Returns false when there is no SD card or the download fails. The file is written to <album
	 * path>/<albumname>/<filename>.jpg.
	 */
	private boolean downloadPhoto(String url, String filename, String albumname) {
		// Without a card nothing is fetched, so the row keeps its 0 flag.
		if (!Utility.checkSDCard())return false;
		File albumDir = new File(Utility.getStorageAlbumPath(true)
				+ File.separator + albumname);
		File target = new File(albumDir, filename + ".jpg");
		// Both checks compare canonical paths, so an album or file name that resolves outside the
		// album root, for example through "..", is refused before any directory is made.
		if (!isWithin(new File(Utility.getStorageAlbumPath(true)), albumDir)
				|| !isWithin(albumDir, target)) {
			return false;
		}
		if (!albumDir.exists()) {
			albumDir.mkdirs();
		}
		
		File file = null;
		HttpURLConnection httpCon = null;
		InputStream in = null;
		OutputStream fout = null;
		try {
			Utility.log("DOWNLOAD", "url:" + url + "]\n\r[file:"
					+ albumDir.getAbsolutePath());
			URL bitmapurl = new URL(url); // 位图地址
			httpCon = (HttpURLConnection) bitmapurl.openConnection();
			// 100000 ms lets each read block for up to 100 seconds.
			httpCon.setReadTimeout(100000); // 设置超时
			httpCon.setDoInput(true);
			httpCon.connect(); // 连接
			int code = httpCon.getResponseCode();

			// Any status other than 200 leaves file null, so nothing is written and false is
			// returned.
			if (HttpURLConnection.HTTP_OK == code) {
				in = httpCon.getInputStream();
				fout = new FileOutputStream(target);
				Utility.copyStream(in, fout);
				fout.flush();
				// file is set only after the whole copy, so a copy that throws adds no media entry.
				file = target;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (in != null) {
					in.close();
				}
				if (httpCon != null) {
					httpCon.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//scan file
		if (file!=null) {
			// The saved image is entered in the external media store with its path and JPEG type,
			// and a scan broadcast follows for the returned URI. A null URI only skips that
			// broadcast; true is still returned.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, filename);
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
	        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
	        values.put(MediaStore.Images.Media.DESCRIPTION, "");
	        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        if (uri!=null) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				context.sendBroadcast(intent);				
			}
		}
		return file != null;
	}

	/**
	 * Adding the separator before the prefix test keeps a sibling such as /sd/Albums2 from
	 * counting as inside /sd/Albums. An equal path counts as within, and a path that cannot be
	 * resolved counts as outside.
	 */
	private static boolean isWithin(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return childPath.equals(basePath) || childPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The push and notifyAll hold the same lock as the worker's wait, so a worker waiting on an
	 * empty stack wakes for the new photo. Because it is a stack, the photo queued last is
	 * downloaded first.
	 */
	private void queuePhoto(DownloadPhoto photo) {
		PhotoToLoad p = new PhotoToLoad(photo);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// A Thread may be started only once, so start runs only while the state is NEW; later
		// photos are just pushed for the running worker.
		if (photoDownloadThread.getState() == Thread.State.NEW)
			photoDownloadThread.start();//开始下载
	}

	/**
	 * Copies the fields the worker needs at queue time, so later setter calls on the DownloadPhoto
	 * do not change this download.
	 */
	private class PhotoToLoad {
		public String url;
		public String filename;
		public String albumname;
		public String photoid;
		public String albumid;

		public PhotoToLoad(DownloadPhoto photo) {
			this.url = photo.getImageUri();
			this.filename = photo.getFilename();
			this.albumname = photo.getAlbumName();
			this.photoid = photo.getPhotoid();
			this.albumid = photo.getAlbumid();
		}
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
	}

	class PhotoDownload extends Thread {
		public void run() {
			try {
				Notification notification=new Notification(android.R.drawable.stat_notify_sync,"下载通知",System.currentTimeMillis());
				RemoteViews contentView=new RemoteViews(context.getPackageName(),R.layout.n_download_progress);
				Intent notificationIntent = new Intent(context,SyncActivity.class);
				// Tapping the notification opens SyncActivity. This one Notification and its
				// RemoteViews are reused for every update of the run.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;
				while (true) {
					if(photosQueue.photosToLoad.size() <= 0){
						// Done only once every photo of this run has been handled; until then the
						// worker waits for the rest to be queued.
						if (count > total) {
							//队列无任务: the downloads are done, so they are announced and the service stops
							Intent intent=new Intent();
							intent.setClass(context, DownloadServices.class);
							context.stopService(intent);
							contentView.setProgressBar(R.id.notice_progress_bar, total, count,
									false);
							contentView.setImageViewResource(R.id.notice_icon, R.drawable.icon);
							contentView.setTextViewText(R.id.notice_title, "下载完成,共下载"+total+"张照片");
							notification.contentView=contentView;
							if(sendNotification){
								notificationManager.notify(syncactivity_id, notification);
							}
						
							Intent xintent = new Intent();	
							// Here current is sent as total rather than count, which is total + 1
							// by now, e.g. 3 of 3 instead of 4.
							xintent.putExtra("total", total);
							xintent.putExtra("current", total);
							xintent.putExtra("file", "下载完成,共下载"+total+"张照片");
							xintent.setAction("com.syratix.action.sync");
							context.sendBroadcast(xintent);
						}
						// Checked again under the lock, so a photo queued meanwhile is not missed.
						synchronized(photosQueue.photosToLoad) {
							if (photosQueue.photosToLoad.size() <= 0)
								photosQueue.photosToLoad.wait();
						}
					}
					
					// Tested again after a wait, which can end without a push, so pop is called
					// only on a non-empty stack.
					if (photosQueue.photosToLoad.size() != 0)//队列有任务,开始下载
					{
						PhotoToLoad photoToLoad;
						synchronized(photosQueue.photosToLoad) {
							// Only this worker pops, so the entry seen by the check above is still
							// there.
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						// The key matches the one insertDownloadFile built from photoid and
						// albumid. A failed download stays pending for the next sync.
						if (downloadPhoto(photoToLoad.url,photoToLoad.filename,photoToLoad.albumname))//下载
							dbUtil.downloadedFile(photoToLoad.photoid+"_"+photoToLoad.albumid);//记录已下载
						
						// Progress goes out for every popped photo, failed or not, with current
						// equal to count before it grows; e.g. the first of 5 photos reports 1/5.
						Intent intent = new Intent();	
						intent.putExtra("total", total);
						intent.putExtra("current", count);
						intent.putExtra("file", photoToLoad.filename);
						intent.setAction("com.syratix.action.sync");
						context.sendBroadcast(intent);
						
						//通知栏
						contentView.setProgressBar(R.id.notice_progress_bar, total, count, false);
						contentView.setImageViewResource(R.id.notice_icon, R.drawable.icon);
						contentView.setTextViewText(R.id.notice_title, context.getResources().getString( R.string.label_sync_downloading)+"["+count+"/"+total+"]");
						notification.contentView=contentView;
						if(sendNotification){
							notificationManager.notify(syncactivity_id, notification);
						}
						
						count++;
					}
					// Thread.interrupted also clears the flag; breaking here leads to the
					// interrupted notice below.
					if (Thread.interrupted())
						break;
				}
				
				// Reached only through the break above: the service is stopped and both the
				// notification and the broadcast report the run as interrupted.
				Intent intent=new Intent();
				intent.setClass(context, DownloadServices.class);
				context.stopService(intent);
				contentView.setProgressBar(R.id.notice_progress_bar, total, count,
						false);
				contentView.setImageViewResource(R.id.notice_icon, R.drawable.icon);
				contentView.setTextViewText(R.id.notice_title, "下载被中断");
				notification.contentView=contentView;
				if(sendNotification){
					notificationManager.notify(syncactivity_id, notification);
				}
				
				Intent xintent = new Intent();	
				xintent.putExtra("total", total);
				xintent.putExtra("current", total);
				xintent.putExtra("file", "下载被中断");
				xintent.setAction("com.syratix.action.sync");
				context.sendBroadcast(xintent);
			}catch (InterruptedException e) {
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
