/*
 * Shows the saved search history as a list and lets the user reopen, star or delete entries.
 * onResume rebuilds list_histroy from the JSON array stored under "data_search" and reads the
 * starred ids from "data_collection", and MyAdapter draws rows straight from that list.
 * Long-pressing a row records its position in selected and opens a popup whose delete button
 * removes that entry and writes the list back. Star taps rewrite collection and save it, and the
 * screen switches between an empty-state panel and the list depending on whether any history
 * remains.
 */
package com.ixberix.dictionary.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.activity.HistroyWordActivity;
import com.ixberix.dictionary.activity.SearchActivity;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslateFragment extends Fragment {
	private View view, view_pop;
    private ListView lv_histroy;
    private MyAdapter adapter;
    /**
     * Each map holds the String keys "id", "english" and "chinese"; the list is both the adapter's
     * data and the source written back to "data_search".
     */
    private ArrayList<HashMap<String, Object>> list_histroy = new ArrayList<HashMap<String, Object>>();
    private Context mContext = DictionaryApplication.getInstance();
	private SharedPreferences sp = mContext.getSharedPreferences("dictionary",Context.MODE_PRIVATE);
    private PopupWindow pop;
    private RelativeLayout rl,rl_search,mRelativeLayoutTitle;
    private Button btn_delete,btn_cancel,btn_search;
	private TextView tv;
    /**
     * Position of the last long-pressed row; it stays -1 until a long press sets it, and the
     * popup's delete button reads it.
     */
    private int selected = -1;
    /**
     * Starred ids are wrapped in commas on both sides, so a lookup for ",5," cannot match inside
     * ",15,".
     */
    private String collection;
      
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_translate, container, false);
		initViews(view,inflater);
		return view;
    }
	
	/**
	 * Runs on every return to the fragment, so history added elsewhere is read again from
	 * preferences; adapter already exists here because onCreateView runs first in the fragment
	 * lifecycle.
	 */
	@Override
	public void onResume() {
		super.onResume();
		list_histroy.clear();
		String search = sp.getString("data_search", "");
		// The default "," keeps an empty collection wrapped in commas, so appending "7," in
		// collect gives ",7,".
		collection = sp.getString("data_collection", ",");
		if (search.length() != 0) {
		    JSONArray jsonArray;
			// A JSONException stops the loop but keeps the entries parsed before the bad one; an
			// empty string skips parsing and leaves the list empty.
			try {
				jsonArray = new JSONArray(search);
				int size = jsonArray.length();
				for(int i=0; i < size; i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String id = jsonObject.getString("id");
					String english = jsonObject.getString("english");
					String chinese = jsonObject.getString("chinese");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("english", english);
					map.put("chinese", chinese);
					list_histroy.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		// An empty list shows the rl panel over bg_translate; otherwise the list is shown over
		// bg_translate2. The delete button makes the same choice after removing a row.
		if(list_histroy.size()==0){
			rl.setVisibility(View.VISIBLE);
			rl_search.setBackgroundResource(R.drawable.bg_translate);
			lv_histroy.setVisibility(View.GONE);
		}else{
			rl.setVisibility(View.GONE);
			rl_search.setBackgroundResource(R.drawable.bg_translate2);
			lv_histroy.setVisibility(View.VISIBLE);
		}
	}
	
	private void initViews(View view, final LayoutInflater inflater) {
		mRelativeLayoutTitle = (RelativeLayout) view.findViewById(R.id.viewTitle);
		addTextInTitle(getString(R.string.translate));
		
		view_pop = inflater.inflate(R.layout.pop_collect, null);
		// The popup is sized from the stored "width" and "height", falling back to 480 by 800; the
		// true flag makes it focusable, so it takes touches until dismissed.
		pop = new PopupWindow(view_pop, sp.getInt("width", 480), sp.getInt("height", 800), true);
		tv = (TextView) view_pop.findViewById(R.id.tv);
		btn_delete = (Button) view_pop.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the row chosen by the last long press and saves the shortened list, then
				// redraws before the popup closes.
				deleteSearch(selected);
				adapter.notifyDataSetChanged();
				pop.dismiss();
				if(list_histroy.size()==0){
					rl.setVisibility(View.VISIBLE);
					rl_search.setBackgroundResource(R.drawable.bg_translate);
					lv_histroy.setVisibility(View.GONE);
				}else{
					rl.setVisibility(View.GONE);
					rl_search.setBackgroundResource(R.drawable.bg_translate2);
					lv_histroy.setVisibility(View.VISIBLE);
				}
			}
		});
		btn_cancel = (Button) view_pop.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		//搜索按钮
        btn_search = (Button) view.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchActivity.class);
                // An empty keyword opens the search screen with no preset text.
                intent.putExtra("keyword", "");
                startActivity(intent);
			}
        });
        
        lv_histroy = (ListView) view.findViewById(R.id.lv_histroy);
		rl_search = (RelativeLayout) view.findViewById(R.id.rl_search);
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		adapter = new MyAdapter();
		lv_histroy.setAdapter(adapter);
		lv_histroy.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long rowId) {
				Intent intent = new Intent(mContext, HistroyWordActivity.class);
				// Passes the row's id and English word, both Strings as stored by onResume.
				intent.putExtra("id", list_histroy.get(position).get("id").toString());
				intent.putExtra("english", list_histroy.get(position).get("english").toString());
				startActivity(intent);
			}
		});
        lv_histroy.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long rowId) {
				// Returning true consumes the long press, so the item click handler does not also
				// open the word.
				pop.showAtLocation(itemView, Gravity.CENTER, 0, 0);
				tv.setText(list_histroy.get(position).get("english").toString());
				selected = position;
				return true;
			}
		});
	}
	
	/**
	 * Adds a title TextView that fills mRelativeLayoutTitle; initViews sets mRelativeLayoutTitle
	 * before calling it.
	 */
	protected TextView addTextInTitle(String title) {
		TextView tv  = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.title_textview, null);
		tv.setText(title);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mRelativeLayoutTitle.addView(tv, lp);
		return tv;
	}
	
	private class ViewHolder {
		public TextView tv_english, tv_chinese;
		public ImageView iv_collect;
	}
	
    private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list_histroy.size();
		}

		@Override
		public Object getItem(int position) {
			return list_histroy.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, so ids shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_histroy, null);
				viewHolder.tv_chinese = (TextView) convertView.findViewById(R.id.tv_chinese);
				viewHolder.tv_english = (TextView) convertView.findViewById(R.id.tv_english);
				viewHolder.iv_collect = (ImageView) convertView.findViewById(R.id.iv_collect);
				convertView.setTag(viewHolder);
			} else {
				// A recycled row reuses the holder attached when it was first inflated.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_chinese.setText(list_histroy.get(position).get("chinese").toString());
			viewHolder.tv_english.setText(list_histroy.get(position).get("english").toString());
			
			final String id = list_histroy.get(position).get("id").toString();
			// Id "0" hides the star, so such rows cannot be starred; INVISIBLE rather than GONE
			// keeps the row layout from shifting.
			if(id.equals("0")){
				viewHolder.iv_collect.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.iv_collect.setVisibility(View.VISIBLE);
				// Starred rows get a filled star whose click removes the id, and the others get an
				// empty star whose click adds it. The listener is set again on every bind because
				// a recycled row may have shown the other state.
				if(collection.contains(","+id+",")){
					viewHolder.iv_collect.setBackgroundResource(R.drawable.title_star_selected);
					viewHolder.iv_collect.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							collect(id,false);
							adapter.notifyDataSetChanged();
						}
					});
				}else{
					viewHolder.iv_collect.setBackgroundResource(R.drawable.title_star);
					viewHolder.iv_collect.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							collect(id,true);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
			return convertView;
		}
	}
    
    // collection is kept as comma-wrapped ids, e.g. ",1,5,"
    private void collect(String id,boolean isAdd){
    	if(isAdd){
			// Appends after the trailing comma: ",1,5," with id "7" becomes ",1,5,7,".
			collection = collection + id + ",";
		}else{
			// Replacing ",5," with "," turns ",1,5,7," into ",1,7,".
			collection = collection.replace(","+id+",", ",");
		}
    	Editor editor = sp.edit();
		editor.putString("data_collection", collection);
		// commit saves synchronously, so the next onResume read of "data_collection" sees the
		// change.
		editor.commit();
    }
    
	/**
	 * Removes the entry from the in-memory list and overwrites "data_search" with the whole
	 * remaining list as serialized by JSONUtil.list2json, so the stored order matches the
	 * displayed order.
	 */
	private void deleteSearch(int position) {
		list_histroy.remove(position);
		Editor editor = sp.edit();
		editor.putString("data_search", JSONUtil.list2json(list_histroy));
		editor.commit();
	}
}
