package com.ixberix.dictionary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the pictures of the dictionary resource from external storage and recycles them all
 * when the screen goes away.
 */
public class BitmapUtil {
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public BitmapUtil(Context context) {
	}

	/**
	 * @param path 资源文件夹内的相对路径，如 pic/a.png
	 * @return the picture, or null when the file cannot be read
	 */
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
				+ "/Android/data/com.ixberix.dictionary/dictionaryresource/" + path);
		if (bitmap != null) {
			bitmaps.add(bitmap);
		}
		return bitmap;
	}

	/** 回收所有加载的图片 */
	public void destoryAll() {
		for (Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
		bitmaps.clear();
	}
}
