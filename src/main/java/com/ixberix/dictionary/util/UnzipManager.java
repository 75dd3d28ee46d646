package com.ixberix.dictionary.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具
 */
public class UnzipManager {

	/**
	 * Extracts every entry of the zip file into destDir, folders included, replacing files that
	 * are already there. The zip's directory is read first, so a zip cut short fails before any
	 * file is written.
	 */
	public void unzip(String zipFile, String destDir) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			byte[] buffer = new byte[1024];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream is = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(file);
				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.close();
				is.close();
			}
		} finally {
			zip.close();
		}
	}
}
