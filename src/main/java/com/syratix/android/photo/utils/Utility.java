package com.syratix.android.photo.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.pojo.MovedPhoto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utility {
	private static final String TAG = "UTILITY";

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * true when the SD card is mounted and writable.
	 */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The folder that holds the app's albums, Constants.targetPath under the SD card (or under the
	 * phone's data folder), without a trailing separator.
	 */
	public static String getStorageAlbumPath(boolean inCard) {
		File root = inCard ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
		return root.getAbsolutePath() + File.separator + Constants.targetPath;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Decodes the picture scaled down by a power of two so that it still covers width by height,
	 * which keeps large photos from filling the memory. null when the file is no picture.
	 */
	public static Bitmap decodeFile(File f, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
		int scale = 1;
		while (width > 0 && height > 0 && bounds.outWidth / (scale * 2) >= width
				&& bounds.outHeight / (scale * 2) >= height) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	}

	/**
	 * An album title made fit to be a folder name: characters a file name can't hold are dropped,
	 * and so are leading and trailing blanks and dots.
	 */
	public static String trimChars(String title) {
		if (title == null)
			return null;
		return title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").replaceAll("^[\\s.]+|[\\s.]+$", "");
	}

	/**
	 * Moves the chosen images of every source album into the target album's folder and points
	 * their media store rows at the new files, so they show under the target album afterwards.
	 * mode is one of Constants.MODE_*; the folder of a new album (MODE_ADDTOEMPTY_ALBUM) is made
	 * when missing. A file of the same name in the target keeps its place: the moved one is
	 * renamed.
	 */
	public static void moveFiles(Context context, MovedPhoto movedPhoto, int mode) {
		LocalAlbum target = movedPhoto.getTargetAlbum();
		File targetDir = new File(target.getAlbumUri());
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			log(TAG, "moveFiles: can't make " + targetDir + " mode " + mode);
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		for (LocalAlbum source : movedPhoto.getSourceAlbums().values()) {
			if (source == null || source.getImages() == null)
				continue;
			for (LocalPhoto photo : source.getImages()) {
				File from = new File(photo.getImageUri());
				if (targetDir.equals(from.getParentFile()))
					continue;
				File to = freeName(targetDir, from.getName());
				if (!from.renameTo(to)) {
					log(TAG, "moveFiles: can't move " + from + " to " + to);
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, to.getAbsolutePath());
				values.put(MediaStore.Images.Media.DISPLAY_NAME, to.getName());
				resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
						MediaStore.Images.Media._ID + "=?", new String[] { photo.getId() });
				photo.setImageUri(to.getAbsolutePath());
			}
		}
	}

	private static File freeName(File dir, String name) {
		File file = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "_" + i + ext);
		}
		return file;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * The connected network as "type-subType" (e.g. "1-0" for WiFi, "0-3" for a 3G mobile
	 * network), or null without a connection.
	 */
	public static String getCurrentNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected())
			return null;
		return info.getType() + "-" + info.getSubtype();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isRunningServices(Context context, String className) {
		for (ActivityManager.RunningServiceInfo info : runningServices(context)) {
			if (info.service != null && className.equals(info.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * One line per running service: its class, process, pid and whether it was started.
	 */
	public static String getRunningServicesInfo(Context context) {
		List<ActivityManager.RunningServiceInfo> services = runningServices(context);
		StringBuilder sb = new StringBuilder("running services: " + services.size());
		for (ActivityManager.RunningServiceInfo info : services) {
			sb.append('\n').append(info.service == null ? "?" : info.service.getClassName())
					.append(" process:").append(info.process)
					.append(" pid:").append(info.pid)
					.append(" started:").append(info.started);
		}
		return sb.toString();
	}

	private static List<ActivityManager.RunningServiceInfo> runningServices(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getRunningServices(Integer.MAX_VALUE);
	}
}
