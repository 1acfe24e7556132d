/*
 * Shared constants: the SQLite file name that DBUtil opens, storage folder names, two photo-source
 * codes and three mode codes. targetPath is joined with File.separator, so it follows the
 * platform's path syntax.
 */
package com.syratix.android.photo.utils;

import java.io.File;

public class Constants {
	public static final String YUPOO_DB = "photos.sqlite";
	public static final String YUPOO_PATH = "Yupoo";
	public static final int LOCAL_PHOTO = 1;
	public static final int YUPOO_PHOTO = 2;
	public static final int MODE_ADDTOEMPTY_ALBUM = 1;
	public static final int MODE_ADDTOCURRENT_ALBUM = 2;
	public static final int MODE_PHOTOTOCHOOSE_ALBUM = 3;
	public static final String targetPath = YUPOO_PATH+File.separator+"Albums";
}
