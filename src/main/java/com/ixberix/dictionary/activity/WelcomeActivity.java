/*
 * Splash screen that, on first launch, copies and unpacks the bundled dictionary resources to
 * external storage before moving on. On every launch, onCreate shows the app version and starts a
 * background fetch of the support phone number. If the preference resource_exist is unset, it
 * records the screen size and runs task, which calls copyResourceToSD off the UI thread and reacts
 * to its result code. Otherwise MainActivity opens after 1.5 seconds. resource_exist is set only
 * after a full unzip, so a failed first run is repeated on the next launch.
 */
package com.ixberix.dictionary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.SystemUtil;
import com.ixberix.dictionary.util.UnzipManager;
import com.ixberix.dictionary.view.MyToast;
import com.ixberix.dictionary.view.MyWatingDialog;
import com.ixberix.dictionary.webservice.Webservice;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity
{
	private MyToast mToastManager;// Toast类
	private MyWatingDialog mProgressDialog;// 进度条类
	private SharedPreferences sp;// 偏好设置对象
	private TextView tv_version;
	/**
	 * Holds the start time of the resource copy, and later the elapsed milliseconds logged under
	 * "spend".
	 */
	private long time = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		DictionaryApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("dictionary", Context.MODE_PRIVATE);
		tv_version = (TextView) findViewById(R.id.tv_version);
		getVersion();
		getHotLine();
		boolean flag = sp.getBoolean("resource_exist", false);
		if(!flag)// 资源不存在
		{
			getScreenDisplay();// 获取屏幕参数
			mToastManager = new MyToast(this);
			mProgressDialog = new MyWatingDialog(this,
					getString(R.string.first_use));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			time = System.currentTimeMillis();
			task();
		}
		else
		// 资源已存在
		{
			// The resources are already on storage, so the splash stays for only 1500 ms before
			// MainActivity replaces it.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent(WelcomeActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			}, 1500);
		}
	}
	
	@Override
	protected void onPause()
	{
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	/**
	 * 得到版本号方法
	 */
	private void getVersion()
	{
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String code = pi.versionName;
			tv_version.setText("Version" + " " + code);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 得到客户服务电话
	 */
	private void getHotLine()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				return Webservice.GetPhone();
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				// A null result stores nothing and keeps any hotline saved earlier; otherwise
				// double quotes are stripped, so a reply of "\"123\"" is saved as 123.
				if(result != null)
				{
					String phone = result.replace("\"", "");
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("hotline", phone);
					edit.commit();
				}
			}
		}.execute((Void) null);
	}
	
	/**
	 * 获取屏幕参数方法
	 */
	private void getScreenDisplay()
	{
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// The screen size is stored only on the first run, under the keys width and height.
		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("width", screenWidth);
		edit.putInt("height", screenHeight);
		edit.commit();
	}
	
	/**
	 * 资源拷贝异步任务
	 */
	private void task()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String result = "";
				try
				{
					result = copyResourceToSD();
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// An IOException from the copy becomes "101", the same code as an unzip
					// failure.
					result = "101";
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				// The dialog is closed for every result; on "101" or "102" the activity stays on
				// the splash with a message and does not move on.
				SystemUtil.dismissProgressDialog(mProgressDialog);
				if(result.equals("100"))// 拷贝成功
				{
					// The copy succeeded, so the first run goes to GuideActivity instead of
					// MainActivity.
					Intent intent = new Intent(WelcomeActivity.this,GuideActivity.class);
					startActivity(intent);
					time = System.currentTimeMillis() - time;
					Log.v("spend", time + "");
					finish();
				}
				else if(result.equals("101"))// 拷贝失败
				{
					mToastManager
							.show(getString(R.string.error_ioexception));
				}
				else if(result.equals("102"))// 没有SD卡
				{
					mToastManager.show(getString(R.string.error_no_sd));
				}
			}
		}.execute((Void) null);
	}
	
	/**
	 * 拷贝资源至SD卡中
	 * 
	 * @throws IOException
	 */
	private String copyResourceToSD() throws IOException
	{
		// Result codes: "102" means no mounted external storage, "101" a copy or unpack failure
		// and "100" success; task maps each one to a screen.
		if(!hasSDCard())
		{
			return "102";
		}
		String result = "";
		String dest = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.ixberix.dictionary/";
		File file = new File(dest);
		if(!file.exists())
		{
			file.mkdir();
		}
		// try-with-resources closes both streams before unzip starts, so the whole archive is
		// written out first; an IOException here leaves the method, and task turns it into "101".
		try(OutputStream myOutput = new FileOutputStream(dest
				+ "dictionaryresource.zip");
			InputStream myInput = this.getAssets().open("dictionaryresource.zip"))
		{
			byte[] buffer = new byte[1024];
			int length = myInput.read(buffer);
			// read returns -1 at the end of the asset, which ends the loop; each pass writes only
			// the bytes read, up to 1024.
			while(length > 0)
			{
				myOutput.write(buffer, 0, length);
				length = myInput.read(buffer);
			}
			myOutput.flush();
		}
		try
		{
			UnzipManager um = new UnzipManager();
			um.unzip(dest + "dictionaryresource.zip", dest);
			// The archive is removed after extraction, leaving only the unpacked files.
			File zipfile = new File(dest + "dictionaryresource.zip");
			if(zipfile.exists())
			{
				zipfile.delete();
			}
			getConfigData();
			SharedPreferences.Editor edit = sp.edit();
			// The flag is set last, so an exception thrown by unzip skips it and leaves the flag
			// false.
			edit.putBoolean("resource_exist", true);
			edit.commit();
			result = "100";
		}
		catch(Exception e)
		{
			result = "101";
		}
		return result;
	}
	
	/**
	 * 判断手机是否有SD卡
	 * 
	 * @return true表示有SD卡
	 */
	public static boolean hasSDCard()
	{
		// External storage counts as present only in the mounted state; read-only media does not
		// count.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	
	/**
	 * 获取资源的配置数据方法
	 */
	private void getConfigData()
	{
		String res = null;
		try
		{
			String path = Environment.getExternalStorageDirectory()
					+ "/Android/data/com.ixberix.dictionary/dictionaryresource/config.txt";
			InputStream fin = new FileInputStream(path);
			// available() is taken as the whole file length and one read fills the buffer; the
			// text is decoded as GBK and trimmed before parsing.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			fin.close();
			res = (new String(buffer, "GBK")).trim();
		}
		catch(Exception e)
		{
			Log.d("getConfigData", e.toString());
		}
		if(res != null)
		{
			String version = null;
			try
			{
				JSONObject json = new JSONObject(res);
				// config.txt must be a JSON object with a string "version", which is stored as
				// resource_code; a parse failure is only logged and leaves resource_code
				// unchanged.
				version = json.getString("version");
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("resource_code", version);
				edit.commit();
			}
			catch(JSONException e)
			{
				Log.d("getConfigData", e.toString());
			}
		}
		else
		{
			mToastManager.show(getString(R.string.error_no_sd));
		}
	}
}
