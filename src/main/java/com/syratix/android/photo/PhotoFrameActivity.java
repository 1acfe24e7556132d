/*
 * Shows a swipeable full-screen gallery of the photos in one media store bucket, opened either by
 * a VIEW intent carrying a file path or by extras naming a bucket id and a photo id. onCreate
 * resolves the starting photo and its bucket's photo list through ImageDBUtil, then builds the
 * gallery adapter from that list and selects the starting photo. The photos list is shared by
 * every handler: the move, share and delete actions all read the photo at the gallery's selected
 * position. Deleting removes the photo from that list before the adapter is told to refresh.
 * Tapping a photo hides or shows the top and bottom bars together.
 */
package com.syratix.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.syratix.android.photo.adapter.PhotoFrameAdapter;
import com.syratix.android.photo.pojo.LocalAlbum;
import com.syratix.android.photo.pojo.LocalPhoto;
import com.syratix.android.photo.pojo.MovedPhoto;
import com.syratix.android.photo.utils.Constants;
import com.syratix.android.photo.utils.ImageDBUtil;
import com.syratix.android.photo.utils.Utility;
import com.syratix.android.photo.widget.YPTouchGallery;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片预览
 */
public class PhotoFrameActivity extends Activity {
    /**
     * Top bar, brought to front in onCreate so it draws above the gallery, and hidden or shown
     * together with imageBar on each photo tap.
     */
    private RelativeLayout titleBar;
    private RelativeLayout imageBar;

    private Button btnBack;
    /**
     * The move, delete and share buttons act on the gallery's selected photo, not on the photo the
     * screen was opened with.
     */
    private Button btnAddto;
    private Button btnDel;
    private TextView imageTitle;
    private Button btnPush;

    private YPTouchGallery gallery;

    /**
     * Built only when photos is non-null, from the photos list and the screen size; after a delete
     * it is notified and given the list again.
     */
    public PhotoFrameAdapter photoFrameAdapter;

    /**
     * Photos of the current bucket in gallery order; a gallery position indexes straight into this
     * list, so the list must stay in step with the adapter. If the bucket query yields null, no
     * adapter is set.
     */
    private ArrayList<LocalPhoto> photos;
    /**
     * Photo being acted on; onCreate sets it to the starting photo, and the move and share
     * handlers overwrite it with the selected gallery item.
     */
    private LocalPhoto localPhoto;

    /**
     * Bucket id of the shown list, passed on as an extra when uploading.
     */
    private String bucketid;
    private String photoid;
    /**
     * Path of the file that onActivityResult loads into the selected gallery view.
     */
    private String photoTemp;

    /**
     * Screen size in pixels, read once in onCreate and handed to the adapter.
     */
    private int scrH;
    private int scrW;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_photo_frame);

        Intent intent = getIntent();
        String action = intent.getAction();
        titleBar = (RelativeLayout) findViewById(R.id.frame_top_menu);
        titleBar.bringToFront();
        btnBack = (Button) findViewById(R.id.btn_frame_top_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        imageTitle = (TextView) findViewById(R.id.imagetitle);
        imageBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        btnDel = (Button) findViewById(R.id.btn_frame_del);
        btnAddto = (Button) findViewById(R.id.btn_frame_addto);
        btnPush = (Button) findViewById(R.id.btn_frame_push);
        gallery = (YPTouchGallery) findViewById(R.id.gallery1);

        DisplayMetrics screenPix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenPix);
        scrH = screenPix.heightPixels;
        scrW = screenPix.widthPixels;

        // A VIEW intent carries a file URI whose path is looked up in the media store; any other
        // launch reads the bucketid and photoid extras. The null check comes first so an intent
        // without an action takes the extras branch instead of failing on equals.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri photoUri = intent.getData();
            //在企图浏览图片的时候获取相关信息
            localPhoto = ImageDBUtil.getExternalPhotoByUri(getApplicationContext(), photoUri.getPath());
            if (localPhoto != null) {//如果在系统数据库中得到图片
                bucketid = localPhoto.getBucketId();
                // The whole bucket is loaded so the viewer can swipe from the opened photo to its
                // neighbours.
                photos = ImageDBUtil.getExternalPhotos(getApplicationContext(), localPhoto.getBucketId());
            } else {
                // The file is not in the media store yet, so it is inserted and a scan broadcast
                // is sent before the same path lookup is repeated. If the file is missing, a toast
                // is shown and the code still goes on to the second lookup; if that finds nothing
                // either, the screen closes.
                try {
                    // The return value is ignored; only the later path lookup decides whether the
                    // photo is found.
                    MediaStore.Images.Media.insertImage(
                            getApplicationContext().getContentResolver(), photoUri.getPath(),
                            photoUri.getLastPathSegment(), "");
                } catch (FileNotFoundException e) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG)
                            .show();
                    e.printStackTrace();
                }
                getApplicationContext()
                        .sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                localPhoto = ImageDBUtil.getExternalPhotoByUri(getApplicationContext(),
                        photoUri.getPath());
                // The return is needed because finish() only schedules the close; without it, the
                // null localPhoto would be used further down.
                if (localPhoto == null) {
                    finish();
                    return;
                }
                bucketid = localPhoto.getBucketId();
                photos = ImageDBUtil.getExternalPhotos(getApplicationContext(),
                        localPhoto.getBucketId());
            }
        } else {
            // bucketid selects the list to show and photoid selects the starting photo.
            bucketid = intent.getStringExtra("bucketid");
            photoid = intent.getStringExtra("photoid");
            photos = ImageDBUtil.getExternalPhotos(getApplicationContext(), bucketid);
            localPhoto = ImageDBUtil.getExternalPhoto(getApplicationContext(), photoid);
        }

        // 转移相册
        btnAddto.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Reads the photo the gallery shows now rather than the one the screen opened
                // with, so the move applies to whatever the user has swiped to.
                localPhoto = photos.get(gallery.getSelectedItemPosition());
                // Builds a one-photo move request: a single source album keyed by bucket id that
                // holds only this photo, with a total of 1.
                MovedPhoto movePhotos = new MovedPhoto();
                LocalAlbum album = new LocalAlbum();
                album.setBucketId(localPhoto.getBucketId());
                album.setAlbumTitle(localPhoto.getBucketName());
                String uri = localPhoto.getImageUri();
                // The album URI is the image path cut just after the last folder named like the
                // bucket. For example, "/sdcard/DCIM/Camera/a.jpg" with bucket "Camera" gives pos 13
                // and "/sdcard/DCIM/Camera". If pos is 0, the separator alone is used.
                int pos = uri.lastIndexOf(File.separator + localPhoto.getBucketName() + File.separator) + 1;
                // lastIndexOf returns -1 when no folder matches the bucket name, which makes pos
                // 0, so the else branch handles a path with no such folder.
                if (pos > 0) {
                    album.setAlbumUri(uri.substring(0, pos + localPhoto.getBucketName().length()));
                } else {
                    album.setAlbumUri(File.separator);
                }
                Utility.log("PHOTO_FRAME", "PHOTO_FRAME:album_url:" + album.getAlbumUri()
                        + "]bucketid:[" + album.getBucketId());
                ArrayList<LocalPhoto> images = new ArrayList<LocalPhoto>();
                images.add(localPhoto);
                album.setImages(images);
                HashMap<String, LocalAlbum> sourceAlbums = new HashMap<String, LocalAlbum>();
                sourceAlbums.put(localPhoto.getBucketId(), album);
                movePhotos.setSourceAlbums(sourceAlbums);
                movePhotos.setTotal(1);
                // TargetAlbumsActivity receives the request as the tempmove extra, which requires
                // MovedPhoto to be Parcelable or Serializable.
                Intent intent = new Intent(PhotoFrameActivity.this, TargetAlbumsActivity.class);
                intent.putExtra("mode", Constants.MODE_PHOTOTOCHOOSE_ALBUM);
                intent.putExtra("tempmove", movePhotos);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // The title starts with the opening photo; onItemSelected keeps it in step after that.
        imageTitle.setText(localPhoto.getImageTitle());

        // Finds the opening photo in the list by id. The loop does not stop early, so the last
        // match wins, and if nothing matches, position stays 0. For ids 5, 9, 12 and an opening id
        // of 9, position becomes 1.
        int position = 0;
        if (photos != null) {
            int count = photos.size();
            for (int i = 0; i < count; i++) {
                if (photos.get(i).getId().equals(localPhoto.getId())) {
                    position = i;
                }
            }
            gallery.init(this, position, count);
            photoFrameAdapter = new PhotoFrameAdapter(this, photos, scrH, scrW, this);
            gallery.setAdapter(photoFrameAdapter);
            // Selecting after setAdapter makes the gallery open on the viewed photo instead of the
            // first one.
            gallery.setSelection(position);
            gallery.setSpacing(2);
        }

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // This position is the gallery's, and it indexes photos directly.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (imageTitle == null) {
                    imageTitle = (TextView) findViewById(R.id.imagetitle);
                }
                imageTitle.setText(photos.get(position).getImageTitle());

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //隐藏或显示图片title
                if (imageBar == null) {
                    imageBar = (RelativeLayout) findViewById(R.id.bottom_bar);
                }
                if (titleBar == null) {
                    titleBar = (RelativeLayout) findViewById(R.id.frame_top_menu);
                }
                // The bottom bar's visibility alone decides the new state for both bars, and both
                // are always set together, so they never drift apart.
                if (imageBar.getVisibility() == View.GONE) {
                    imageBar.setVisibility(View.VISIBLE);
                    titleBar.setVisibility(View.VISIBLE);
                } else {
                    imageBar.setVisibility(View.GONE);
                    titleBar.setVisibility(View.GONE);
                }

            }

        });
        btnPush.setOnClickListener(new View.OnClickListener() {

            // openContextMenu fires the listener registered below on this same button, so a plain
            // tap opens the share menu.
            public void onClick(View v) {
                // 弹出分享菜单
                openContextMenu(v);

            }
        });

        btnPush.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            // Runs each time the menu opens, so the upload list is rebuilt for the photo selected
            // at that moment.
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                PhotoFrameActivity.this.getMenuInflater().inflate(R.layout.menu_pop_push, menu);
                menu.setHeaderTitle(getResources().getString(R.string.menu_push));
                // The list always holds exactly the photo the gallery shows, so the size checks
                // below always pass.
                localPhoto = photos.get(gallery.getSelectedItemPosition());
                final ArrayList<LocalPhoto> uploads = new ArrayList<LocalPhoto>();
                if (uploads != null) {
                    uploads.add(localPhoto);
                }
                MenuItem yupooItem = menu.findItem(R.id.menu_pushtoyupoo);
                // Both item handlers return false, so the click is not consumed and the platform's
                // normal menu-item handling still runs.
                yupooItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem arg0) {

                        if (uploads.size() > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("uploads", uploads);
                            intent.putExtra("bucketid", bucketid);
                            intent.putExtra("ifrom", "frame");
                            intent.setClass(getApplicationContext(), UploadToYupooActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.error_choosephotos_first),
                                    Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                });
                MenuItem snsItem = menu.findItem(R.id.menu_pushtosns);
                snsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem arg0) {

                        if (uploads.size() > 0) {
                            Intent intent = new Intent(getApplicationContext(),
                                    PushMsgSNSActivity.class);
                            intent.putExtra("uploads", uploads);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.error_choosephotos_first),
                                    Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                });
            }

        });

        btnDel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                new AlertDialog.Builder(PhotoFrameActivity.this)
                        .setTitle(getResources().getString(R.string.label_delete_alert))
                        .setMessage("删除这张图片？")
                        .setIcon(R.drawable.icon)
                        .setPositiveButton(getResources().getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // The result is set as soon as the user confirms. A caller
                                        // that started this screen for a result therefore sees
                                        // RESULT_OK even if delImg then fails.
                                        PhotoFrameActivity.this.setResult(RESULT_OK);

                                        if (gallery == null) {
                                            gallery = (YPTouchGallery) findViewById(R.id.gallery1);
                                        }

                                        // The photo removed is the one at the selected gallery
                                        // position, which indexes photos directly.
                                        int no = gallery.getSelectedItemPosition();
                                        delImg(photos.get(no));
                                        // This count check runs before the adapter is notified.
                                        // finish() does not stop the steps below, which still run.
                                        if (gallery.getCount() == 1) {
                                            finish();
                                        }
                                        // Moves the selection back one, so deleting index 3 shows
                                        // index 2. Deleting the first photo keeps position 0,
                                        // which then holds the next photo.
                                        if (no > 0) {
                                            gallery.setSelection(no - 1);
                                        } else {
                                            gallery.setSelection(0);
                                        }
                                        // Null only when photos was null in onCreate and no
                                        // adapter was built.
                                        if (photoFrameAdapter != null) {
                                            photoFrameAdapter.notifyDataSetChanged();
                                            photoFrameAdapter.setImages(photos);
                                        }

                                    }

                                })
                        .setNegativeButton(getResources().getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();

            }
        });
    }

    /**
     * Request code 0 with RESULT_OK swaps the image in the selected gallery view for the file at
     * photoTemp. The selected view must be an ImageView for the cast to hold.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 如果是直接从相机获取
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ((ImageView) gallery.getSelectedView()).setImageURI(Uri.fromFile(new File(photoTemp)));
        }

    }

    /**
     * Deletes the file, then the photo's media store row by _id, then its thumbnail rows by
     * image_id, and only then drops the photo from photos. Any exception is printed and swallowed,
     * which skips the removal and leaves the list unchanged. The boolean from File.delete is
     * ignored, so rows are deleted even when the file could not be removed.
     */
    private void delImg(LocalPhoto photo) {
        ContentResolver mResolver = getContentResolver();
        try {
            // 删除图片文件
            new File(photo.getImageUri()).delete();
            // 删除Image表记录
            mResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + photo.getId(),
                    null);
            // 删除Thumbnail表记录
            mResolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id="
                    + photo.getId(), null);
            photos.remove(photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The analytics calls here and in onPause must stay paired, one for each resume and pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 统计开始
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 统计结束
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
