/*
 * Callback for taps on a floating layer, given a context and view id.
 */
package com.evdenex.bpphone;

import android.content.Context;

/**
 * 浮层点击事件
 */
public interface IFloatLayerClickListener {
	void onFloatViewClick(Context context, int viewId);
}
