/*
 * Shares photos from the "uploads" extra to Tencent Weibo, using an OAuth token and secret kept in
 * default shared preferences. If either value is the "undefine" marker, it starts
 * RequestTencentActivity with the same photos and finishes. Submitting starts a worker thread that
 * posts each photo as its own message with a numbered caption. It counts replies whose "msg" field
 * is "ok" and hands the tally to a main-looper handler that shows a single result notification.
 * The onResume and onPause overrides forward the lifecycle to MobclickAgent.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.utils.Utility;

import java.util.ArrayList;

import net.javawind.t_api.beans.OAuth;
import net.javawind.t_api.commons.T_API;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PushMsgTencentActivity extends Activity {
	private EditText content;
	private ImageView preview;
	private Button cancel;
	private Button submit;
	private TextView uploadPhotos;
	private ArrayList<LocalPhoto> photos;
	private TextView screenName;
	private TextView logout;
	private String TAG="pushtencent";
	/**
	 * Same id value as the Qzone screen, so a result from either service replaces the last
	 * notification from both.
	 */
	private int noticeId=100100100;
	private String tencentAccessToken,tencentAccessTokenSecret,tencentScreenName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photos=(ArrayList<LocalPhoto>) this.getIntent().getSerializableExtra("uploads");
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		// "undefine" is the missing-value marker that logout writes back and this check reads.
		tencentAccessToken=sp.getString("tencent_access_token", "undefine");
		tencentAccessTokenSecret=sp.getString("tencent_access_token_secret", "undefine");
		tencentScreenName=sp.getString("tencent_screen_name", "undefine");
		// A missing token or secret sends the user to sign in again with the photos carried along;
		// the screen name is not checked.
		if("undefine".equals(tencentAccessToken)||"undefine".equals(tencentAccessTokenSecret)){
			Intent intent=new Intent();
			intent.putExtra("uploads", photos);
			intent.setClass(this.getApplicationContext(), RequestTencentActivity.class);
			this.startActivity(intent);
			finish();
		}
		this.setContentView(R.layout.p_tencent_msg);
		this.cancel=(Button) this.findViewById(R.id.btn_tencent_msg_cancel);
		this.submit=(Button) this.findViewById(R.id.btn_tencent_push_msg);
		this.logout=(TextView) this.findViewById(R.id.tencent_logout);
		this.screenName=(TextView) this.findViewById(R.id.tencent_screen_name);
		this.uploadPhotos=(TextView) this.findViewById(R.id.tencent_upload_photos);
		this.content=(EditText) this.findViewById(R.id.tencent_msg_content);
		this.preview=(ImageView) this.findViewById(R.id.tencent_preview_images);
		//处理图片
		if(photos!=null){
			// The preview is the media store micro thumbnail of the first photo, found by its id
			// parsed as a long.
			preview.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
				       getApplicationContext().getContentResolver(), Long.parseLong(photos.get(0).getId()),
                       MediaStore.Images.Thumbnails.MICRO_KIND, null));
			// The background shows a stack for more than one photo and a single frame otherwise.
			if(photos.size()>1){
				preview.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_upload_photos));
			}else{
				preview.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_upload_singlephoto));
			}
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PushMsgTencentActivity.this.finish();
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logout sets all three stored values back to the marker, then opens the sign-in
				// screen with the current photos.
				SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(PushMsgTencentActivity.this);
				SharedPreferences.Editor editor=sp.edit();
				editor.putString("tencent_screen_name", "undefine");
				editor.putString("tencent_access_token_secret", "undefine");
				editor.putString("tencent_access_token", "undefine");
				editor.commit();
				Intent intent=new Intent();
				intent.putExtra("uploads", photos);
				intent.setClass(getApplicationContext(), RequestTencentActivity.class);
				PushMsgTencentActivity.this.startActivity(intent);
				PushMsgTencentActivity.this.finish();
			}
		});
		String name=this.getResources().getString(R.string.label_current_account);
		name=String.format(name, tencentScreenName);		
		this.screenName.setText(name);
		String upload=this.getResources().getString(R.string.label_upload_count_tencent);
		// The photo count is formatted as a string into the label's placeholder.
		upload=String.format(upload, photos.size()+"");
		this.uploadPhotos.setText(upload);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty caption only shows a toast and starts no upload.
				if(content.getText().length()<=0){
					Toast.makeText(getApplicationContext(), PushMsgTencentActivity.this.getResources().getString(R.string.error_saysomething_first), Toast.LENGTH_LONG).show();
				}else{
					Thread thread=new Thread(){
						@Override
						public void run() {
							// The handler is created on the worker thread but uses the main
							// looper, so its notification work runs on the main thread.
							Handler noticeHandler=new Handler(PushMsgTencentActivity.this.handler.getLooper()){
								@Override
								public void handleMessage(Message msg) {
									// what holds the number of failed photos and arg1 the number
									// that succeeded; zero failures selects the completion
									// notification.
									int failed=msg.what;
									int success=msg.arg1;
									if(failed==0){
										//生成一个Notification 增加到通知栏
										NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
										notificationManager.cancel(noticeId);
										Notification notification = new Notification(android.R.drawable.stat_notify_sync, "发布腾讯微博完成...", System.currentTimeMillis());
										// RemoteViews代表的就是NotificationBar上的那个布局
								        RemoteViews contentView = new RemoteViews(PushMsgTencentActivity.this.getPackageName() , R.layout.n_push_finished);
								        contentView.setImageViewResource(R.id.notice_icon, R.drawable.yp_logo);
								        contentView.setTextViewText(R.id.notice_title, "发布腾讯微博完成...");
								        notification.contentView = contentView;
								        // Both outcomes open AlbumsActivity when the notification
								        // is tapped.
								        Intent notificationIntent = new Intent(PushMsgTencentActivity.this, AlbumsActivity.class);
								        PendingIntent contentIntent = PendingIntent.getActivity(PushMsgTencentActivity.this, 0, notificationIntent, 0);
								        notification.contentIntent = contentIntent;
								        // id值是唯一的，用来更新Notification
								        notificationManager.notify(noticeId, notification);
									}else{
										NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
										notificationManager.cancel(noticeId);
										Notification notification = new Notification(android.R.drawable.stat_notify_sync, "发布腾讯微博出错("+success+"张照片发送成功,"+failed+"张照片发送失败)，请再试一次...", System.currentTimeMillis());
										// RemoteViews代表的就是NotificationBar上的那个布局
								        RemoteViews contentView = new RemoteViews(PushMsgTencentActivity.this.getPackageName() , R.layout.n_push_finished);
								        contentView.setImageViewResource(R.id.notice_icon, R.drawable.yp_logo);
								        contentView.setTextViewText(R.id.notice_title, "发布腾讯微博出错("+success+"张照片发送成功,"+failed+"张照片发送失败)，请再试一次...");
								        notification.contentView = contentView;
								        Intent notificationIntent = new Intent(PushMsgTencentActivity.this, AlbumsActivity.class);
								        PendingIntent contentIntent = PendingIntent.getActivity(PushMsgTencentActivity.this, 0, notificationIntent, 0);
								        notification.contentIntent = contentIntent;
								        // id值是唯一的，用来更新Notification
								        notificationManager.notify(noticeId, notification);
									}
								}
							};
							T_API api=new T_API();
							// The OAuth object takes the app key and secret here; the stored user
							// token and secret are set just after.
							OAuth oauth=new OAuth("YOUR_TENCENT_APP_KEY","YOUR_TENCENT_APP_SECRET","null");
							oauth.setOauth_token(tencentAccessToken);
							oauth.setOauth_token_secret(tencentAccessTokenSecret);
							int success=0;
							int count=photos.size();
							// With no photos, count is 0, the loop is skipped, and the completion
							// notification is shown.
							for(int i=0;i<count;i++){
								try {
									// Each post gets its position appended to the caption; for
									// example, caption "Hi" with 3 photos gives "Hi(1/3)",
									// "Hi(2/3)" and "Hi(3/3)".
									String reply=api.add_pic(oauth, "json", PushMsgTencentActivity.this.content.getText().toString()+"("+(i+1)+"/"+count+")", "127.0.0.1", photos.get(i).getImageUri());
									Utility.log(TAG, reply);
									Object json=JSONValue.parse(reply.toString());
									JSONObject jsonObject=(JSONObject) json;
									String msg=jsonObject.get("msg").toString();
									// Success is judged only by the reply's "msg" field being
									// "ok".
									if(msg!=null&&msg.equals("ok")){
										success++;
									}
									// Pauses one second between posts; an exception earlier in the
									// try skips the pause.
									Thread.sleep(1000*1);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							Message msg=new Message();
							if(success==count){
								msg.what=0;
								msg.arg1=success;
							}else{
								// For example, 1 success out of 4 gives what 3 and arg1 1 for the
								// error notification.
								msg.what=count-success;
								msg.arg1=success;
							}
							noticeHandler.sendMessage(msg);
						};
					};
					thread.start();
					// The screen closes immediately while the worker thread keeps posting.
					PushMsgTencentActivity.this.finish();
				}
			}
		});
	}
	@Override
    protected void onResume()
    {
           super.onResume();
           // Paired with the onPause call below so MobclickAgent sees when this screen becomes
           // visible and when it leaves.
           MobclickAgent.onResume(this);
    }
    @Override
    public void onPause()
    {
          super.onPause();
          MobclickAgent.onPause(this);
    }
	/**
	 * Built during construction on the main thread; the worker's noticeHandler uses its looper to
	 * deliver results there.
	 */
	private Handler handler=new Handler();
}
