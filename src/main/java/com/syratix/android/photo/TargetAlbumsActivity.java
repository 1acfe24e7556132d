/*
 * Lets the user pick a destination album for the photos described by a move object from the
 * intent, then either moves them or hands off to a photo picker. onStart reads the mode and move
 * object, loads device albums on a worker thread, and posts back to the main looper to filter one
 * album out, fill the list and set click handling by mode. In the choose-album mode, tapping an
 * album makes it the target and, after a confirm dialog, clicks the finish button, whose worker
 * thread calls Utility.moveFiles and then closes the activity on the main thread. In other modes,
 * tapping an album opens TargetPhotosActivity with the same move object and closes this screen.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.adapter.LocalAlbumAdapter;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * 目标相册选择器
 */
public class TargetAlbumsActivity extends Activity {

	/** 加载及错误信息提示 **/
	private TextView loadingText;

	/** 相册列表 **/
	private ListView albumListView;

	/** 主线程处理器 **/
	private Handler handler = new Handler();

	/** 保存本地相册列表 **/
	private ArrayList<LocalAlbum> albums;

	/**
	 * Its click handler performs the actual move; the choose-album dialog triggers it with
	 * performClick rather than duplicating the move code.
	 */
	private Button finish;
	private LocalAlbumAdapter localAlbumAdapter;

	/** 用户设备分辨率 */
	private DisplayMetrics dm;

	/** 选择信息提示 */
	private TextView selectinfo;
	
	/** 页头 */
	private TextView pageTitle;
	
	/** 移动对象 */
	private MovedPhoto tempMoveOBJ;

	/**
	 * Only binds views and the finish handler; the list itself is built in onStart, so it is
	 * reloaded each time the activity becomes visible.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_select_albums);

		this.finish = (Button) findViewById(R.id.btn_select_finish);
		this.selectinfo = (TextView) findViewById(R.id.info);
		this.albumListView = (ListView) findViewById(R.id.select_album_list_view);
		this.loadingText = (TextView) findViewById(R.id.loading_text);
		this.pageTitle = (TextView) findViewById(R.id.select_label_all_album);
		
		// The move runs off the UI thread while loadingText is raised over the list as a busy
		// notice.
		this.finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 标识文件操作
				loadingText.setVisibility(View.VISIBLE);
				loadingText.bringToFront();
				loadingText.setText(getResources().getString(R.string.label_move_photo_title));
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						// Built on the main looper borrowed from the field handler, so hiding the
						// text and finishing run on the UI thread. Handler has no finish method,
						// so finish() here is the activity's.
						Handler handler = new Handler(TargetAlbumsActivity.this.handler.getLooper()) {
							@Override
							public void handleMessage(Message msg) {
								
								loadingText.setVisibility(View.GONE);
								finish();
							}
						};
						
						// If the move object, its sources or its target is missing, no files are
						// moved, but the completion message is still sent, so the activity closes
						// either way.
						if(tempMoveOBJ != null && 
								tempMoveOBJ.getSourceAlbums() != null && 
								tempMoveOBJ.getTargetAlbum() != null){
							// 执行移动
							Utility.moveFiles(getApplicationContext(), tempMoveOBJ, mode);
						}

						// 通知操作完成
						handler.sendEmptyMessage(0);
					}
				};
				thread.start();
			}
		});

		// Screen metrics are handed to the album adapter when the list is built.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	/** 执行模式 **/
	private int mode;
	/**
	 * The mode is reread on every start and defaults to MODE_ADDTOEMPTY_ALBUM when the intent
	 * carries none.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// 获取模式
		mode = getIntent().getIntExtra("mode", Constants.MODE_ADDTOEMPTY_ALBUM);
		
		// 设置标题
		if(Constants.MODE_PHOTOTOCHOOSE_ALBUM == mode) {
			// 移动至无相册
			this.pageTitle.setText(this.getResources().getString(R.string.label_select_album));
		}
		else {
			this.pageTitle.setText(this.getResources().getString(R.string.label_select_photos));
		}
		
		// This can be null when the extra is absent; the count text below checks for that, but the
		// filtering and choose-mode click paths call its getters directly.
		tempMoveOBJ = (MovedPhoto) getIntent().getSerializableExtra("tempmove");
		Thread thread = new Thread() {
			@Override
			public void run() {
				// A looper is prepared so the Handler construction and any handler use in this
				// thread have one.
				Looper.prepare();

				// 保存本地相册列表
				albums = ImageDBUtil.getExternalAlbumsWithCover(getApplicationContext());

				// Runs on the main looper, because every step below touches views.
				Handler handler = new Handler(TargetAlbumsActivity.this.handler.getLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if(tempMoveOBJ != null) {
							if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode) {
								String countPhoto = getResources().getString(R.string.label_select_count_photos);
								// The format string receives the photo total as text and the
								// target album's title.
								countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal() + "", tempMoveOBJ.getTargetAlbum().getAlbumTitle());
								selectinfo.setText(countPhoto);
							}
							else {
								String countPhoto = getResources().getString(R.string.label_select_count_photos_in_no_album);
								countPhoto = String.format(countPhoto, tempMoveOBJ.getTotal() + "");
								selectinfo.setText(countPhoto);
							}
						}

						// 设置数据
						if (albums != null) {
							// Outside choose-album mode the album already set as target is
							// dropped; break stops after the first URI match, so removing inside
							// the loop never skips an index.
							if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode) {
								// 将当前相册移除
								for(int i = 0;i < albums.size();i++) {
									LocalAlbum localAlbum = albums.get(i);
									
									if(localAlbum.getAlbumUri().equals(tempMoveOBJ.getTargetAlbum().getAlbumUri())) {
										albums.remove(localAlbum);
										break;
									}
								}
							}
							else {
								// 将源相册移除
								Set<String> keys = tempMoveOBJ.getSourceAlbums().keySet();
								Iterator<String> ite = keys.iterator();
								Utility.log("TARGET_ALBUM", "SourceAlbums size:" + keys.size());
								// Only the first key the iterator yields is matched against bucket
								// IDs, so at most one source album leaves the list.
								if(ite.hasNext()) {
									String key = ite.next();
									Utility.log("TARGET_ALBUM", "TARGET_ALBUM key:" + key);
									for(int i = 0;i < albums.size();i++) {
										LocalAlbum localAlbum = albums.get(i);
										Utility.log("localAlbum.getBucketId()", "localAlbum.getBucketId:" + localAlbum.getBucketId());
										if(key.equals(localAlbum.getBucketId())) {
											albums.remove(i);
											break;
										}
									}
								}
							}
							
							localAlbumAdapter = new LocalAlbumAdapter(TargetAlbumsActivity.this, dm,albums);
							albumListView.setAdapter(localAlbumAdapter);
							albumListView.setItemsCanFocus(true);

							// The list can become empty after filtering, not only when loading
							// finds nothing.
							if (albums.size() <= 0) {
								loadingText.setText(getResources().getString(R.string.error_noalbums));
								loadingText.setVisibility(View.VISIBLE);
							}

							if(Constants.MODE_PHOTOTOCHOOSE_ALBUM != mode) {
								albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapterViews, View arg1, int position, long arg3) {
										// getItemAtPosition returns the adapter's item, which is
										// cast straight to LocalAlbum.
										LocalAlbum album = (LocalAlbum) adapterViews.getItemAtPosition(position);
										Intent intent = new Intent(TargetAlbumsActivity.this, TargetPhotosActivity.class);
										intent.putExtra("mode", mode);
										intent.putExtra("bucketid", album.getBucketId());
										intent.putExtra("bucketName", album.getAlbumTitle());
										intent.putExtra("albumUri", album.getAlbumUri());
										
										// 传递移动对象
										intent.putExtra("tempmove", tempMoveOBJ);
										// The photo picker gets the same move object and mode, and
										// this screen closes so Back skips it.
										startActivity(intent);
										// 切换动画
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
										// 关闭自身
										finish();
									}
								});
							}
							else {
								albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapterViews, View view, int position, long arg3) {
										LocalAlbum album = (LocalAlbum) adapterViews.getItemAtPosition(position);
										Utility.log("TARGETALBUM", "=========" + position + "][" + album.getAlbumTitle());
										// 指定移动的相册
										tempMoveOBJ.setTargetAlbum(album);
										
										String movestr = getResources().getString(R.string.label_select_move_photos_to_album);
										movestr = String.format(movestr, album.getAlbumTitle());
										// 询问是否将照片移动至所选择的目标相册
										AlertDialog.Builder alertBuilder = new  AlertDialog.Builder(TargetAlbumsActivity.this);
										alertBuilder.setTitle(getResources().getString(R.string.label_select_move_photo))
												.setMessage(movestr)
												.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// 移动照片
														finish.performClick();
													}
												})
												.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
													}
												}).create();
										alertBuilder.show();
									}
								});
							}
						}
						else {
							// A null result from the album query is reported the same way as an
							// empty list.
							loadingText.setText(getResources().getString(R.string.error_noalbums));
							loadingText.setVisibility(View.VISIBLE);
						}
					}
				};

				// 通知界面更新
				handler.sendEmptyMessage(0);
				// The result goes to the main looper; this thread's own looper has no work, so it is
				// quit and loop() returns at once, letting the thread end.
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		thread.start();
	}

	/**
	 * Replacing the intent makes the next onStart read the new mode and move object instead of the
	 * launch ones.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
