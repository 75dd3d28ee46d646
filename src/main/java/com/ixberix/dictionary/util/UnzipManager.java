package com.ixberix.dictionary.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具
 */
public class UnzipManager {

	/**
	 * Extracts every entry of the zip file into destDir, folders included, replacing files that
	 * are already there.
	 */
	public void unzip(String zipFile, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[1024];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				int length;
				while ((length = zis.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.close();
			}
		} finally {
			zis.close();
		}
	}
}
