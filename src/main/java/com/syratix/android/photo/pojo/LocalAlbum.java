package com.syratix.android.photo.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A local album: a media store bucket or a folder on the card. from is 1 for an album made in the
 * app and 0 for a card folder; images holds the photos chosen from it when photos are moved.
 */
public class LocalAlbum implements Serializable {
	private static final long serialVersionUID = -6000365232357914893L;
	private int count;
	private String bucketId;
	private String albumTitle;
	private int coverid;
	private String albumUri;
	private int from;
	private ArrayList<LocalPhoto> images;
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getBucketId() {
		return bucketId;
	}
	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}
	public String getAlbumTitle() {
		return albumTitle;
	}
	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}
	public int getCoverid() {
		return coverid;
	}
	public void setCoverid(int coverid) {
		this.coverid = coverid;
	}
	public String getAlbumUri() {
		return albumUri;
	}
	public void setAlbumUri(String albumUri) {
		this.albumUri = albumUri;
	}
	public int getFrom() {
		return from;
	}
	public void setFrom(int from) {
		this.from = from;
	}
	public ArrayList<LocalPhoto> getImages() {
		return images;
	}
	public void setImages(ArrayList<LocalPhoto> images) {
		this.images = images;
	}
}
