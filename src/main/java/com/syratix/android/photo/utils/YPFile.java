/*
 * Static helpers list a directory's entries through java.io filters, returning either
 * subdirectories or the names or files that do not begin with a dot. Each one builds a File from
 * the path and returns null when the path neither exists nor can be read. Otherwise it returns the
 * result of File.list or File.listFiles, which is itself null when the path is not a directory or
 * an I/O error occurs.
 */
package com.syratix.android.photo.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class YPFile {
	/**
	 * 列出指定路径下所有文件夹
	 * @param path
	 * @return
	 */
	public static File[] listDirs(String path) {
		File file = new File(path);
		return listDirs(file);
	}
	/**
	 * 列出指定路径下所有文件夹
	 * @param file
	 * @return
	 */
	public static File[] listDirs(File file) {
		if ((!file.exists()) && (!file.canRead()))
			return null;
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};

		return file.listFiles(filter);
	}
	
	/**
	 * 读取指定目录下所有不是"."开头的文件的名字 ，隐藏文件类似.XXX或者.XXX.YYY
	 * @param filePathName
	 * @return
	 */
	public static String[] listFilenamesNotStartWithDot(String filePathName) {		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Only the name is tested, so dot-prefixed directories are excluded as well as
				// dot-prefixed files.
				return !filename.startsWith(".");
			}
		};
		File file=new File(filePathName);
		if ((!file.exists()) && (!file.canRead()))
			return null;
		return file.list(filter);
	}
	
	/**
	 * 列出指定目录下所有不是"."开头的文件 ，隐藏文件类似.XXX或者.XXX.YYY
	 * @param filePathName
	 * @return
	 */
	public static File[] listFilesNotStartWithDot(String filePathName) {		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return !filename.startsWith(".");
			}
		};
		File file=new File(filePathName);
		if ((!file.exists()) && (!file.canRead()))
			return null;
		return file.listFiles(filter);
	}

}
