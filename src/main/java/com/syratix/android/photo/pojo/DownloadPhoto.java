/*
 * Holds one photo's download data: album name, file name, photo id and album id are added to what
 * LocalPhoto provides. DBUtil fills these fields from t_download rows, and both DBUtil and
 * DownloadPhotos join photo id and album id into the row key. The num field is stored here but set
 * by neither of them.
 */
package com.syratix.android.photo.pojo;

public class DownloadPhoto extends LocalPhoto{
	private static final long serialVersionUID = -774048841202328542L;
	private String albumName;
	private String filename;
	private String photoid;
	private String albumid;
	private int num;
	public String getAlbumName() {
		return albumName;
	}
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getPhotoid() {
		return photoid;
	}
	public void setPhotoid(String photoid) {
		this.photoid = photoid;
	}
	public String getAlbumid() {
		return albumid;
	}
	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
}
