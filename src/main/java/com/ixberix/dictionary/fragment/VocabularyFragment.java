/*
 * Shows every vocabulary entry grouped by initial letter in a list that stays expanded, with 26
 * letter buttons that jump to a group. initViews gathers the buttons, opens the database through
 * DBManager and fills aItems with the letters, then loadVocabulary runs one query per letter on a
 * background thread. The adapter and listeners are attached only after that load finishes. mItems
 * and aItems share indexes: group i has the title aItems.get(i) and the rows mItems.get(i).
 * Tapping a row opens ViewPagerActivity with that entry's id, and the search button opens
 * SearchActivity.
 */
package com.ixberix.dictionary.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixberix.dictionary.R;
import com.ixberix.dictionary.activity.SearchActivity;
import com.ixberix.dictionary.activity.ViewPagerActivity;
import com.ixberix.dictionary.application.DictionaryApplication;
import com.ixberix.dictionary.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class VocabularyFragment extends Fragment {
	private View view;
	private RelativeLayout mRelativeLayoutTitle;
	private Button btn_search;
	private ExpandableListView elv;
    /**
     * One list per letter, in aItems order; each map must hold "id", "vocabulary" and
     * "paraphrase".
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> mItems = new ArrayList<ArrayList<HashMap<String, Object>>>();
    private ArrayList<String> aItems = new ArrayList<String>();
    private DBManager dm;
    private MyAdapter adapter;
    /**
     * Letter buttons in A to Z order, each index matching its group index.
     */
    private ArrayList<Button> list_btn = new ArrayList<Button>();
    private Context mContext = DictionaryApplication.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fm_vocabulary, container, false);
		initViews(view);
		return view;
    }
	
	private void initViews(View view) {
		mRelativeLayoutTitle = (RelativeLayout) view.findViewById(R.id.viewTitle);
		addTextInTitle(getString(R.string.vocabulary));
		
		btn_search = (Button) view.findViewById(R.id.btn_search);
		int[] ids = {R.id.btn_1,R.id.btn_2,R.id.btn_3,R.id.btn_4,R.id.btn_5,
				     R.id.btn_6,R.id.btn_7,R.id.btn_8,R.id.btn_9,R.id.btn_10,
				     R.id.btn_11,R.id.btn_12,R.id.btn_13,R.id.btn_14,R.id.btn_15,
				     R.id.btn_16,R.id.btn_17,R.id.btn_18,R.id.btn_19,R.id.btn_20,
				     R.id.btn_21,R.id.btn_22,R.id.btn_23,R.id.btn_24,R.id.btn_25,
				     R.id.btn_26
				    };
		// The count of 26 must match the ids array, aItems and mItems. A view built again replaces
		// the buttons, letters and groups of the one before.
		list_btn.clear();
		aItems.clear();
		mItems.clear();
		for(int i=0; i< 26; i++){
			Button btn = (Button) view.findViewById(ids[i]);
			list_btn.add(btn);
		}
		
		dm = new DBManager();
		// getDB is called here, before loadVocabulary queries the database through dm.
		dm.getDB();
		
		getAlphabet();
		
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchActivity.class);
                startActivity(intent);
			}
        });
		
		elv = (ExpandableListView) view.findViewById(R.id.elv);
		loadVocabulary();
	}
	
	protected TextView addTextInTitle(String title) {
		TextView tv  = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.title_textview, null);
		tv.setText(title);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mRelativeLayoutTitle.addView(tv, lp);
		return tv;
	}
	
	// group titles 'A' to 'Z'
	private void getAlphabet(){
		for (int i = 65; i<=90; i++)
		{
			aItems.add(String.valueOf((char) i));
		}
	}
	
	private void loadVocabulary() {
		// doInBackground runs the 26 queries off the UI thread; onPostExecute runs on the UI
		// thread, where the views can be touched.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				for(int i=0; i< 26; i++){
					// Letter i is queried with aItems.get(i), so mItems keeps the same order; for
					// example, index 2 holds the list for "C".
					ArrayList<HashMap<String, Object>> list = dm.getDicList(aItems.get(i));
					mItems.add(list);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// The adapter is set only after mItems is filled, so getGroupCount sees all 26
				// groups and expandGroup can reach each of them.
				adapter = new MyAdapter();
				elv.setAdapter(adapter);
				
				for(int i=0; i< 26; i++){
					elv.expandGroup(i);
				}
				
				// groups stay expanded
				elv.setOnGroupClickListener(new OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return true;
					}
				});
				
				elv.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						Intent intent = new Intent(mContext, ViewPagerActivity.class);
						// Reads the clicked entry's "id" by group and child position and passes it
						// as a String.
						intent.putExtra("id", mItems.get(groupPosition).get(childPosition).get("id").toString());
						startActivity(intent);
						return false;
					}
				});
				
				for (int i=0; i< 26; i++)
				{
					Button btn = list_btn.get(i);
					// The button's index is stored as its tag so the same listener code serves
					// every button; the fourth button, at index 3, selects the "D" group.
					btn.setTag(Integer.valueOf(i));
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							elv.setSelectedGroup(Integer.parseInt(v.getTag().toString()));
						}
					});
				}
			}
		}.execute((Void) null);
	}
	
	private class MyAdapter extends BaseExpandableListAdapter {
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mItems.get(groupPosition).get(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are positions within their group; with hasStableIds false, the list does
			// not rely on them across data changes.
			return childPosition;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search, null);
				viewHolder.tv_english = (TextView) convertView.findViewById(R.id.tv_english);
				viewHolder.tv_chinese = (TextView) convertView.findViewById(R.id.tv_chinese);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each row shows "vocabulary" on the English line and "paraphrase" on the Chinese
			// line.
			viewHolder.tv_english.setText(mItems.get(groupPosition).get(childPosition).get("vocabulary").toString());
			viewHolder.tv_chinese.setText(mItems.get(groupPosition).get(childPosition).get("paraphrase").toString());
			return convertView;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return mItems.get(groupPosition).size();
		}
		
		@Override
		public Object getGroup(int groupPosition) {			
			return mItems.get(groupPosition);
		}
		
		@Override
		public int getGroupCount() {
			return mItems.size();
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// Group headers reuse ViewHolder and set only tv_english, pointing it at the
				// row_title view.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.section_row_view, null);
				viewHolder.tv_english = (TextView) convertView.findViewById(R.id.row_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The header text comes from aItems at the same index as the group's rows.
			viewHolder.tv_english.setText(aItems.get(groupPosition));
			return convertView;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	/**
	 * Shared by child and group rows; in group rows tv_chinese is never assigned and stays null.
	 */
	private class ViewHolder {
		public TextView tv_english, tv_chinese;
	}
}
