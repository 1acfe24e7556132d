/*
 * Reads the external image MediaStore through the ContentResolver and deletes rows from it. Album
 * methods group image rows by bucket into LocalAlbum summaries, and photo methods build LocalPhoto
 * records looked up by bucket, by _id or by stored file path. Each query method opens a cursor and
 * copies rows by column position, which must match that method's own projection. Each one prints
 * any exception and closes the cursor in finally. No rows or an error give null rather than an
 * empty list. A failure partway through a loop returns the list built so far. The class has no
 * fields, so calls share no state.
 */
package com.syratix.android.photo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;

import java.io.File;
import java.util.ArrayList;

public class ImageDBUtil {
	/**
	 * Works like getExternalAlbums but also keeps the grouped row's _id as the album's cover id.
	 */
	public static ArrayList<LocalAlbum> getExternalAlbumsWithCover(Context con){


		ArrayList<LocalAlbum> albums_list=null;
		Cursor cursor=null;
		try {
			ContentResolver mResolver = con.getContentResolver();

			//the selection closes the WHERE clause so that a GROUP BY on bucket_id can be appended
			String []projectionPhotos = new String[]{" count(_id) ","bucket_id", "bucket_display_name","_id", "_data", "_display_name"};
			// With this selection the provider's SQL reads WHERE (1=1) group by (bucket_id) ORDER
			// BY date_modified desc. So count(_id) gives the number of images in each bucket, and
			// _id, _data and _display_name come from a row the database picks within that group.
			cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, 
					"1=1"+") group by (bucket_id", null, " date_modified desc ");
			if(cursor!=null){
				LocalAlbum album = null; 
				final int count=cursor.getCount();
				if(count>0){
					String bucketId = null;
					String albumTitle = null;
					albums_list = new ArrayList<LocalAlbum>();
					for(int i=0; i < count;++i){
						cursor.moveToPosition(i);
						album = new LocalAlbum();
						// Indexes follow projectionPhotos: 0 count, 1 bucket_id, 2
						// bucket_display_name, 3 _id, 4 _data, 5 _display_name.
						album.setCount(cursor.getInt(0));
						bucketId = cursor.getString(1);
						album.setBucketId(bucketId);
						albumTitle = cursor.getString(2);
						album.setAlbumTitle(albumTitle);
						album.setCoverid(cursor.getInt(3));
						String photoUrl = cursor.getString(4);
						
						String photoName = cursor.getString(5);
						// This derives the folder path from the file path. For _data
						// "/sdcard/DCIM/a.jpg" and _display_name "a.jpg", indexOf gives 13 and
						// substring(0, 12) yields "/sdcard/DCIM", dropping the trailing separator.
						// A missing value, or a name not found after index 0, falls back to
						// File.separator.
						if(photoUrl!=null && photoName!=null && photoUrl.indexOf(photoName)>0){
							photoUrl = photoUrl.substring(0, photoUrl.indexOf(photoName)-1);
						}else{
							photoUrl=File.separator;
						}
						album.setAlbumUri(photoUrl);
						albums_list.add(album);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
         
		// The result is null when the cursor is null, has no rows, or the query fails. It may be
		// partly filled if an exception occurs inside the loop.
		return albums_list;

	}
	/**
	 * 媒体扫描器扫描相册信息，得到相册列表。
	 * @param con
	 * @return
	 */
	public static ArrayList<LocalAlbum> getExternalAlbums(Context con){


		ArrayList<LocalAlbum> albums_list=null;
		Cursor cursor=null;
		try {
			ContentResolver mResolver = con.getContentResolver();

			//the selection closes the WHERE clause so that a GROUP BY on bucket_id can be appended
			String []projectionPhotos = new String[]{" count(_id)","bucket_id", "bucket_display_name", "_data", "_display_name"};
			// This is the same grouped query without _id, so _data moves to index 3 and
			// _display_name to index 4.
			cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos, 
					"1=1"+") group by (bucket_id", null, " date_modified desc ");
			LocalAlbum album = null;  
			final int count=cursor.getCount();
			if(count>0){
				String bucketId = null;
				String albumTitle = null;
				albums_list = new ArrayList<LocalAlbum>();
				for(int i=0; i < count;++i){
					cursor.moveToPosition(i);
					album = new LocalAlbum();
					album.setCount(cursor.getInt(0));
					bucketId = cursor.getString(1);
					album.setBucketId(bucketId);
					albumTitle = cursor.getString(2);
					album.setAlbumTitle(albumTitle);
					String photoUrl = cursor.getString(3);

					String photoName = cursor.getString(4);
					if(photoUrl!=null && photoName!=null && photoUrl.indexOf(photoName)>0){
						photoUrl = photoUrl.substring(0, photoUrl.indexOf(photoName)-1);
					}else{
						photoUrl=File.separator;
					}
					album.setAlbumUri(photoUrl);
					albums_list.add(album);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}

		return albums_list;

	}

	/**
	 * Returns the images of one bucket, most recently added first.
	 */
	public static ArrayList<com.syratix.android.photo.pojo.LocalPhoto> getExternalPhotos(Context con,String bucketId){
		ArrayList<com.syratix.android.photo.pojo.LocalPhoto> photos_list=null;
		Cursor cursor=null;
		try {
			// This early return still runs the finally block, which finds the cursor still null.
			if(bucketId==null||bucketId.equals("")){
				return null;
			}
			String []projectionPhotos_list=null;
			projectionPhotos_list = new String[]{"_id", "title", "_data","bucket_display_name"};
			ContentResolver mResolver = con.getContentResolver();
			// The bucket id is bound as a selection argument, so its value is never parsed as SQL.
			cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos_list, "bucket_id=?", new String[]{bucketId}, " date_added desc ");
			LocalPhoto photo = null;  
			final int count = cursor.getCount();
			if (count > 0) {

				photos_list = new ArrayList<com.syratix.android.photo.pojo.LocalPhoto>();

				String id = null ;
				String title= null;
				String photoUrl = null;
				for(int i=0; i < count;++i){
					cursor.moveToPosition(i);
					photo = new LocalPhoto();
					id = cursor.getString(0);  //column 0 is the first one
					photo.setId(id); 
					title = cursor.getString(1);  //define projectionPhotos_list as above , column 1 is MediaStore.Images.ImageColumns.TITLE
					photo.setImageTitle(title);
					photoUrl = cursor.getString(2);  //define projectionPhotos_list as above , column 2 is MediaStore.Images.ImageColumns.DATA;
					photo.setImageUri(photoUrl);
					// bucket_id is not in this projection, so the argument value is stored
					// instead.
					photo.setBucketId(bucketId);
					photo.setBucketName(cursor.getString(3));
					photos_list.add(photo);

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return photos_list;
	}
	
	/**
	 * Looks up one image by its _id and reads only the first row. It returns null when no row
	 * matches or the query fails.
	 */
	public static LocalPhoto getExternalPhoto(Context con,String photoId){
		LocalPhoto photo = null;  
		Cursor cursor=null;
		try {

			
			String []projectionPhotos_list = new String[]{"_id", "title", "_data","bucket_display_name","bucket_id"};
			ContentResolver mResolver = con.getContentResolver();
			// There is no sort order, since at most the first matching row is used.
			cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos_list, "_id=?", new String[]{photoId}, null);
			if (cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				photo = new LocalPhoto();
					
				photo.setId(cursor.getString(0)); 
				photo.setImageTitle(cursor.getString(1));  //define projectionPhotos_list as above , column 1 is MediaStore.Images.ImageColumns.TITLE
				photo.setImageUri(cursor.getString(2));  //define projectionPhotos_list as above , column 2 is MediaStore.Images.ImageColumns.DATA;
				photo.setBucketName(cursor.getString(3));
				photo.setBucketId(cursor.getString(4));
					
					


				}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}

	  return photo;
	}
	/**
	 * The argument is compared as a string with the _data column, so it must equal the stored file
	 * path exactly, not a content URI.
	 */
	public static LocalPhoto getExternalPhotoByUri(Context con,String uri){
		LocalPhoto photo = null;  
		Cursor cursor=null;
		try {
			
			
			String []projectionPhotos_list = new String[]{"_id", "title", "_data","bucket_display_name","bucket_id"};
			ContentResolver mResolver = con.getContentResolver();
			Log.d("IMAGE_DB", "==uri:"+uri);
			// When several rows share the same _data, only the first one returned becomes the
			// photo.
			cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projectionPhotos_list, "_data= ?", new String[]{uri}, null);
			
			if (cursor.getCount() > 0) {
				
				cursor.moveToFirst();
				photo = new LocalPhoto();
				
				photo.setId(cursor.getString(0)); 
				photo.setImageTitle(cursor.getString(1));  //define projectionPhotos_list as above , column 1 is MediaStore.Images.ImageColumns.TITLE
				photo.setImageUri(cursor.getString(2));  //define projectionPhotos_list as above , column 2 is MediaStore.Images.ImageColumns.DATA;
				photo.setBucketName(cursor.getString(3));
				photo.setBucketId(cursor.getString(4));
				
				Log.d("IMAGE_DB", "IMAGE_DB:"+photo.toString());
				
			}else{
				Log.d("IMAGE_DB", "NO PHOTO");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		
		return photo;
	}
	
	
	public static void deleteExternalOriginalAlbum(String bucket_id){
		
	}
	
	public static void deleteExternalThumbAlbum(String album_id){
		
	}
	/**
	 * 数据库删除指定的id的数据
	 * @param con
	 * @param photo_id
	 */
	public static void deleteExternalOriginalPhoto(Context con,  String photo_id){  
	    ContentResolver cr = con.getContentResolver(); 
	    // Removes the image row whose _ID equals photo_id. The number of deleted rows that delete
	    // returns is discarded.
	    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + "=?", new String[]{photo_id});  
	    
	    
	}
	
	public static void deleteExternalThumbPhoto(Context con, String photo_id){  
		ContentResolver cr = con.getContentResolver();
		// Targets the thumbnails table, matching rows whose IMAGE_ID refers to the image id. The
		// image delete above does not touch this table.
		cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{photo_id});
		
	}
	
}
