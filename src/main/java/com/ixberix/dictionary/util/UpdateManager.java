/*
 * Both checks run on background tasks. getVersionInfo downloads an XML document and keeps the text
 * of each element below the root, keyed by tag name; onPostExecute then decides on the main thread
 * whether to show the notice dialog. Confirming that dialog starts downloadApk, which streams the
 * file into the download folder with a progress bar and then hands it to the package installer.
 * The context passed in is used for every dialog, toast and string.
 */
package com.ixberix.dictionary.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.constant.Constant;
import com.ixberix.dictionary.view.MyDialog;
import com.ixberix.dictionary.view.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Checks a version XML (versionCode, size, updateTime, downloadURL), offers the newer APK in a
 * dialog, downloads it into the app's folder on external storage and asks to install it.
 */
public class UpdateManager {
	private Context mContext;
	private MyToast mToastManager;

	public UpdateManager(Context context) {
		mContext = context;
		mToastManager = new MyToast(context);
	}

	/**
	 * 检查本应用的新版本
	 * @param showLatest 已是最新版本或检查失败时是否提示
	 */
	public void checkUpdateVersion(final boolean showLatest) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return getVersionInfo(Constant.UPDATE_URL);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> info) {
				// A null map means the download or the parsing failed; with showLatest false,
				// nothing is shown in that case.
				if (info == null) {
					if (showLatest) {
						mToastManager.show(mContext.getString(R.string.no_net_exception));
					}
				} else if (Integer.parseInt(info.get("versionCode")) > getVersionCode()) {
					// Example: a versionCode of 5 in the XML against an installed 4 shows the
					// dialog, while equal codes fall through to the latest-version toast.
					showNoticeDialog(info.get("downloadURL"));
				} else if (showLatest) {
					mToastManager.show(mContext.getString(R.string.latest_version));
				}
			}
		}.execute((Void) null);
	}

	/**
	 * 提示下载另一个应用
	 * @param xmlUrl 该应用的版本XML地址
	 */
	public void DownloadApkDialog(final String xmlUrl) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return getVersionInfo(xmlUrl);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> info) {
				// Unlike checkUpdateVersion, this makes no version comparison: any successful read
				// offers the download.
				if (info == null) {
					mToastManager.show(mContext.getString(R.string.no_net_exception));
				} else {
					showNoticeDialog(info.get("downloadURL"));
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Returns the installed versionCode, or 0 when the package is not found, in which case any
	 * published code above 0 counts as newer.
	 */
	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** 读取版本XML中各标签的文字, 失败时返回null */
	private HashMap<String, String> getVersionInfo(String xmlUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(xmlUrl).openConnection();
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(conn.getInputStream(), "UTF-8");
			HashMap<String, String> info = new HashMap<String, String>();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Depth 1 is the root element, so only its children and deeper elements are
				// stored, and a later tag with the same name replaces an earlier value. nextText
				// throws on an element that has child elements, which makes the whole read return
				// null.
				if (eventType == XmlPullParser.START_TAG && parser.getDepth() > 1) {
					info.put(parser.getName(), parser.nextText());
				}
				eventType = parser.next();
			}
			conn.disconnect();
			return info;
		} catch (Exception e) {
			Log.d("UpdateManager", e.toString());
			return null;
		}
	}

	private void showNoticeDialog(final String apkUrl) {
		MyDialog md = new MyDialog(mContext, R.style.dialog, new MyDialog.OnConfirmClickListener() {
			@Override
			public void confirm() {
				downloadApk(apkUrl);
			}
		}, mContext.getString(R.string.update), mContext.getString(R.string.later),
				mContext.getString(R.string.download_apk), true);
		md.show();
	}

	/** 下载APK并显示进度, 完成后安装 */
	private void downloadApk(final String apkUrl) {
		final Dialog progressDialog = new Dialog(mContext, R.style.dialog);
		progressDialog.setContentView(R.layout.update_prgress);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it, whatever the
		// outcome.
		progressDialog.setCancelable(false);
		final ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.pb_update_progress);
		progressDialog.show();
		new AsyncTask<Void, Integer, File>() {
			@Override
			protected File doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File dir = new File(Environment.getExternalStorageDirectory() + Constant.DOWNLOAD_PATH);
					dir.mkdirs();
					// The file is named after the last path segment of the URL, so a URL ending in
					// /dict.apk saves dict.apk, and an existing file of that name is overwritten.
					File apkFile = new File(dir, apkUrl.substring(apkUrl.lastIndexOf("/") + 1));
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[1024];
					int count = 0;
					int numRead;
					while ((numRead = is.read(buf)) != -1) {
						fos.write(buf, 0, numRead);
						count += numRead;
						// count * 100L is computed as a long so large files do not overflow int;
						// for example, 3,000,000 bytes read of 6,000,000 gives 50.
						publishProgress((int) (count * 100L / length));
					}
					fos.close();
					is.close();
					conn.disconnect();
					return apkFile;
				} catch (Exception e) {
					Log.d("UpdateManager", e.toString());
					return null;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Runs on the main thread, so the bar can be updated here.
				pb.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File apkFile) {
				progressDialog.dismiss();
				if (apkFile == null) {
					mToastManager.show(mContext.getString(R.string.no_net_exception));
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK lets the install screen start from a context that may not be an
				// activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
		}.execute((Void) null);
	}
}
