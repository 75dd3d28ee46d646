/*
 * Shows dictionary entries one per page, so the user can swipe to the previous or next entry and
 * mark entries as favourites. onCreate loads the tapped entry and its index from the id maps, and
 * initViews then builds a pager over four recycled page views and draws the entry with showWord.
 * Each swipe moves the index curpos by one, looks up the id at that index and redraws the page.
 * Favourites live in one comma-delimited string in preferences, read at start and rewritten by
 * collect.
 */
package com.ixberix.dictionary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.BitmapUtil;
import com.ixberix.dictionary.util.DBManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPagerActivity extends Activity
{
	private ImageView btn_back;// 返回按钮
	private ViewPager vp;// 左右滑动控件
	private ViewPagerAdapter pageAdapter;// 左右滑动适配器
	private ArrayList<View> views = new ArrayList<View>();// 页面显示数据的视图列表
	private TextView tv_english;// 英文显示
	private TextView tv_chinese;// 中文显示
	private TextView tv_explanation;// 音标及解释显示
	private ImageView iv_collect;// 收藏按钮
	private ImageView iv_1;// 显示图片
	private ImageView iv_2;// 显示图片
	private HashMap<String, Object> map = new HashMap<String, Object>();// 单词或短语信息
	private HashMap<String, Object> map_id;// id与位置对应map
	private HashMap<String, Object> map_pos;// 位置与id对应map
	private DBManager dm;// 数据库操作对象
	private SharedPreferences sp;// 偏好设置对象
	private String collection;// 收藏集合
	/**
	 * Index of the shown entry in the word order; map_pos turns it back into an id.
	 */
	private int curpos = -1;// 当前项位置
	/**
	 * Pager position of the page last selected, compared with the new position to tell the swipe
	 * direction.
	 */
	private int curpage = -1;// 上一项位置
	private BitmapUtil bu;// 图片加载对象
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewpager);
		DictionaryApplication.getInstance().addActivity(this);
		dm = new DBManager();
		dm.getDB();
		bu = new BitmapUtil(this);
		// The two maps from getIds are inverse: map_id gives an id's index as a string, and
		// map_pos gives the id at an index, keyed by that index as a string.
		map_id = dm.getIds().get(0);
		map_pos = dm.getIds().get(1);
		sp = getSharedPreferences("dictionary",
				Context.MODE_PRIVATE);
		// The default "," gives the list its leading comma, so every stored id sits between two
		// commas, e.g. ",12,45,", and a lookup for ",id," matches whole ids only, not "2" inside
		// "12".
		collection = sp.getString("data_collection", ",");
		String id = getIntent().getStringExtra("id");
		map = dm.getWordFromId(id);
		curpos = Integer.parseInt(map_id.get(id).toString());
		initViews();// 初始化控件
	}
	
	/**
	 * 页面暂停方法
	 */
	@Override
	protected void onPause()
	{
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * 页面恢复方法
	 */
	@Override
	protected void onResume()
	{
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	/**
	 * 页面销毁方法
	 */
	@Override
	protected void onDestroy()
	{
		bu.destoryAll();
		super.onDestroy();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews()
	{
		btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// Four views are inflated once and shared by all pages through position % 4.
		for(int i = 0; i < 4; i++)
		{
			View view = LayoutInflater.from(this).inflate(R.layout.item_pager,
					null);
			views.add(view);
		}
		vp = (ViewPager) findViewById(R.id.vp);
		pageAdapter = new ViewPagerAdapter(views);
		vp.setAdapter(pageAdapter);
		// Starting at map_id.size() leaves that many pages to the left of the open entry; with 500
		// entries the pager opens on page 500 and shows view 0.
		curpage = map_id.size();
		vp.setCurrentItem(curpage);
		showWord(curpage);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Only the direction of the change is used, so each selected page moves curpos by
				// exactly one.
				if(position > curpage)
				{
					curpos++;
				}
				else if(position < curpage)
				{
					curpos--;
				}
				// Past the first or the last word it stays on that word.
				curpos = Math.max(0, Math.min(curpos, map_pos.size() - 1));
				curpage = position;
				String id = map_pos.get(curpos + "").toString();
				map = dm.getWordFromId(id);
				showWord(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{}
			
			@Override
			public void onPageScrollStateChanged(int arg0)
			{}
		});
	}
	
	/**
	 * 收藏或取消收藏方法
	 * 
	 * @param id
	 *            收藏的词条id
	 * @param isAdd
	 *            true为收藏 false为取消收藏
	 */
	private void collect(String id, boolean isAdd)
	{
		// Adding appends the id and a comma, so ",12," becomes ",12,45,".
		if(isAdd)// 进行收藏
		{
			collection += id + ",";
		}
		else// 取消收藏
		{
			// Removing replaces ",id," with one comma, so ",12,45," with id 45 becomes ",12," and
			// the leading comma stays.
			collection = collection.replace("," + id + ",", ",");
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("data_collection", collection);
		editor.commit();
	}
	
	/**
	 * 展示单词或短语的信息
	 * 
	 * @param position
	 *            页面位置
	 */
	private void showWord(int position)
	{
		// The view is picked by position % 4, the same view the adapter placed at that position;
		// page 501 uses view 1.
		tv_english = (TextView) views.get(position % 4)
				.findViewById(R.id.tv_english);
		tv_chinese = (TextView) views.get(position % 4)
				.findViewById(R.id.tv_chinese);
		tv_explanation = (TextView) views.get(position % 4)
				.findViewById(R.id.tv_explanation);
		iv_collect = (ImageView) views.get(position % 4)
				.findViewById(R.id.iv_collect);
		iv_1 = (ImageView) views.get(position % 4).findViewById(R.id.iv_1);
		iv_2 = (ImageView) views.get(position % 4).findViewById(R.id.iv_2);
		tv_english.setText(map.get("english").toString());
		tv_chinese.setText(map.get("chinese").toString());
		tv_explanation.setText(map.get("explain").toString());
		if(collection.contains("," + map.get("id").toString() + ","))// 已收藏
		{
			iv_collect.setBackgroundResource(R.drawable.title_star_selected);
		}
		else
		// 未收藏
		{
			iv_collect.setBackgroundResource(R.drawable.title_star);
		}
		// The listener reads the fields map and iv_collect when clicked, so it acts on the entry
		// and star drawn by the latest showWord call.
		iv_collect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String id = map.get("id").toString();
				if(collection.contains("," + id + ","))// 收藏了则取消收藏
				{
					collect(id, false);
					iv_collect.setBackgroundResource(R.drawable.title_star);
				}
				else
				// 没收藏则收藏
				{
					collect(id, true);
					iv_collect
							.setBackgroundResource(R.drawable.title_star_selected);
				}
			}
		});
		// Pictures of the word shown before in these views are cleared first.
		iv_1.setImageBitmap(null);
		iv_2.setImageBitmap(null);
		String pic = map.get("pic").toString();
		// The pic field holds one picture name or two separated by a comma; "a.png, b.png" gives
		// the paths "pic/a.png" and "pic/b.png", with the spaces around the comma trimmed.
		if(pic.trim().length() != 0)// 该词条有图片
		{
			if(pic.contains(","))
			{
				String path_1 = "pic/"
						+ pic.substring(0, pic.indexOf(",")).trim();
				String path_2 = "pic/"
						+ pic.substring(pic.indexOf(",") + 1).trim();
				Bitmap bitmap_1 = bu.getBitmap(path_1);
				iv_1.setImageBitmap(bitmap_1);
				Bitmap bitmap_2 = bu.getBitmap(path_2);
				iv_2.setImageBitmap(bitmap_2);
			}
			else
			{
				String path = "pic/" + pic;
				Bitmap bitmap = bu.getBitmap(path);
				iv_1.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * ViewPager配置类
	 * 
	 */
	private class ViewPagerAdapter extends PagerAdapter
	{
		private ArrayList<View> list_views;
		
		private ViewPagerAdapter(ArrayList<View> views)
		{
			list_views = views;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView(list_views.get(position % 4));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The view is inserted at index 0 and returned as the page key, which isViewFromObject
			// compares by identity.
			container.addView(list_views.get(position % 4), 0);
			return list_views.get(position % 4);
		}
		
		@Override
		public int getCount()
		{
			// An effectively endless count lets the user swipe both ways from the start page
			// without reaching an end.
			return Integer.MAX_VALUE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
}
