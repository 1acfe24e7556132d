/*
 * Serializable holder for a target LocalAlbum, a string-keyed map of source LocalAlbums and an int
 * total. The setters keep what they are given without any check, so the map passed in is the same
 * object later returned.
 */
package com.syratix.android.photo.pojo;

import java.io.Serializable;
import java.util.HashMap;

public class MovedPhoto implements Serializable {

	private static final long serialVersionUID = -2030351701785407366L;
	private LocalAlbum targetAlbum;
	private HashMap<String,LocalAlbum> sourceAlbums;
	private int total;
	public LocalAlbum getTargetAlbum() {
		return targetAlbum;
	}
	public void setTargetAlbum(LocalAlbum targetAlbum) {
		this.targetAlbum = targetAlbum;
	}
	public HashMap<String, LocalAlbum> getSourceAlbums() {
		return sourceAlbums;
	}
	public void setSourceAlbums(HashMap<String, LocalAlbum> sourceAlbums) {
		this.sourceAlbums = sourceAlbums;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
}
