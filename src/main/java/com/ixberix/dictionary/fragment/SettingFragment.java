/*
 * Settings screen that checks a remote XML file in the background for a newer dictionary resource,
 * downloads and unpacks it, and also links to feedback, app-version checks, a hotline dialer and
 * recommended apps. checkUpdate runs checkResource off the UI thread, and a newer version sets
 * flag_update and shows the red badge. A click on the download row then either starts
 * downloadResource or, once started, toggles pause. The download loop reports progress through
 * handler, which redraws the bar on the UI thread. On success the new version code is saved under
 * "resource_code" in the "dictionary" preferences, so the next check compares against it.
 */
package com.ixberix.dictionary.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.activity.FeedbackActivity;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.SystemUtil;
import com.ixberix.dictionary.util.UnzipManager;
import com.ixberix.dictionary.util.UpdateManager;
import com.ixberix.dictionary.view.MyDialog;
import com.ixberix.dictionary.view.MyToast;
import com.ixberix.dictionary.view.MyWatingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingFragment extends Fragment {

	private View view;
	private View view_pop;
	private PopupWindow pop;
	private Button btn_download;
	private Button btn_cancel;
	private Button btn_gdwx;
	private Button btn_cfa;
	private Button btn_acca;
	private MyToast mToastManager;
	private MyWatingDialog mProgressDialog;
	private ImageView iv_red;
	private ImageView iv_download;
	private ProgressBar pb_download;
	private TextView tv_download;
	private TextView tv_cost;
	/**
	 * Set only by checkUpdate when the server version is newer, and cleared after a successful
	 * install; while false, the download row just shows the up-to-date toast.
	 */
	private boolean flag_update = false;
	private String resource_url;
	private String resource_size;
	private int resource_code = 0;
	private int progress = 0;
	/**
	 * True from the moment a download starts until it ends or fails; it decides whether a row
	 * click starts a download or toggles pause.
	 */
	private boolean flag_start = false;
	/**
	 * Volatile because the UI thread flips it to pause or resume while the background download
	 * loop polls it.
	 */
	private volatile boolean flag_download = false;
	private Context mContext = DictionaryApplication.getInstance();
	private SharedPreferences sp = mContext.getSharedPreferences("dictionary", Context.MODE_PRIVATE);
	private UpdateManager um;
	private RelativeLayout mRelativeLayoutTitle;
	private View mDownloadView;
	private View mReportProblemView;
	private View mUpdateVersionView; // 检查版本升级
	private View mHotLine;
	/**
	 * Static, so the index of the last recommended-app button pressed (0, 1 or 2) stays visible
	 * outside this instance.
	 */
	public static int rec = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_setting, container, false);
		// initViews also starts the background update check, so every new view triggers a fresh
		// server request.
		initViews(view, inflater);
		return view;
	}

	@SuppressLint("InflateParams")
	private void initViews(View view, LayoutInflater inflater) {
		mRelativeLayoutTitle = (RelativeLayout) view
				.findViewById(R.id.viewTitle);
		addTextInTitle(getString(R.string.setting));
		um = new UpdateManager(getActivity());
		checkUpdate();
		mToastManager = new MyToast(mContext);
		mProgressDialog = new MyWatingDialog(getActivity());
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		view_pop = inflater.inflate(R.layout.pop_download, null);
		// Sizes the confirmation popup from the screen size stored in preferences, using 480x800
		// when none is stored; with those defaults it is 480/5*4 = 384 by 800/4 = 200 pixels.
		pop = new PopupWindow(view_pop, sp.getInt("width", 480) / 5 * 4,
				sp.getInt("height", 800) / 4, true);
		tv_cost = (TextView) view_pop.findViewById(R.id.tv_cost);
		btn_download = (Button) view_pop.findViewById(R.id.btn_download);
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		btn_download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				downloadResource();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		iv_red = (ImageView) view.findViewById(R.id.iv_red);
		iv_download = (ImageView) view.findViewById(R.id.iv_download);
		pb_download = (ProgressBar) view.findViewById(R.id.pb_download);
		tv_download = (TextView) view.findViewById(R.id.tv_download);
		mDownloadView = view.findViewById(R.id.downloadView);
		mDownloadView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flag_update) {
					if (!flag_start) {
						// Only types -1, 1 and 2 are handled: -1 shows the no-network toast, 1
						// downloads at once, and 2 first shows the popup with the download size;
						// any other value does nothing.
						int type = SystemUtil.getAPNType(mContext);
						if (type == -1) {
							mToastManager.show(getString(R.string.no_net));
						} else if (type == 1) {
							downloadResource();
						} else if (type == 2) {
							// Puts the server-reported size, such as "12.5M", in place of the "0M"
							// placeholder in the cost text.
							String cost = getString(R.string.cost).replace(
									"0M", resource_size);
							tv_cost.setText(cost);
							pop.showAtLocation(v, Gravity.CENTER, 0, 0);
						}
					} else {
						// Once a download is running, the same row acts as a pause/resume toggle,
						// and the icon shows the action the next click will take.
						if (flag_download) {
							flag_download = false;
							iv_download
									.setImageResource(R.drawable.icon_download);
						} else {
							flag_download = true;
							iv_download
									.setImageResource(R.drawable.icon_pause);
						}
					}
				} else {
					mToastManager.show(getString(R.string.lastest_resource));
				}
			}
		});
		mReportProblemView = view.findViewById(R.id.ReportProblemView);
		mReportProblemView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, FeedbackActivity.class));
			}
		});
		
		mUpdateVersionView = view.findViewById(R.id.updateVersionView);
		mUpdateVersionView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				um.checkUpdateVersion(true);
			}
		});

		mHotLine = view.findViewById(R.id.hotLine);
		mHotLine.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallDialog();
			}
		});
		btn_gdwx = (Button) view.findViewById(R.id.btn_gdwx);
		// Each button carries its index, which downloadClickListener maps to one recommended app.
		btn_gdwx.setOnClickListener(new downloadClickListener(0));
		btn_cfa = (Button) view.findViewById(R.id.btn_cfa);
		btn_cfa.setOnClickListener(new downloadClickListener(1));
		btn_acca = (Button) view.findViewById(R.id.btn_acca);
		btn_acca.setOnClickListener(new downloadClickListener(2));
	}
	
	/** 
	 * 在toolbar的中间添加内容
	 */
	protected TextView addTextInTitle(String text) {
		TextView textView = (TextView) LayoutInflater.from(getActivity())
									.inflate(R.layout.title_textview, null);
		textView.setText(text);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mRelativeLayoutTitle.addView(textView, lp);
		return textView;
	}

	
	/**
	 * Starts the resource download on the thread pool, so it does not queue behind the
	 * update-check task started with plain execute. The red badge is hidden and a "clear"
	 * broadcast is sent at once; if the task fails, onPostExecute shows the badge again and sends
	 * "new".
	 */
	private void downloadResource() {
		flag_start = true;
		flag_download = true;
		iv_red.setVisibility(View.INVISIBLE);
		Intent intent = new Intent();
		intent.setAction("clear");
		getActivity().sendBroadcast(intent);
		iv_download.setImageResource(R.drawable.icon_pause);
		pb_download.setVisibility(View.VISIBLE);
		tv_download.setVisibility(View.VISIBLE);
		tv_download.setText("0M/" + resource_size);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// 获取URL对象
					URL url = new URL(resource_url);
					// 获取HttpURLConnection对象(打开http链接)
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 读取服务器数据
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					// 将资源下载到本机外部存储空间中
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/Android/data/com.ixberix.dictionary/");
					if (!file.exists()) {
						file.mkdir();
					}
					String path = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/Android/data/com.ixberix.dictionary/";
					// 放入数据
					File resourceFile = new File(path + "dictionaryresource.zip");
					// Any zip left over from an earlier attempt is removed so the new download
					// starts from an empty file.
					if (resourceFile.exists()) {
						resourceFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(resourceFile);
					// 写入文件
					int count = 0;
					int numRead = 0;
					byte buf[] = new byte[1024];
					while (true) {
						numRead = is.read(buf);
						// Progress is the running byte count over the content length, e.g. 512000
						// of 1024000 bytes gives 50; the update is sent before the end-of-stream
						// check, so the last read also redraws the bar.
						count += numRead;
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(1);
						// A non-positive read means the stream has ended; message 0 resets the row
						// UI before unzipping begins.
						if (numRead <= 0) {
							handler.sendEmptyMessage(0);
							break;
						}
						fos.write(buf, 0, numRead);
						// 暂停时等待继续，离开页面则停止
						while (!flag_download && isAdded()) {
							SystemClock.sleep(100);
						}
						if (!flag_download) {
							break;
						}
					}
					fos.close();
					is.close();
					conn.disconnect();
					// 删除原资源
					String oldpath = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/Android/data/com.ixberix.dictionary/"
							+ "resource";
					// The old unpacked "resource" entry is deleted before the new archive is
					// extracted into the same directory.
					File oldFile = new File(oldpath);
					if (oldFile.exists()) {
						oldFile.delete();
					}
					try {
						UnzipManager um = new UnzipManager();
						um.unzip(path + "dictionaryresource.zip", path);
						File zipfile = new File(path
								+ "dictionaryresource.zip");
						if (zipfile.exists()) {
							zipfile.delete();
						}
						// "100" means downloaded and unpacked, "101" comes from URL or I/O errors
						// during the download, and "102" from any exception while unzipping;
						// onPostExecute branches on these codes.
						return "100";
					} catch (Exception e) {
						Log.d("downloadResource", e.toString());
						return "102";
					}
				} catch (MalformedURLException e) {
					Log.d("downloadResource", e.toString());
					return "101";
				} catch (IOException e) {
					Log.d("downloadResource", e.toString());
					return "101";
				} finally {
					// Runs on every path, including success and errors, so the downloaded zip
					// never stays on storage after the task ends.
					String path = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/Android/data/com.ixberix.dictionary/"
							+ "dictionaryresource.zip";
					File resourceFile = new File(path);
					if (resourceFile.exists()) {
						resourceFile.delete();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result.equals("100")) {// 成功
					// Dismisses the waiting dialog that handler message 0 showed when the stream
					// ended.
					mProgressDialog.dismiss();
					mToastManager.show(mContext.getString(R.string.update_success));
					flag_update = false;
					Editor edit = sp.edit();
					// Saved as a string because checkResource reads it with getString and parses
					// it back.
					edit.putString("resource_code", resource_code + "");
					edit.commit();
				} else {
					// On any failure the row is reset so a later click can start a new download,
					// and the badge and "new" broadcast mark the update as still pending.
					pb_download.setVisibility(View.INVISIBLE);
					tv_download.setVisibility(View.INVISIBLE);
					iv_download.setImageResource(R.drawable.icon_download);
					flag_start = false;
					flag_download = false;
					iv_red.setVisibility(View.VISIBLE);
					Intent intent = new Intent();
					intent.setAction("new");
					mContext.sendBroadcast(intent);
					if (result.equals("101")) {// 网络异常
						mToastManager.show(mContext.getString(R.string.no_net_exception));
					} else if (result.equals("102")) {// 解压失败
						mToastManager.show(mContext.getString(R.string.stop));
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds the fragment, which lets the background loop update views through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (isAdded()) {
					// The dialog is shown only while the fragment is attached; the row views are
					// reset either way.
					mProgressDialog.show();
				}
				pb_download.setVisibility(View.INVISIBLE);
				tv_download.setVisibility(View.INVISIBLE);
				iv_download.setImageResource(R.drawable.icon_download);
				flag_start = false;
				flag_download = false;
				break;
			case 1:
				// 更新进度
				pb_download.setProgress(progress);
				// Turns the percentage into megabytes from the size string, e.g. progress 50 with
				// "12.5M" gives 50*12.5/100 = 6.25, shown as "6.25M/12.5M".
				double tempsize = progress
						* Double.parseDouble(resource_size.replace("M", ""))
						/ 100;
				DecimalFormat df = new DecimalFormat("#0.00");
				tv_download.setText(df.format(tempsize) + "M/" + resource_size);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Looks through the installed launcher activities for one whose package equals packagename and
	 * whose class name ends with activityname. If one is found, it asks before opening that app by
	 * explicit component; otherwise it hands UpdateManager a version-config URL so that app can be
	 * offered for download.
	 */
	private void recommendApp(final String packagename,
			final String activityname) {
		PackageManager pm = getActivity().getPackageManager();
		Intent mainIntent = new Intent();
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
		// 获取手机安装的所有应用的信息
		boolean flag_exist = false;
		for (ResolveInfo resolveInfo : resolveInfos) {
			String nameapp = resolveInfo.activityInfo.name;
			String namepack = resolveInfo.activityInfo.packageName;
			// Matching does not stop at the first hit; the flag only records whether any entry
			// matched.
			if (namepack.equals(packagename) && nameapp.endsWith(activityname)) {
				flag_exist = true;
			}
		}
		if (flag_exist) {
			MyDialog md = new MyDialog(getActivity(), R.style.dialog,
					new MyDialog.OnConfirmClickListener() {
						@Override
						public void confirm() {
							Intent intent = new Intent();
							intent.setComponent(new ComponentName(packagename,
									activityname));
							startActivity(intent);
						}
					}, getString(R.string.btn_yes),
					getString(R.string.btn_cancel),
					getString(R.string.jump_to_recommend), true);
			md.show();
		} else {
			UpdateManager temp = new UpdateManager(getActivity());
			// Unknown package names fall through every branch, so nothing is offered for them; the
			// last two packages share the same config URL.
			if (packagename.equals("com.xbcx.gdwx")) {
				temp.DownloadApkDialog("http://api.vendor.example/AppConfig/Version.xml");
			} else if (packagename.equals("com.ixberix.tiku.cfa")) {
				temp.DownloadApkDialog("http://api.vendor.example/AppConfig/tiku_version.xml");
			} else if (packagename.equals("com.ixberix.tiku.acca")) {
				temp.DownloadApkDialog("http://api.vendor.example/AppConfig/tiku_version.xml");
			}
		}
	}

	private class downloadClickListener implements OnClickListener {
		private int pos = 0;

		public downloadClickListener(int position) {
			pos = position;
		}

		@Override
		public void onClick(View v) {
			// Records the chosen index before recommendApp runs.
			rec = pos;
			switch (pos) {
			case 0:
				recommendApp("com.xbcx.gdwx", "com.xbcx.gdwx.activity.WelcomeActivity");
				break;
			case 1:
				recommendApp("com.ixberix.tiku.cfa", "com.ixberix.tiku.cfa.MainActivity");
				break;
			case 2:
				recommendApp("com.ixberix.tiku.acca", "com.ixberix.tiku.acca.MainActivity");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 呼叫电话
	 */
	private void showCallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.callPhone)
				.setCancelable(false)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Dials the number saved under "hotline" in preferences, falling
								// back to a built-in number when none is saved; ACTION_DIAL only
								// opens the dialer and does not place the call.
								Intent phoneIntent = new Intent(
										"android.intent.action.DIAL",
										Uri.parse("tel: "
												+ sp.getString("hotline",
														"4000000000")));
								startActivity(phoneIntent);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				});

		builder.show();
	}

	
	/**
	 * 检查是否有资源更新
	 */
	public boolean checkResource() {
		// Network I/O, so this must run off the UI thread, as checkUpdate does.
		URL url = null;
		try {
			url = new URL(
					"http://api.vendor.example/AppConfig/dictionary_resource.xml");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			try {
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				// Fills resource_size, resource_url and resource_code as a side effect; on an I/O
				// error they keep their earlier values.
				getResourceInfo(urlConn.getInputStream());
				urlConn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A resource_code of 0 means no version was ever parsed, so no update is reported.
		// Otherwise the stored code, which defaults to "1", is compared: stored "3" against server
		// 4 gives true.
		if (resource_code != 0) {
			String version = sp.getString("resource_code", "1");
			int versionCode = Integer.parseInt(version);
			if (versionCode < resource_code) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 获取资源信息
	 */
	private void getResourceInfo(InputStream is) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// Walks every start tag once and keeps the text of size, downloadURL and versionCode;
			// updateTime is read and dropped, and any other tag is ignored.
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("size".equals(parser.getName())) {
						resource_size = parser.nextText();
					} else if ("updateTime".equals(parser.getName())) {
						parser.nextText();
					} else if ("downloadURL".equals(parser.getName())) {
						resource_url = parser.nextText();
					} else if ("versionCode".equals(parser.getName())) {
						// A non-numeric versionCode throws NumberFormatException, which the
						// catches below do not handle.
						resource_code = Integer.parseInt(parser.nextText());
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 异步线程，检查是否有资源更新
	 */
	private void checkUpdate() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return checkResource();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A false result changes nothing, so a badge shown earlier stays as it is.
				if (result) {
					flag_update = result;
					iv_red.setVisibility(View.VISIBLE);
					iv_download.setVisibility(View.VISIBLE);
					Intent intent = new Intent();
					intent.setAction("new");
					// The "new" broadcast tells receivers elsewhere in the app that an update is
					// pending, matching the "clear" sent when a download starts.
					mContext.sendBroadcast(intent);
				}
			}
		}.execute((Void) null);
	}

}
