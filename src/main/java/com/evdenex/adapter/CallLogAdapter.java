/*
 * Binds a list of CallLog entries to ListView rows. The constructor sorts the given list by date,
 * newest first, and keeps that same list as the data source, so add and clear change the caller's
 * list as well. getView inflates a row once and caches its views in a ViewHolder stored as the
 * view's tag. On every call it refills the icon, the name, the call-type label with the number,
 * and the formatted date from the entry at that position.
 */
package com.evdenex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.provider.CallLog.Calls;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.bpphone.R;
import com.evdenex.entity.CallLog;
import com.evdenex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 配置CallLog在ListView中的展示形式
 */
public class CallLogAdapter extends BaseAdapter {
	public static final String TAG = "cn.com.tarena.contacts_manager";
	private List<CallLog> logs;
	private Context context;
	private CallLogDao myDao;
	private DataBase myData;

	/**
	 * 构造器，初始化数据
	 * 
	 * @param context
	 * @param logs
	 */
	public CallLogAdapter(Context context, List<CallLog> logs) {
		// The list passed in must not be null, because it is sorted in place below before setLogs
		// could replace a null.
		this.logs = logs;
		this.context = context;
		myDao = new CallLogDao(context);
		myData = new DataBase(context);

		// 设置通话记录按日期的降序排序。
		Collections.sort(logs, new Comparator<CallLog>() {
			@Override
			public int compare(CallLog lhs, CallLog rhs) {
				// Dates are compared as decimal strings, with rhs against lhs, which gives
				// descending order: "950" sorts before "900".
				return String.valueOf(rhs.getDate()).compareTo(
						String.valueOf(lhs.getDate()));
			}
		});

		setLogs(logs);
	}

	/**
	 * 设置给定的list作为适配器的数据源
	 * 
	 * @param logs
	 */
	public void setLogs(List<CallLog> logs) {
		// A null list is replaced by an empty one, so getCount and getView never see null.
		this.logs = logs == null ? new ArrayList<CallLog>() : logs;
	}

	/**
	 * 返回logs中CallLog对象的数量
	 * 
	 * @return
	 */
	public int getCount() {
		return logs.size();
	}

	/**
	 * 接收一个CallLog数据，并添加到logs这个集合中
	 * 
	 * @param log
	 */
	public void add(CallLog log) {
		// The ListView is not notified here; the caller must call notifyDataSetChanged for the new
		// row to appear.
		logs.add(log);
	}

	/**
	 * 为ListView中每个一个条目对应一个View对象，同时为该View中的各个组件填充数据
	 * 
	 * @param position
	 *            条目在ListView中的位置
	 * @param covertView
	 *            将要重用的View对象
	 * @param parent
	 *            该条目View对象的父类容器对象
	 * @return
	 */
	public View getView(final int position, View covertView, ViewGroup parent) {
		ViewHolder vh;

		// The ListView reuses row views, so every field set below must be set on each call, not
		// only when the row is inflated.
		if (covertView == null) {
			covertView = LayoutInflater.from(context).inflate(
					R.layout.calllogs_item, null);

			vh = new ViewHolder();
			vh.callType = (ImageView) covertView
					.findViewById(R.id.icv_calllog_item_callType);
			vh.name = (TextView) covertView
					.findViewById(R.id.tv_calllog_item_name);
			vh.number = (TextView) covertView
					.findViewById(R.id.tv_calllog_item_number);
			vh.date = (TextView) covertView
					.findViewById(R.id.tv_calllog_item_date);

			covertView.setTag(vh);

		} else {
			vh = (ViewHolder) covertView.getTag();
		}

		//显示时如果是未接电话，颜色设置为红色
		CallLog log = logs.get(position);
		// Type 6 gets the same red text as missed calls. Every other type resets both colours,
		// which a recycled red row needs.
		if (log.getType() == Calls.MISSED_TYPE || log.getType() == 6) {
			vh.name.setTextColor(Color.RED);
			vh.number.setTextColor(Color.RED);
		} else {
			vh.name.setTextColor(Color.BLACK);
			vh.number.setTextColor(0xFF555555);
		}

		int callType = log.getType();
		Log.i(TAG, "CallType ->" + callType);
		// Types above 6 fall back to index 0, so the icon and label arrays are read only at
		// indices 0 to 6. For example, type 9 shows the index-0 icon and label.
		if (callType > 6) {
			callType = 0;
		}

		//根据不同的通话记录类型，显示不同的图标
		vh.callType.setBackgroundResource(CallLog.CALL_TYPE[callType]);

		// 通话记录中显示联系人的姓名。如果通话记录中没有联系人的姓名则直接显示联系人的号码。
		vh.name.setText(Html.fromHtml(log.getName() == null ? log.getNumber()
				: log.getName()));
		// Chinese locales get the Chinese call-type label; every other language gets the English one.
		String language = Locale.getDefault().getLanguage();
		if(language.equals("zh")){
			vh.number.setText(CallLog.CALL_TYPES[callType] + " "
					+ log.getNumber());
		}else{
			vh.number.setText(CallLog.CALL_TYPES_EN[callType] + " "
					+ log.getNumber());
		}
		vh.date.setText(CommonUtils.getConversationDateString(log.getDate(),
				context));

		
		return covertView;
	}

	/**
	 * 返回指定位置的一个数据对象
	 * 
	 * @param position
	 *            指定数据在数据源中的位置
	 * @return
	 */
	public Object getItem(int position) {
		return logs.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	public void clear() {
		logs.clear();
	}

	/**
	 * 定义View类的内部类，对各个组件进行引用
	 */
	private class ViewHolder {
		ImageView callType; // 通话类型图标
		TextView name; // 联系人的姓名
		TextView number; // 通话类型和号码
		TextView date; // 最近一次通话时间
	}
}
