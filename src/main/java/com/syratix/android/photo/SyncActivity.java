/*
 * Drives the photo sync screen. onCreate reads the stored auth token to decide login state and
 * wires the buttons: Sync starts DownloadServices or sends the user to LoginActivity, and Stop
 * stops the service. Each onStart checks a missing login on a worker thread, registers a
 * DownloadReceiver, clears the sync notification and uses the connection preference and current
 * network type to decide whether Sync may be pressed. Progress broadcasts update the text and bar,
 * and at the start or end of a run they call setUIStatus so Sync and Stop match the service state.
 * onStop unregisters the receiver and, if the service still runs, posts a notification that
 * reopens this screen.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.utils.DBUtil;
import com.syratix.android.photo.utils.Utility;

/**
 * Screen for starting and stopping photo sync. It shows the account, the allowed network and
 * download progress, and receives progress from DownloadServices through "com.syratix.action.sync"
 * broadcasts.
 */
public class SyncActivity extends Activity {
	
	
	
	/**
	 * Created on the main thread, so its looper is the main looper; the login-check handler in
	 * onStart borrows it to run its result on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * True once a stored token other than the "undefine" default exists or the background check
	 * returns a user; decides whether Sync starts the service or opens login.
	 */
	private boolean logined;
	/**
	 * Written by the background token check and read by the handler on the main thread.
	 */
	private User currentUser;
	private String authToken;
	private ImageButton btnLeftTop;
	private Button btnRightTop;
	private Button btnSync;
	private Button btnStop;
	/**
	 * Registered in each onStart and unregistered in onStop.
	 */
	private DownloadReceiver receiver;
	private TextView currentPhotoUrl;
	private TextView syncTips;
	private ProgressBar progress;
	private String currentUrl;
	/**
	 * Last total and index from a progress broadcast; they also become the max and progress of the
	 * bar.
	 */
	private int totalPhoto;
	private int currentPhoto;
	private TextView currentName;
	private DBUtil dbUtil;
	/**
	 * Class name passed to Utility.isRunningServices to check whether the download service runs.
	 */
	private String servicename=DownloadServices.class.getName();
	private NotificationManager notificationManager;
	private String yupooAuthToken;
	private TextView currentNetwork;
	/**
	 * Notification id shared by onStop, which posts the running-sync notice, and onStart, which
	 * cancels it when the screen returns.
	 */
	private int syncactivity_id=100100100;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.p_sync);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// 从SharedPreferences读取账户信息
		String token = sp.getString("yupoo_auth_token", "undefine");
		// Only the presence of a token is checked here, not whether it is still accepted.
		if (!"undefine".equals(token)) {
			logined = true;// 表示是已登录
		}else{
			logined = false;
		}
		btnLeftTop = (ImageButton) findViewById(R.id.btn_sync_setting);
		btnRightTop = (Button) findViewById(R.id.btn_sync_hidden);
		progress = (ProgressBar) findViewById(R.id.sync_progress_bar);
		btnSync = (Button) findViewById(R.id.btn_sync_update);
		btnStop = (Button) findViewById(R.id.btn_sync_stop);
		// The screen opens with Sync shown and Stop hidden; a broadcast or the login check may
		// swap them later through setUIStatus.
		btnSync.setVisibility(View.VISIBLE);
		btnStop.setVisibility(View.GONE);
		currentPhotoUrl = (TextView) findViewById(R.id.sync_current_photo);
		syncTips = (TextView) findViewById(R.id.sync_tips);
		currentName = (TextView) findViewById(R.id.sync_current_user);
		currentNetwork = (TextView) findViewById(R.id.sync_current_network);
		
		btnRightTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnLeftTop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), SettingActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				// Finishing makes SettingActivity replace this screen instead of stacking on top
				// of it.
				finish();
			}
		});
		
		btnSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(logined){
					//检查当前网络是否可用
					if(Utility.isNetworkAvailable(getApplicationContext())){
						currentPhotoUrl.setText(getResources().getString(R.string.label_sync_info));
						// The service is started only when not already running, so pressing Sync
						// during a run just swaps the buttons.
						if(!Utility.isRunningServices(getApplicationContext(), servicename)){
							Intent i = new Intent();
							i.setClass(getApplicationContext(),DownloadServices.class);
							getApplicationContext().startService(i);
						}
						btnSync.setVisibility(View.GONE);
						btnStop.setVisibility(View.VISIBLE);
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
					}
				}else{
					// Without a login the user goes to LoginActivity, tagged with from=sync, and
					// this screen finishes.
					Intent intent = new Intent();
					intent.setClass(SyncActivity.this, LoginActivity.class);
					intent.putExtra("from", "sync");
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
					finish();
				}
			}
		});
		
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(),DownloadServices.class);
				// Stopping does not wait for the service to end; the buttons are swapped at once.
				getApplicationContext().stopService(i);
				
				btnSync.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.GONE);
				
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The token check runs only when no login was found; a stored token is taken as it is.
		if (logined == false) {// 未登录
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					// Bound to the main looper through handler, so handleMessage runs on the UI
					// thread and can touch views and show a Toast.
					Handler handler1 = new Handler(handler.getLooper()) {
						@Override
						public void handleMessage(Message msg) {
							
							// A non-null user means checkToken accepted the token; its token, id,
							// name and nickname are saved, and setting_yupoo is set true so later
							// starts read them.
							if (currentUser != null) {
								logined = true;
								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								// 把登录信息保存
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("yupoo_auth_token",
										currentUser.getAuthToken());
								editor.putString("yupoo_user_id",
										currentUser.getUserID());
								editor.putString("yupoo_user_name",
										currentUser.getUserName());
								editor.putString("yupoo_user_nick",
										currentUser.getNickName());
								editor.putBoolean("setting_yupoo", true);
								editor.commit();
							} else {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.error_tryagain),
												Toast.LENGTH_LONG).show();
								logined = false;
							}
							setUIStatus();
						}
					};
					try {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						authToken = sp.getString("yupoo_auth_token", "undefine");
						AuthAction aAction = new AuthAction();
						// Cleared first so that an exception from checkToken leaves null and the
						// handler reports failure.
						currentUser = null;
						currentUser = aAction.checkToken(authToken);
						
					} catch (YupooException e) {
						e.printStackTrace();
					}
					// Sent after the try block, so the handler runs whether the check succeeded or
					// threw.
					handler1.sendEmptyMessage(0);
					// The result goes to the main looper; this thread's own looper has no work, so it is
					// quit and loop() returns at once, letting the thread end.
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		}
		

		dbUtil = new DBUtil();
		dbUtil.init(getApplicationContext());
		
		receiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syratix.action.sync"); 
		// Registered here and released in onStop, so progress updates reach the screen only while
		// it is started.
		registerReceiver(receiver, filter);
	
		
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	// Removes the notice posted by onStop, since the screen itself now shows progress.
    	notificationManager.cancel(syncactivity_id);
    	
    	SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
    	String yupooAccount = sp.getString("yupoo_user_nick", "undefine");
		// The account line is set only when a nickname was stored.
		if (!"undefine".equals(yupooAccount)) {
			String accountInfo = getResources().getString(R.string.label_current_account);
			accountInfo = String.format(accountInfo, yupooAccount);
			currentName.setText(accountInfo);
		}
		
		//设置使用说明
		String[] options = getResources().getStringArray(R.array.connection_options);
		String[] values = getResources().getStringArray(R.array.connection_options_values);
		String connectionOption = sp.getString("connection_option", values[0]);//默认WiFi
		// The stored option may equal either the value or the displayed label at the same index,
		// so both arrays are checked; index 0 shows the WiFi tip, 1 the 3G tip and 2 the 2G tip,
		// and an unset option defaults to values[0].
		if(connectionOption.equals(values[0])||connectionOption.equals(options[0])){
			syncTips.setText(getResources().getString(R.string.label_sync_tips_wifi));
		}else if(connectionOption.equals(values[1])||connectionOption.equals(options[1])){
			syncTips.setText(getResources().getString(R.string.label_sync_tips_3g));
		}else if(connectionOption.equals(values[2])||connectionOption.equals(options[2])){
			syncTips.setText(getResources().getString(R.string.label_sync_tips_2g));
		}
		
		String connectionType = Utility.getCurrentNetworkType(getApplicationContext());
		Utility.log("SYNC", "connectionType:"+connectionType);
		// Sync starts enabled with the label in its own style on every start, so a network
		// disallowed on an earlier start does not leave it disabled.
		btnSync.setPressed(false);
		btnSync.setClickable(true);
		currentNetwork.setTextAppearance(this, R.style.TextBlack);
		
		// A null type means no network, so Sync is disabled whatever the option.
		if(connectionType==null){//没有网络
			currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_none));
			currentNetwork.setTextColor(Color.RED);
			// Pressed plus not clickable is how a disallowed network disables Sync.
			btnSync.setPressed(true);
			btnSync.setClickable(false);
		}else{
			// The type string is split at its first dash; for example "0-3" gives type "0" and
			// subType "3".
			int pos = connectionType.indexOf("-");
			String type = connectionType.substring(0, pos);
			String subType = connectionType.substring(pos+1, connectionType.length());
			if(type.equals("0")){//Mobile
				int subInt = -1;
				// An unparsable subtype leaves -1, which matches neither range below and lands in
				// the other-mobile branch.
				try{subInt= Integer.parseInt(subType);}catch(Exception e){}
				// Subtypes 0 to 2 count as 2G and are allowed only under option index 2.
				if(subInt<=2&&subInt>=0){//2G 网络
					if(connectionOption.equals(values[2])||connectionOption.equals(options[2])){//可以在2G网络进行同步
						currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_2g));
					}else{//不可以在2G网络上做同步
						currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_2g_error));
						currentNetwork.setTextColor(Color.RED);
						btnSync.setPressed(true);
						btnSync.setClickable(false);
					}
				}else if(subInt<=10&&subInt>2){//3g
					if(connectionOption.equals(values[1])||connectionOption.equals(options[1])||
							connectionOption.equals(values[2])||connectionOption.equals(options[2])){//可以在3G网络 或在2G或3G网络
						currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_3g));
					}else{//不可以在3G网络上做同步
						currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_3g_error));
						currentNetwork.setTextColor(Color.RED);
						btnSync.setPressed(true);
						btnSync.setClickable(false);
					}
				}else{//其他类型
					if(connectionOption.equals(values[2])||connectionOption.equals(options[2])){//可以在2G网络
						currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_other));
					}else{//不可以在2G网络上做同步
						currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_other_error));
						currentNetwork.setTextColor(Color.RED);
						btnSync.setPressed(true);
						btnSync.setClickable(false);
					}
				}
			}else if(type.equals("1")){//是连接了WIFI
				// WiFi is allowed under every option, so Sync stays enabled.
				currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_wifi));
			}else{//其他类型
				// Connection types that are neither mobile nor WiFi also need option index 2.
				if(connectionOption.equals(values[2])||connectionOption.equals(options[2])){//可以在2G网络
					currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_other));
				}else{
					currentNetwork.setText(getResources().getString(R.string.label_sync_current_network_other_error));
					currentNetwork.setTextColor(Color.RED);
					btnSync.setPressed(true);
					btnSync.setClickable(false);
				}
			}
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);//must store the new intent, otherwise getIntent() will return the old one
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		// Set by every onStart, which registers it each time, so registering and unregistering
		// stay paired.
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		//判断下载服务是否正在运行，若正在运行则显示在通知栏
		if(Utility.isRunningServices(getApplicationContext(), DownloadServices.class.getName())){
			// The notice is posted only while DownloadServices runs, which keeps a way back to the
			// screen during sync.
			int icon = android.R.drawable.stat_notify_sync;
			CharSequence tickerText = "又拍照片正在更新...";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.n_download_progress);  
			// The bar in the notice is set to 0 of 100 once and is not updated here.
			contentView.setProgressBar(R.id.notice_progress_bar, 100, 0, false );  
			contentView.setImageViewResource(R.id.notice_icon, R.drawable.icon);  
			contentView.setTextViewText(R.id.notice_title, "又拍照片正在更新");  
			notification.contentView = contentView;  
			
			// Tapping the notice reopens this activity, whose onStart cancels the notice by the
			// same id.
			Intent notificationIntent = new Intent(this, SyncActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
			        notificationIntent, 0);
			notification.contentIntent = contentIntent;
			notificationManager.notify(syncactivity_id, notification);
		}
		
	}
	
	public class DownloadReceiver extends BroadcastReceiver{
		@Override  
		public void onReceive(Context context, Intent intent) {
			// Reads the extras file, total and current sent with each progress broadcast.
			Bundle bundle = intent.getExtras();
			currentUrl = bundle.getString("file");
			totalPhoto = bundle.getInt("total");
			currentPhoto = bundle.getInt("current");
			
			// A value strictly between 0 and total shows a counter; for example current 3 and
			// total 10 give the downloading label plus [3/10]. Any other value, such as 0, 10 of
			// 10 or more than the total, shows the file string and calls setUIStatus so the
			// buttons follow whether the service still runs.
			if(currentPhoto>0&&currentPhoto<totalPhoto){
				currentPhotoUrl.setText(getResources().getString(R.string.label_sync_downloading)+"["+currentPhoto+"/"+totalPhoto+"]");
			}else if(currentPhoto>totalPhoto){
				currentPhotoUrl.setText(currentUrl);
				setUIStatus();
			}else{
				currentPhotoUrl.setText(currentUrl);
				setUIStatus();
			}
			
			// The bar always tracks the last broadcast: its max is the total and its progress is
			// the current index.
			progress.setMax(totalPhoto);
			progress.setProgress(currentPhoto);
			Utility.log("onReceive", "["+currentUrl+"]["+totalPhoto+"]["+currentPhoto+"]");
		}
		@Override
		public IBinder peekService(Context myContext, Intent service) {
			return super.peekService(myContext, service);
		}
	}

	private void setUIStatus(){
		// Stop is shown only when the user is logged in and the service runs; in every other case
		// Sync is shown.
		if(logined){
			if(Utility.isRunningServices(getApplicationContext(), servicename)){
				btnSync.setVisibility(View.GONE);
				btnStop.setVisibility(View.VISIBLE);
			}else{
				btnSync.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.GONE);
			}
		}else{
			btnSync.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause of this screen to MobclickAgent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The settings item opens SettingActivity without finishing this screen, unlike the
		// top-left button.
		inflater.inflate(R.layout.menu_main_buttom, menu);
		MenuItem item = menu.findItem(R.id.menu_setting);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), SettingActivity.class);
				startActivity(intent);
				return true;
			}
		});
		// Returning true lets the menu be shown.
		return true;
	}
	
}
