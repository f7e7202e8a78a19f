package com.ld.standard.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Clears the app's caches and tells how much they hold.
 */
public class CacheUtil {
	private Context context;

	public CacheUtil(Context context) {
		this.context = context;
	}

	/** Empties the internal and external cache, the temp folder and any folders given. */
	public void cleanApplicationData(String... filepath) {
		FileUtil.deleteSubFile(context.getCacheDir());
		if (context.getExternalCacheDir() != null) {
			FileUtil.deleteSubFile(context.getExternalCacheDir());
		}
		FileUtil.deleteSubFile(new File(WSApplication.getTempDataPath()));
		for (String path : filepath) {
			if (!StrUtil.isEmpty(path)) {
				FileUtil.deleteSubFile(new File(path));
			}
		}
	}

	/** The size of everything under dir, e.g. "0.0B", "12.5KB", "3.2MB". */
	public String getCacheSize(File dir) {
		double size = getFolderSize(dir);
		String[] units = { "B", "KB", "MB", "GB" };
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", size, units[unit]);
	}

	private long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				size += getFolderSize(child);
			}
		}
		return size;
	}
}
