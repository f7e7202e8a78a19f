package com.ld.standard.util;

import java.io.File;

public class FileUtil {

	/** Deletes everything inside dir and keeps dir itself. */
	public static void deleteSubFile(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteSubFile(file);
			}
			file.delete();
		}
	}
}
