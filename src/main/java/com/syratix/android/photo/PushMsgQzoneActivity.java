/*
 * Lets the user write a caption and share the photos passed in the "uploads" extra to Qzone, using
 * an access token and open ID kept in default shared preferences. If either value still holds the
 * "undefine" marker, it starts RequestQzoneActivity with the same photos and finishes. When
 * submitted, a background thread uploads each photo, then posts a topic that refers to the
 * uploaded image. It counts the photos for which both steps returned success. The thread then
 * reports that count through a handler on the main looper, which shows one notification.
 */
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.Utility;
import com.syratix.android.qzone.QZone;

import java.io.File;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PushMsgQzoneActivity extends Activity{
	private EditText content;
	private ImageView preview;
	private Button cancel;
	private Button submit;
	private TextView uploadPhotos;
	private ArrayList<LocalPhoto> photos;
	private TextView screenName;
	private TextView logout;
	/**
	 * Log tag passed to Utility.log and Log.d for server replies.
	 */
	private String TAG="pushtencent";
	/**
	 * One fixed notification id for every result, so each cancel and notify replaces the previous
	 * upload's notification instead of stacking.
	 */
	private int noticeId=100100100;
	private String qzoneAccessToken,qzoneOpenID,qzoneScreenName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.p_qzone_msg);
		photos=(ArrayList<LocalPhoto>) this.getIntent().getSerializableExtra("uploads");
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		// "undefine" is the marker for a missing credential; the logout handler below writes the
		// same value to sign out.
		qzoneAccessToken=sp.getString("qzone_access_token", "undefine");
		qzoneOpenID=sp.getString("qzone_openid", "undefine");
		qzoneScreenName=sp.getString("qzone_screen_name", "undefine");
		// Only the token and open ID decide whether to sign in again; a missing screen name just
		// shows "undefine" in the account label.
		if("undefine".equals(qzoneAccessToken)||"undefine".equals(qzoneOpenID)){
			Intent intent=new Intent();
			intent.putExtra("uploads", photos);
			intent.setClass(this.getApplicationContext(), RequestQzoneActivity.class);
			this.startActivity(intent);
			finish();
		}
		this.setContentView(R.layout.p_qzone_msg);
		this.cancel=(Button) this.findViewById(R.id.btn_qzone_msg_cancel);
		this.submit=(Button) this.findViewById(R.id.btn_qzone_push_msg);
		this.logout=(TextView) this.findViewById(R.id.qzone_logout);
		this.screenName=(TextView) this.findViewById(R.id.qzone_screen_name);
		this.uploadPhotos=(TextView) this.findViewById(R.id.qzone_upload_photos);
		this.content=(EditText) this.findViewById(R.id.qzone_msg_content);
		this.preview=(ImageView) this.findViewById(R.id.qzone_preview_images);
		//处理图片
		if(photos!=null){
			// The preview is the system micro thumbnail of the first photo, looked up by its media
			// store id parsed as a long.
			preview.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
				       getApplicationContext().getContentResolver(), Long.parseLong(photos.get(0).getId()),
                       MediaStore.Images.Thumbnails.MICRO_KIND, null));
			// The background gives a stacked look for several photos and a single frame for one.
			if(photos.size()>1){
				preview.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_upload_photos));
			}else{
				preview.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_upload_singlephoto));
			}
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushMsgQzoneActivity.this.finish();
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logout overwrites all three stored values with the marker, then reopens the
				// sign-in screen with the same photos so the upload can resume.
				SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(PushMsgQzoneActivity.this);
				SharedPreferences.Editor editor=sp.edit();
				editor.putString("qzone_screen_name", "undefine");
				editor.putString("qzone_openid", "undefine");
				editor.putString("qzone_access_token", "undefine");
				editor.commit();
				Intent intent=new Intent();
				intent.putExtra("uploads", photos);
				intent.setClass(getApplicationContext(), RequestQzoneActivity.class);
				PushMsgQzoneActivity.this.startActivity(intent);
				PushMsgQzoneActivity.this.finish();
			}
		});
		String name=this.getResources().getString(R.string.label_current_account);
		// The label resource is a format string whose placeholder receives the stored screen name.
		name=String.format(name, qzoneScreenName);		
		this.screenName.setText(name);
		String upload=this.getResources().getString(R.string.label_upload_count_tencent);
		// The count is formatted as a string, so the resource placeholder receives text rather
		// than a number.
		upload=String.format(upload, photos.size()+"");
		this.uploadPhotos.setText(upload);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting is refused while the caption is empty, and only a toast is shown.
				if(content.getText().length()<=0){
					Toast.makeText(getApplicationContext(), PushMsgQzoneActivity.this.getResources().getString(R.string.error_saysomething_first), Toast.LENGTH_LONG).show();
				}else{
					Thread thread=new Thread(){
						@Override
						public void run() {
							// Built on the worker thread but bound to the looper of the handler
							// field, so handleMessage and the notification calls run on the main
							// thread.
							Handler noticeHandler=new Handler(PushMsgQzoneActivity.this.handler.getLooper()){
								@Override
								public void handleMessage(Message msg) {
									// The message carries the failure count in what and the
									// success count in arg1; what of 0 means every photo went
									// through.
									int failed=msg.what;
									int success=msg.arg1;
									if(failed==0){
										//生成一个Notification 增加到通知栏
										NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
										notificationManager.cancel(noticeId);
										Notification notification = new Notification(android.R.drawable.stat_notify_sync, "发布腾讯微博完成...", System.currentTimeMillis());
										// RemoteViews代表的就是NotificationBar上的那个布局
								        RemoteViews contentView = new RemoteViews(PushMsgQzoneActivity.this.getPackageName() , R.layout.n_push_finished);
								        contentView.setImageViewResource(R.id.notice_icon, R.drawable.yp_logo);
								        contentView.setTextViewText(R.id.notice_title, "发布腾讯微博完成...");
								        notification.contentView = contentView;
								        // Tapping either notification opens AlbumsActivity.
								        Intent notificationIntent = new Intent(PushMsgQzoneActivity.this, AlbumsActivity.class);
								        PendingIntent contentIntent = PendingIntent.getActivity(PushMsgQzoneActivity.this, 0, notificationIntent, 0);
								        notification.contentIntent = contentIntent;
								        // id值是唯一的，用来更新Notification
								        notificationManager.notify(noticeId, notification);
									}else{
										NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
										notificationManager.cancel(noticeId);
										Notification notification = new Notification(android.R.drawable.stat_notify_sync, "发布腾讯微博出错("+success+"张照片发送成功,"+failed+"张照片发送失败)，请再试一次...", System.currentTimeMillis());
										// RemoteViews代表的就是NotificationBar上的那个布局
								        RemoteViews contentView = new RemoteViews(PushMsgQzoneActivity.this.getPackageName() , R.layout.n_push_finished);
								        contentView.setImageViewResource(R.id.notice_icon, R.drawable.yp_logo);
								        contentView.setTextViewText(R.id.notice_title, "发布腾讯微博出错("+success+"张照片发送成功,"+failed+"张照片发送失败)，请再试一次...");
								        notification.contentView = contentView;
								        Intent notificationIntent = new Intent(PushMsgQzoneActivity.this, AlbumsActivity.class);
								        PendingIntent contentIntent = PendingIntent.getActivity(PushMsgQzoneActivity.this, 0, notificationIntent, 0);
								        notification.contentIntent = contentIntent;
								        // id值是唯一的，用来更新Notification
								        notificationManager.notify(noticeId, notification);
									}
								}
							};
							// count is taken before the loop and compared with success afterwards
							// to decide which notification to show.
							int success=0;
							int count=photos.size();
							for(int i=0;i<PushMsgQzoneActivity.this.photos.size();i++){
								try {
									// Each photo is sent from its file path, with the caption and
									// the stored credentials, and a JSON reply is requested.
									String reply=QZone.uploadPic(qzoneAccessToken, qzoneOpenID, "210762", PushMsgQzoneActivity.this.content.getText().toString(), "", "json", new File(photos.get(i).getImageUri()));
									Utility.log(TAG, reply);
									// The reply may arrive wrapped as a callback; for example
									// "callback({...});" is cut to "{...}" by keeping the text
									// from after the prefix up to the last closing brace.
									if(reply.startsWith("callback(")){
										reply=reply.substring("callback(".length(), reply.lastIndexOf("}")+1);
									}
									Object json=JSONValue.parse(reply);
									JSONObject jsonObject=(JSONObject) json;
									String ret=jsonObject.get("ret").toString();
									// A ret of "0" marks a successful upload; any other value
									// skips the topic post for this photo.
									if(ret!=null&&ret.equals("0")){	
										String albumid=jsonObject.get("albumid").toString();
										String height=jsonObject.get("height").toString();
										String lloc=jsonObject.get("lloc").toString();
										jsonObject.get("sloc").toString();
										String width=jsonObject.get("width").toString();
										//发表说说
										reply=QZone.postTopic(qzoneAccessToken, qzoneOpenID, "210762", "1", albumid+","+lloc+",jpg"+","+height+","+width, PushMsgQzoneActivity.this.content.getText().toString(), "json");
										Log.d(TAG, "postTopic:"+reply);
										json=JSONValue.parse(reply);
										jsonObject=(JSONObject) json;
										ret=jsonObject.get("ret").toString();
										if(ret!=null&&ret.equals("0")){
											// A photo counts as a success only when both the
											// upload and the topic post return ret "0".
											success++;
										}
									}
									// Waits one second between photos; an exception earlier in the
									// try skips this pause.
									Thread.sleep(1000*1);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Message msg=new Message();
							// For example, if 2 of 3 photos succeed, what becomes 1 and arg1
							// becomes 2, so the error notification reads 2 sent and 1 failed.
							if(success==count){
								msg.what=0;
								msg.arg1=success;
							}else{
								msg.what=count-success;
								msg.arg1=success;
							}
							noticeHandler.sendMessage(msg);
						};
					};
					thread.start();
					// The screen closes as soon as the thread starts; the result shows up only as
					// a notification.
					PushMsgQzoneActivity.this.finish();
				}
			}
		});
	}
	/**
	 * Created during construction on the main thread, so its looper is the main looper that
	 * noticeHandler borrows.
	 */
	private Handler handler=new Handler();
}
