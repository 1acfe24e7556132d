package com.syratix.android.photo.pojo;

import java.io.Serializable;

/**
 * One picture of the media store: its row id, title, file path and the bucket (album) it lies in.
 * checked marks it as chosen on the screens that let the user pick photos.
 */
public class LocalPhoto implements Serializable {
	private static final long serialVersionUID = 4626392165375430715L;
	private String id;
	private String imageTitle;
	private String imageUri;
	private String bucketId;
	private String bucketName;
	private boolean checked;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * The media store row id as a number.
	 */
	public long getImageId() {
		return Long.parseLong(id);
	}
	public String getImageTitle() {
		return imageTitle;
	}
	public void setImageTitle(String imageTitle) {
		this.imageTitle = imageTitle;
	}
	public String getImageUri() {
		return imageUri;
	}
	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}
	public String getBucketId() {
		return bucketId;
	}
	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}
	public String getBucketName() {
		return bucketName;
	}
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
