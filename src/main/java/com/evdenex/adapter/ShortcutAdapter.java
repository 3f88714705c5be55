/*
 * Feeds a list of ShortcutKey entries to a ListView, filling the title, name and number text views
 * of each row. Rows are inflated once and their views cached in a ViewHolder kept as the view's
 * tag. The list is held by reference, so clear empties the caller's list too.
 */
package com.evdenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdenex.bpphone.R;
import com.evdenex.entity.ShortcutKey;

import java.util.List;

public class ShortcutAdapter extends BaseAdapter {
	private List<ShortcutKey> mList;
	private Context mContext;

	// Constructor
	public ShortcutAdapter(Context context,
			List<ShortcutKey> mList) {
		this.mList = mList;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * The ListView is not notified here; callers must call notifyDataSetChanged afterwards.
	 */
	public void clear(){
		mList.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.lv_shortcut_item, null);
			vh = new ViewHolder();

			vh.shortcutTitle = (LinearLayout) convertView
					.findViewById(R.id.shortcutTitle);
			vh.mTitle = (TextView) convertView
					.findViewById(R.id.shortcut_title);
			vh.mName = (TextView) convertView.findViewById(R.id.shortcut_name);
			vh.mNumber = (TextView) convertView
					.findViewById(R.id.shortcut_number);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		ShortcutKey shortKey = mList.get(position); 
		String Title = shortKey.getTitle();
		String Name = shortKey.getName();
		String Number = shortKey.getNumber();

		vh.mTitle.setText(Title);
		vh.mName.setText(Name);
		vh.mNumber.setText(Number);
		
		// 只有第一个条目显示标题栏
		if (position == 0) {
			// The title bar shows only above the first row. Other rows hide it explicitly, because
			// a recycled view may come from row 0.
			vh.shortcutTitle.setVisibility(View.VISIBLE);
		} else {
			vh.shortcutTitle.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private class ViewHolder {
		public LinearLayout shortcutTitle;
		public TextView mTitle;
		public TextView mName;
		public TextView mNumber;
	}

}
