/*
 * Shows the user's collected cards as a list that is rebuilt from preferences on each resume. The
 * collection is kept in shared preferences as a comma-wrapped id string. onResume loads those rows
 * through DBManager, orders them newest first and toggles the empty-state layout. Tapping a row
 * opens CardActivity with its id. A long press records the position in selected and shows a popup
 * whose delete button removes that id from both the stored string and the list.
 */
package com.ixberix.dictionary.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.activity.CardActivity;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.constant.Constant;
import com.ixberix.dictionary.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description: 收藏界面
 * @类名： CollectionFragment
 * @包名 com.ixberix.dictionary.fragment
 * 
 */
public class CollectionFragment extends Fragment {
	private RelativeLayout mRelativeLayoutTitle;
	private View view;
	private RelativeLayout rl;
	private ListView lv;
	private MyAdapter adapter;
	/**
	 * Backing rows for the adapter; each map is read below for the keys id, english and chinese.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private DBManager dm;
	private View view_pop;
	private PopupWindow pop;
	private TextView tv;
	private Button btn_delete;
	private Button btn_cancel;
	/**
	 * Position of the last long-pressed row; it is set on each long press and read by the popup's
	 * delete handler.
	 */
	private int selected = -1;
	private Context mContext = DictionaryApplication.getInstance();
	private SharedPreferences sp = mContext.getSharedPreferences(Constant.MY_SP, Context.MODE_PRIVATE);
	/**
	 * Stored id string such as ",12,7,", where a lone comma means nothing is collected; collect
	 * edits this copy and writes it back.
	 */
	private String collection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_collection, container, false);
		initViews(view, inflater);
		return view;
	}

	@Override
	/** 每次显示时重新加载收藏列表 */
	public void onResume() {
		super.onResume();
		/** 获得收藏数据 */
		collection = sp.getString(Constant.DATA_COLLECTION, ",");
		if (!collection.equals(",")) {
			dm = new DBManager();
			dm.getDB();
			/** 获得id字串 */
			String collections = collection.substring(1,
					collection.length() - 1);
			list.clear();
			ArrayList<HashMap<String, Object>> list_temp = dm.getCollection(collections);
			try {
				/** 按照收藏时间排序 */
				JSONArray jsonArray = new JSONArray("[" + collections + "]");
				int size = jsonArray.length();
				// Walks the ids from last to first and picks the matching row for each, so the
				// most recently appended id comes first; for "12,7" the list becomes 7 then 12.
				for (int i = size - 1; i >= 0; i--) {
					String s = jsonArray.getString(i);
					for (int j = 0; j < size; j++) {
						if (list_temp.get(j).get("id").equals(s)) {
							list.add(list_temp.get(j));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// rl is the empty-state layout, hidden when rows exist and shown otherwise.
			rl.setVisibility(View.GONE);
		} else {
			list.clear();
			rl.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	private void initViews(View view, LayoutInflater inflater) {
		mRelativeLayoutTitle = (RelativeLayout) view
				.findViewById(R.id.viewTitle);
		addTextInTitle(getString(R.string.collection));
		/** 悬浮框 */
		view_pop = inflater.inflate(R.layout.pop_collect, null);
		// Popup size comes from the width and height stored in preferences, defaulting to 480 by
		// 800.
		pop = new PopupWindow(view_pop, sp.getInt(Constant.WIDTH , 480),
				sp.getInt(Constant.HEIGHT , 800), true);
		tv = (TextView) view_pop.findViewById(R.id.tv);
		btn_delete = (Button) view_pop.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the entry from preferences first, then from the in-memory list, and then
				// re-evaluates the empty state.
				String id = list.get(selected).get("id").toString();
				collect(id, false);
				list.remove(selected);
				adapter.notifyDataSetChanged();
				if (list.size() == 0) {
					rl.setVisibility(View.VISIBLE);
				} else {
					rl.setVisibility(View.GONE);
				}
				pop.dismiss();
			}
		});
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		lv = (ListView) view.findViewById(R.id.lv);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String cardId = list.get(position).get("id").toString();
				Intent intent = new Intent(mContext, CardActivity.class);
				intent.putExtra("id", cardId);
				startActivity(intent);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				tv.setText(list.get(position).get("english").toString());
				pop.showAtLocation(view, Gravity.CENTER, 0, 0);
				selected = position;
				// Returning true consumes the long press so the normal item click does not also
				// fire.
				return true;
			}
		});
	}

	/**
	 * Inflates a title text view and stretches it over the title bar, returning it to the caller.
	 */
	protected TextView addTextInTitle(String text) {
		TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(
				R.layout.title_textview, null);
		tv.setText(text);
		RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mRelativeLayoutTitle.addView(tv, tvLp);
		return tv;
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (holder == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_card, null);
				holder.tv_english = (TextView) convertView
						.findViewById(R.id.tv_english);
				holder.tv_chinese = (TextView) convertView
						.findViewById(R.id.tv_chinese);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_english.setText(list.get(position).get("english")
					.toString());
			holder.tv_chinese.setText(list.get(position).get("chinese")
					.toString());
			return convertView;
		}
	}

	private class ViewHolder {
		public TextView tv_english;
		public TextView tv_chinese;
	}

	/**
	 * @Description: 收藏操作
	 * @param id
	 *            :收藏item的id
	 * @param isAdd
	 *            :是收藏true,还是取消收藏false
	 */
	private void collect(String id, boolean isAdd) {
		if (isAdd) {
			// Adding appends the id plus a trailing comma, so the newest id is last, which the
			// reversed walk in onResume relies on.
			collection += id + ",";
		} else {
			// Removal replaces the comma-bounded id with one comma, so removing 7 from ",12,7,"
			// gives ",12,"; the bounding commas stop 1 from matching inside 12.
			collection = collection.replace("," + id + ",", ",");
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(Constant.DATA_COLLECTION, collection);
		// commit writes synchronously, so the stored string is updated before the popup closes.
		editor.commit();
	}
}
