/*
 * Records photos to download in the SQLite table t_download, one row per photo-and-album pair,
 * with an isdownloaded flag that starts at 0. init stores the context, builds the helper and
 * creates the table. The helper is static and so shared by every DBUtil; the other methods rerun
 * init with this object's stored context while it is still null. Each method opens the writable
 * database, runs one statement, logs a failing statement instead of throwing, and closes the
 * database in finally.
 */
package com.syratix.android.photo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syratix.android.photo.pojo.DownloadPhoto;

import java.util.ArrayList;

public class DBUtil {

	private static final String TAG = "DBUTIL";
	// 数据库组件
	private static YupooSQLiteOpenHelper sqlHelper;

	private Context context;

	private static final String t_album = "create table t_album ( album_id            VARCHAR(64) 				not null , user_id             VARCHAR(64)             	null, cover_photo_id      VARCHAR(64)           	null,	 photo_count         INT	             		null,	 title               graphic(1024)             null, album_path          VARCHAR(1024)             null,	 constraint PK_T_ALBUM primary key (album_id)			)";
	private static final String t_photo = "create table t_photo ( photo_id             VARCHAR(64)             	not null, album_id             VARCHAR(64)             	null, photo_url            VARCHAR(1024)           	null,	 title                graphic(1024)           	null,	 photo_path           VARCHAR(1024)           	null,	 last_modify		   TIMESTAMP 				null,		 constraint PK_T_PHOTO primary key (photo_id)			)";
	private static final String t_user = " create table t_user (    user_id              VARCHAR(64)             not null,  token                VARCHAR(64)             null,   last_update          TIMESTAMP               null,   user_name            VARCHAR(256)            null,    user_nick            VARCHAR(1024)           null,    home_path            VARCHAR(1024)           null,    constraint PK_T_USER primary key (user_id))";

	public boolean builded;

	/**
	 * IF NOT EXISTS in t_download lets init run on every start without failing when the table
	 * already exists.
	 */
	public void init(Context context) {
		this.context = context;
		sqlHelper = new YupooSQLiteOpenHelper(context, Constants.YUPOO_DB, null,
				1);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		try {
			db.execSQL(t_download);
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		} finally {
			if (db!=null)
				db.close();
		}
	}
	
	/**
	 * Returns every row whose flag is still 0, or an empty list when there are none or the query
	 * fails. Entry i of cols feeds getString(i), so the two must change together; photo_url
	 * becomes the inherited image URI.
	 */
	public ArrayList<DownloadPhoto>  getDownloadFiles(){
		
		if (sqlHelper==null) {
			init(context);
		}
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		
		ArrayList<DownloadPhoto>  files = new ArrayList<DownloadPhoto> ();
		
		try {
			String[] cols = new String[]{"photo_id", "photo_url", "photo_name", "photo_album", "album_id"};
			Cursor cursor = db.query(DOWNLOAD_TABLE, cols, "isdownloaded=0", null, null, null, null);
			int count = cursor.getCount();
				cursor.moveToFirst();
				// The loop ends when moveToNext steps past the last row, where the position equals
				// count.
				while(cursor.getPosition()!=count){
					DownloadPhoto file = new DownloadPhoto();
					file.setPhotoid(cursor.getString(0));
					file.setImageUri(cursor.getString(1));
					file.setFilename(cursor.getString(2));
					file.setAlbumName(cursor.getString(3));
					file.setAlbumid(cursor.getString(4));
					files.add(file);
					cursor.moveToNext();
				}
				cursor.close();
			
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		} finally {
			db.close();
		}
		
		return files;
	}
	
	/**
	 * The key is photoid + "_" + albumid, e.g. photo "p1" in album "a9" gives "p1_a9". Inserting
	 * the same pair again breaks the primary key, so execSQL throws and the error is logged, and
	 * the existing row and its flag stay unchanged.
	 */
	public void insertDownloadFile(DownloadPhoto file){
		if (sqlHelper==null) {
			init(context);
		}
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		try {
			String sql = "insert into "+DOWNLOAD_TABLE+" (photo_album_id, photo_id, photo_url,"
			+ "photo_name, photo_album, isdownloaded, album_id) values " 
				+ "(?, ?, ?, ?, ?, 0, ?)";
			Utility.log("SQL",sql);
			db.execSQL(sql, new Object[]{file.getPhotoid()+"_"+file.getAlbumid(), String.valueOf(file.getPhotoid()),
					String.valueOf(file.getImageUri()), String.valueOf(file.getFilename()),
					String.valueOf(file.getAlbumName()), String.valueOf(file.getAlbumid())});
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		} finally {
			db.close();
		}
	}
	
	public void deleteDownloadFile(String photoAlbumId){
		if (sqlHelper==null) {
			init(context);
		}
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		try {
			db.delete(DOWNLOAD_TABLE, "photo_album_id=?", new String[]{photoAlbumId});
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		} finally {
			db.close();
		}
	}
	
	/**
	 * Sets isdownloaded to 1 for the row with the given key and returns the number of rows
	 * changed: 1 on a match, 0 for an unknown key, or -1 if the update threw.
	 */
	public int downloadedFile(String photoAlbumId){
		if (sqlHelper==null) {
			init(context);
		}
		int result = -1;
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("isdownloaded", 1);
			result = db.update(DOWNLOAD_TABLE, values, "photo_album_id=?", new String[]{photoAlbumId});
			Utility.log("DOWNLOAD","photoAlbumId:"+photoAlbumId+" result:"+result);
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		} finally {
			db.close();
		}
		return result;
	}
	
	private final String DOWNLOAD_TABLE = "t_download";
	
	private final String t_download = "CREATE TABLE IF NOT EXISTS "+DOWNLOAD_TABLE+" (" +
					"photo_album_id VARCHAR  PRIMARY KEY ," +
					"photo_id VARCHAR," +
					"album_id VARCHAR,"+
					"photo_url VARCHAR ," +
					"photo_name VARCHAR ," +
					"photo_album VARCHAR ," +
					" isdownloaded INTEGER "+
					");";

}
