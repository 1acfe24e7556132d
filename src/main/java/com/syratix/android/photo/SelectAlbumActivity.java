/*
 * Lists the albums on the device and passes the chosen one to SelectPhotosActivity. onStart shows
 * a loading label and queries albums with covers on a background thread. It then hands the result
 * to a handler on the main looper, which fills the list through LocalAlbumAdapter or shows an
 * error. Tapping an album starts the photo grid for that bucket, forwards the result to this
 * activity's caller and closes this screen.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syratix.android.photo.adapter.LocalAlbumAdapter;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.utils.ImageDBUtil;

import java.util.ArrayList;

public class SelectAlbumActivity extends Activity {
	
	private ListView albumsView;
	private ArrayList<LocalAlbum> albums;
	private LocalAlbumAdapter localAlbumAdapter;
	private DisplayMetrics dm;
	/**
	 * Shown while albums load, and reused for the error text when the query returns null.
	 */
	private TextView loading; //initial Loading
	private Button cancel;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_out_select_albums);
		
		loading = (TextView)findViewById(R.id.loading_text);
		albumsView = (ListView) findViewById(R.id.select_album_list_view);
		
		albumsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				LocalAlbum album = (LocalAlbum) adapterView
						.getItemAtPosition(position);
				Intent intentData = getIntent();

				String action = intentData.getAction();
				Log.d("Album",action);
				
				Intent albumIntent = new Intent();
				albumIntent.setClass(SelectAlbumActivity.this, SelectPhotosActivity.class);
				albumIntent.putExtra(
						"bucketid",
						album.getBucketId());
				albumIntent.putExtra("bucketName",
						album.getAlbumTitle());
				albumIntent.putExtra(
						"albumUri", album.getAlbumUri());
				// FORWARD_RESULT makes SelectPhotosActivity's result go to the activity that
				// started this one. The finish below is what lets this screen leave the stack
				// without a result of its own.
				albumIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(albumIntent);
				// Cross-fades into the photo grid instead of using the default activity
				// transition.
				SelectAlbumActivity.this.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				finish();
			}
		});
		
		cancel = (Button)findViewById(R.id.btn_album_select_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// The screen metrics are handed to LocalAlbumAdapter when the list is built.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		albums = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		loading.setVisibility(View.VISIBLE);
		loading.setText(getResources().getString(R.string.label_starting));
		Thread thread = new Thread() {
			public void run()
			{
				// Built on the main looper so handleMessage can touch the list and label, which
				// the worker thread itself must not do.
				final Handler uiHandler = new Handler(handler.getLooper()) {
					@Override
					public void handleMessage(Message msg)
					{
						// A null result from ImageDBUtil is taken as "no albums" and shown with
						// error_noalbums; the list keeps no adapter.
						if (albums != null) {
							localAlbumAdapter = new LocalAlbumAdapter(getApplicationContext(), dm, albums);
							localAlbumAdapter.setState(1);
							albumsView.setAdapter(localAlbumAdapter);
							loading.setVisibility(View.GONE);
						} else {
							loading.setVisibility(View.VISIBLE);
							loading.setText(getResources().getString(R.string.error_noalbums));
						}
					}
				};
				// The album query runs here, off the UI thread. Message 0 is sent only after
				// albums is set, so the handler sees the finished result.
				albums = ImageDBUtil.getExternalAlbumsWithCover(getApplicationContext());
				uiHandler.sendEmptyMessage(0);
			}
		};
		
		thread.start();
	}
}
