/*
 * Runs the word search screen. Each edit of the search box replaces list_search with the database
 * matches for the typed text, and SearchAdapter lists them with the typed text highlighted.
 * Tapping a row or pressing the keyboard's search key loads one word into map, and showWord fills
 * either the detail panel ll_1 or the not-found panel ll_2. Every lookup shown is then written by
 * saveSearch to the "data_search" history in SharedPreferences, and the star toggles the word's id
 * in the "data_collection" string. list_search, map, keyword and collection are fields shared by
 * these listeners.
 */
package com.ixberix.dictionary.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.BitmapUtil;
import com.ixberix.dictionary.util.DBManager;
import com.ixberix.dictionary.util.JSONUtil;
import com.ixberix.dictionary.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {

	private DBManager dm; // 数据库管理工具
	private BitmapUtil bu; // 位图工具
	private InputMethodManager imm; // 输入法管理器
	private SharedPreferences sp; // 信息存储缓存
	private EditText et_search; // 检索文本框
	private Button btn_cancel; // 取消按钮
	private XListView lv; // 单词模糊检索列表
	private SearchAdapter adapter; // 单词模糊检索列表适配器
	private LinearLayout ll_1, ll_2; // 单词详细信息父布局
	private TextView tv_english, tv_chinese, tv_explanation, tv_search; // 检索单词英文，中文，解释
	private ImageView iv_1, iv_2, iv_collect; // 检索单词图片，收藏
	private String collection; // 已收藏词汇集合

	private ArrayList<HashMap<String, Object>> list_search = new ArrayList<HashMap<String, Object>>(); // 模糊检索结果列表
	private HashMap<String, Object> map = new HashMap<String, Object>(); // 具体单词信息Map

	private String keyword; // 当前检索文字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);

		DictionaryApplication.getInstance().addActivity(this);

		// 数据库管理
		dm = new DBManager();
		dm.getDB();
		bu = new BitmapUtil(this);
		sp = getSharedPreferences("dictionary", MODE_PRIVATE);
		// The leading and trailing commas let a lookup of ",id," match the first and last ids too,
		// and let collect append "id," without breaking the format.
		collection = sp.getString("data_collection", ","); // 得到已收藏词汇，格式如 ,1,2,3,

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		initViews();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Bitmaps loaded through BitmapUtil in showWord are handed back to it before the activity
		// is torn down.
		bu.destoryAll();
		super.onDestroy();
	}

	private void initViews() {
		// 检索文本框
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the box empties the result list. Any other text replaces list_search
				// with a new list; the adapter reads the field on every call, so
				// notifyDataSetChanged is enough for it to see the new list.
				if (TextUtils.isEmpty(s)) {
					findViewById(R.id.iv_clear).setVisibility(View.INVISIBLE);
					list_search.clear();
					adapter.notifyDataSetChanged();
				} else {
					findViewById(R.id.iv_clear).setVisibility(View.VISIBLE);
					// The field keeps the last typed text for highlighting in addForeColorSpan and
					// for the not-found history entry in saveSearch.
					keyword = s.toString();
					list_search = dm.getSearch(keyword);
					adapter.notifyDataSetChanged();
				}

				// Any edit returns to the result list and hides both word panels, even when the
				// box was just cleared.
				lv.setVisibility(View.VISIBLE);
				ll_1.setVisibility(View.GONE);
				ll_2.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 焦点改变监听器
		et_search.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					findViewById(R.id.iv_clear).setVisibility(View.INVISIBLE);
				} else {
					if (((EditText) v).getText().length() > 0) {
						findViewById(R.id.iv_clear).setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// 清空按钮
		ImageView iv_clear = (ImageView) findViewById(R.id.iv_clear);
		iv_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_search.setText("");
				list_search.clear();
				adapter.notifyDataSetChanged();
			}
		});

		// 检索文本框的完成事件监听器
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
					// This local shadows the keyword field. It holds the same typed text the
					// watcher stored, and saveSearch reads the field.
					String keyword = et_search.getText().toString();
					// Blank or whitespace-only input hides the keyboard but runs no lookup and
					// saves no history.
					if (keyword.trim().length() != 0) {
						map = dm.getWordFromWord(keyword);
						lv.setVisibility(View.GONE);
						showWord(keyword);
						saveSearch();
					}
					return false;
				}
				return false;
			}
		});
		imm.showSoftInput(et_search, 0); // 默认打开输入法

		// 取消按钮
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 模糊检索选项列表
		lv = (XListView) findViewById(R.id.lv);
		lv.setPullRefreshEnable(false);
		lv.setPullLoadEnable(false);
		adapter = new SearchAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				// The row position is shifted down by one before indexing list_search, so position
				// 1 maps to the first result; the id of that row selects the word.
				map = dm.getWordFromId(list_search.get(position - 1).get("id")
						.toString());
				lv.setVisibility(View.GONE);
				// An empty keyword is passed because the keyword text is shown only in the
				// not-found panel.
				showWord("");
				saveSearch();
			}
		});

		ll_1 = (LinearLayout) findViewById(R.id.ll_1);
		ll_2 = (LinearLayout) findViewById(R.id.ll_2);
		tv_english = (TextView) findViewById(R.id.tv_english);
		tv_chinese = (TextView) findViewById(R.id.tv_chinese);
		tv_explanation = (TextView) findViewById(R.id.tv_explanation);
		iv_collect = (ImageView) findViewById(R.id.iv_collect);
		iv_1 = (ImageView) findViewById(R.id.iv_1);
		iv_2 = (ImageView) findViewById(R.id.iv_2);
		tv_search = (TextView) findViewById(R.id.tv_search);
	}

	/* 高亮词汇中，包含检索词汇的信息 */
	private SpannableString addForeColorSpan(String string) {
		SpannableString spanString = new SpannableString(string);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
		// Matching ignores case, and only the first occurrence is colored. Example: "Apple pie"
		// with keyword "PIE" gives start 6, so characters 6 to 9 turn blue; with no match the
		// string is returned unstyled.
		int start = string.toLowerCase().indexOf(keyword.toLowerCase());
		if (start != -1) {
			spanString
					.setSpan(span, start, start + keyword.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanString;
	}

	/** 显示检索的单词 **/
	private void showWord(String keyword) {
		// An empty map means the lookup found nothing, so the not-found panel shows the searched
		// text.
		if (map.isEmpty()) {
			ll_1.setVisibility(View.GONE);
			ll_2.setVisibility(View.VISIBLE);
			tv_search.setText(keyword);
		} else {
			ll_1.setVisibility(View.VISIBLE);
			ll_2.setVisibility(View.GONE);
			tv_english.setText(map.get("english").toString());
			tv_chinese.setText(map.get("chinese").toString());
			tv_explanation.setText(map.get("explain").toString());

			// 是否收藏
			if (collection.contains("," + map.get("id").toString() + ",")) { // 已收藏
				iv_collect.setBackgroundResource(R.drawable.title_star_selected);
			} else {
				iv_collect.setBackgroundResource(R.drawable.title_star);
			}
			// 收藏监听
			iv_collect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = map.get("id").toString();
					if (collection.contains("," + id + ",")) {
						collect(id, false);
						iv_collect.setBackgroundResource(R.drawable.title_star);
					} else {
						collect(id, true);
						iv_collect
								.setBackgroundResource(R.drawable.title_star_selected);
					}
				}
			});

			// Pictures of the word shown before in these views are cleared first.
			iv_1.setImageBitmap(null);
			iv_2.setImageBitmap(null);
			// A comma means two pictures, split at the first comma and trimmed. Example: "a.jpg,
			// b.jpg" loads "pic/a.jpg" into iv_1 and "pic/b.jpg" into iv_2; without a comma the
			// whole value, untrimmed, goes to iv_1.
			String pic = map.get("pic").toString();
			if (pic.trim().length() != 0) {
				if (pic.contains(",")) {
					String path_1 = "pic/"
							+ pic.substring(0, pic.indexOf(",")).trim();
					String path_2 = "pic/"
							+ pic.substring(pic.indexOf(",") + 1).trim();
					Bitmap bitmap_1 = bu.getBitmap(path_1);
					iv_1.setImageBitmap(bitmap_1);

					Bitmap bitmap_2 = bu.getBitmap(path_2);
					iv_2.setImageBitmap(bitmap_2);
				} else {
					String path = "pic/" + pic;
					Bitmap bitmap = bu.getBitmap(path);
					iv_1.setImageBitmap(bitmap);
				}
			}
		}
	}

	/** 收藏 **/
	private void collect(String id, boolean isAdd) {
		if (isAdd) {
			// Example: starting from ",", adding 5 gives ",5," and adding 12 gives ",5,12,".
			// Removing 5 replaces ",5," with "," and leaves ",12,".
			collection = collection + id + ",";
		} else {
			collection = collection.replace("," + id + ",", ",");
		}
		// commit writes synchronously, so the stored string matches the field before the next
		// toggle.
		Editor et = sp.edit();
		et.putString("data_collection", collection);
		et.commit();
	}

	/** 保存检索记录 **/
	private void saveSearch() {
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		// A found word is stored with its id; a miss is stored with id "0", the typed keyword and
		// the no_word text.
		if (!map.isEmpty()) {
			hashmap.put("id", map.get("id"));
			hashmap.put("english", map.get("english"));
			hashmap.put("chinese", map.get("chinese"));
		} else {
			hashmap.put("id", "0");
			hashmap.put("english", keyword);
			hashmap.put("chinese", getString(R.string.no_word));
		}

		String histroy = sp.getString("data_search", "");
		ArrayList<HashMap<String, Object>> list_histroy = new ArrayList<HashMap<String, Object>>();
		if (histroy.length() != 0) {
			// On a JSONException the entries parsed before the bad one are kept and the rest of
			// the old history is dropped.
			try {
				JSONArray jsonArray = new JSONArray(histroy);
				int size = jsonArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String id = jsonObject.getString("id");
					String chinese = jsonObject.getString("chinese");
					String english = jsonObject.getString("english");
					HashMap<String, Object> map_histroy = new HashMap<String, Object>();
					map_histroy.put("id", id);
					map_histroy.put("chinese", chinese);
					map_histroy.put("english", english);
					list_histroy.add(map_histroy);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The new entry goes to the front, and the loops below search only the older entries from
		// index 1 on, so the new entry never matches itself; if several match, the last index
		// wins.
		list_histroy.add(0, hashmap);
		int size_histroy = list_histroy.size();
		int pos = 0;
		if (hashmap.get("id").equals("0")) { // 没有在数据库中的，其以英文为标准来判断当前的是否存在
			for (int i = 1; i < size_histroy; i++) {
				if (list_histroy.get(i).get("english")
						.equals(hashmap.get("english"))) {
					pos = i;
				}
			}
		} else {
			for (int i = 1; i < size_histroy; i++) {
				if (list_histroy.get(i).get("id").equals(hashmap.get("id"))) {
					pos = i;
				}
			}
		}
		// At most one older duplicate is removed, so a repeated lookup moves to the front instead
		// of appearing twice.
		if (pos != 0) {
			list_histroy.remove(pos);
			size_histroy--;
		}
		// Example: ten stored entries plus a new, unseen word give 11, and the last one, the
		// oldest, is dropped to keep ten. A duplicate removed above keeps the size at ten, so
		// nothing is trimmed.
		if (size_histroy > 10) {
			list_histroy.remove(size_histroy - 1);
		}
		Editor et = sp.edit();
		// The list is serialized back to the same key, newest first.
		et.putString("data_search", JSONUtil.list2json(list_histroy));
		et.commit();
	}

	/**
	 * Reads list_search directly, so it always shows the field's current list; the item id is just
	 * the row position.
	 */
	private class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_search.size();
		}

		@Override
		public Object getItem(int position) {
			return list_search.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Rows are inflated once and their two TextViews cached in a ViewHolder tag; recycled
			// rows reuse the tag and only get new text.
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchActivity.this).inflate(
						R.layout.item_search, null);
				mViewHolder.tv_english = (TextView) convertView
						.findViewById(R.id.tv_english);
				mViewHolder.tv_chinese = (TextView) convertView
						.findViewById(R.id.tv_chinese);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			// Both the Chinese and English texts get the keyword highlight, so a match in either
			// language is marked.
			mViewHolder.tv_chinese.setText(addForeColorSpan(list_search
					.get(position).get("chinese").toString()));
			mViewHolder.tv_english.setText(addForeColorSpan(list_search
					.get(position).get("english").toString()));

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tv_english;
		public TextView tv_chinese;
	}
}
