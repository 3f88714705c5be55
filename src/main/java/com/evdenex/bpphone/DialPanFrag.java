/*
 * A keypad view that inflates its twelve buttons into itself and turns each click into a callback
 * carrying the clicked button's tag text. The host sets a KeyBoardListener. Until then, or when it
 * passes null, a do-nothing listener is used, so onClick always has a target.
 */
package com.evdenex.bpphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public final class DialPanFrag extends FrameLayout implements View.OnClickListener {
	private KeyBoardListener mListener;// 按键回调监听器
	private static final KeyBoardListener DEFAULT_LISTENER = new KeyBoardListener() {
		@Override
		public void onKeyDown(CharSequence v) {
		}
	};

	/**
	 * 设置回调监听器
	 * 
	 * @param k
	 *            null时使用默认的
	 */

	public void setKeyBoardListener(KeyBoardListener k) {
		mListener = k == null ? DEFAULT_LISTENER : k;
	}

	private Context mContext;

	public DialPanFrag(Context context) {
		this(context, null);
	}

	public DialPanFrag(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialPanFrag(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}

	/**
	 * Every shorter constructor ends here with a null listener, so a view built from XML starts
	 * with the no-op listener until setKeyBoardListener is called.
	 */
	public DialPanFrag(Context context, AttributeSet attrs, int defStyle,
			KeyBoardListener listener) {
		super(context, attrs, defStyle);

		mContext = context;
		setKeyBoardListener(listener);

		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.dialpanfrag, this, true);

		findViewById(R.id.BtnDial_1).setOnClickListener(this);
		findViewById(R.id.BtnDial_2).setOnClickListener(this);
		findViewById(R.id.BtnDial_3).setOnClickListener(this);
		findViewById(R.id.BtnDial_4).setOnClickListener(this);
		findViewById(R.id.BtnDial_5).setOnClickListener(this);
		findViewById(R.id.BtnDial_6).setOnClickListener(this);
		findViewById(R.id.BtnDial_7).setOnClickListener(this);
		findViewById(R.id.BtnDial_8).setOnClickListener(this);
		findViewById(R.id.BtnDial_9).setOnClickListener(this);
		findViewById(R.id.BtnDial_10).setOnClickListener(this);
		findViewById(R.id.BtnDial_11).setOnClickListener(this);
		findViewById(R.id.BtnDial_12).setOnClickListener(this);

	}

	// 定义回调接口
	public interface KeyBoardListener {

		void onKeyDown(CharSequence v);

	}

	@Override
	public void onClick(View v) {
		// Each of the twelve buttons must carry a tag; the listener receives the tag's text, not
		// the button's label.
		mListener.onKeyDown(v.getTag().toString()); // 调用了回调方法
	}
}
