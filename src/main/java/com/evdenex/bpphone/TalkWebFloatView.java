/*
 * A FrameLayout overlay with a red background. It holds an image button, a JavaScript-enabled
 * WebView that loads a fixed page, a second WebView and an image, and it consumes all touches.
 * onLayout places each visible child by its view id, using getLeftPoint, getTopPoint,
 * getRightPoint and getBottomPoint. initTextViewText rebuilds the child list from the current
 * visibilities. Clicking either child reports its id to the listener and hides the overlay; the
 * close button also swaps every child for webView alone.
 */
package com.evdenex.bpphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

public class TalkWebFloatView extends FrameLayout {

	/**
	 * These ids are assigned to child views and also act as keys for the four position methods;
	 * the ID_TV_ values appear only in getBottomPoint.
	 */
	public static final int ID_BTN_SEND = 0;

	public static final int ID_TV_NAME = 1;

	public static final int ID_TV_BM = 2;

	public static final int ID_TV_FIRM = 3;

	public static final int ID_TV_POST = 6;

	public static final int ID_TV_SHROT = 7;

	public static final int ID_BTN_CLOSE = 8;

	public static final int ID_IMG_WEB = 11;

	public static final int ID_IMG_ADV = 10;

	/**
	 * buttonSend is a WebView. Its id is set to ID_IMG_WEB and later overwritten with ID_BTN_SEND,
	 * so layout places it as ID_BTN_SEND.
	 */
	private WebView buttonSend;
	private ImageButton buttonClose;
	/**
	 * Cleared after the first click on either child, so each setListener call yields at most one
	 * report.
	 */
	private IFloatLayerClickListener callback;
	private WebView webView;
	private ImageView advImage;

	public TalkWebFloatView(Context context) {
		super(context);
		init();
	}

	@SuppressLint("NewApi")
	private void initView(Context context) {
		advImage = new ImageView(context);
		webView=new WebView(context);
		// initView runs from the constructor before any layout, so getWidth and getHeight return 0
		// here; the real placement comes from onLayout.
		LayoutParams params = new LayoutParams(getWidth(), getWidth() / 2);
		advImage.setLayoutParams(params);
		advImage.setScaleType(ImageView.ScaleType.FIT_XY);
		advImage.setId(ID_IMG_ADV);
		advImage.setBackgroundResource(R.drawable.testadv);
		
		buttonSend = new WebView(context);
		buttonClose = new ImageButton(context);

		buttonSend.setId(ID_IMG_WEB);
		buttonSend.setLayoutParams(new LayoutParams(getWidth(), getHeight()));
		buttonSend.getSettings().setJavaScriptEnabled(true);
		buttonSend.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		buttonSend.setBackgroundColor(Color.WHITE);

		WebSettings webSettings = buttonSend.getSettings();
		webSettings.setAllowFileAccess(true);
	     webSettings.setBuiltInZoomControls(true);
		
		buttonSend.loadUrl("http://www.baidu.com");

		// Replaces the ID_IMG_WEB id set above.
		buttonSend.setId(ID_BTN_SEND);
		buttonClose.setId(ID_BTN_CLOSE);
		// Replaces the white background set above.
		buttonSend.setBackgroundColor(Color.BLACK);

		buttonSend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onFloatViewClick(getContext(), ID_BTN_SEND);
					setVisibility(GONE);
					callback = null;
				}
			}
		});
		webView.setBackgroundColor(Color.WHITE);
			buttonClose.setLayoutParams(new LayoutParams(getWidth(), getHeight()));
			buttonClose.setBackgroundDrawable(null);
			buttonClose.setImageResource(R.drawable.testadv);
		buttonClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onFloatViewClick(getContext(), ID_BTN_CLOSE);
					buttonClose.setVisibility(GONE);
					Log.e("124", "12345");
					// Removes every child, including buttonSend and advImage, so only webView
					// stays attached.
					removeAllViews();
					webView.setVisibility(VISIBLE);
					addView(webView);
					Log.e("124", "1234554321");
					// Closing hides the overlay, so it no longer covers the screen or takes touches.
					setVisibility(GONE);
					callback = null;
				}
			}
		});

		setTextSize();
		setTextColor(Color.WHITE);
	}

	public void init() {
		setBackgroundColor(Color.RED);
		initView(getContext());
	}

	private void setTextSize() {

	}

	private void setTextColor(int textColor) {

	}

	/**
	 * Children are drawn in the order they are added, so advImage, added last, is drawn over the
	 * others. Returns this so calls can be chained.
	 */
	public TalkWebFloatView initTextViewText() {
	    removeAllViews();
	    addView(buttonClose);
	    if(buttonSend!=null)
	    {
	    	if(buttonSend.getVisibility()==VISIBLE)
	    	{
	    		addView(buttonSend);
	    	}
	    	else
	    	{
	    		// removeView on a view that is not attached does nothing; removeAllViews has
	    		// already detached everything anyway.
	    		removeView(buttonSend);
	    	}
	    }
	    if(webView!=null)
	    {
	    	if(webView.getVisibility()==VISIBLE)
	    	{
	    		addView(webView);
	    	}
	    	else
	    	{
	    		removeView(webView);
	    	}
	    }
	    advImage.setVisibility(VISIBLE);
	    addView(advImage);
		return this;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch the children do not handle, so those touches never
		// reach views behind the overlay.
		return true;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Children are measured UNSPECIFIED with the parent size as a hint, so each reports its
		// preferred size.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.UNSPECIFIED);
		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			final View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}

	/**
	 * For a width of 480 and a measured buttonSend width of 200, the left edge is 240 - 100 = 140,
	 * which centres the button. The close button sits 5 px in from the right edge. Ids not listed
	 * here, such as ID_IMG_ADV or a view with no id, get 0 from all four position methods.
	 */
	private int getLeftPoint(int imageId) {
		int x = 0;

		switch (imageId) {
		case ID_BTN_SEND:
			x = getWidth() / 2 - buttonSend.getMeasuredWidth() / 2;
			break;

		case ID_BTN_CLOSE:
			x = getWidth() - buttonClose.getMeasuredWidth() - 5;
			break;
		case ID_IMG_WEB:
			x = getWidth() - buttonClose.getMeasuredWidth() - 5;
			break;

		default:
			break;
		}

		return x;
	}

	private int getTopPoint(int imageId) {
		int y = 0;
		// bH is 0 when buttonSend is GONE.
		int bH = buttonSend != null && buttonSend.getVisibility() != GONE ? buttonSend
				.getMeasuredHeight() : 0;
		switch (imageId) {
		case ID_BTN_SEND:
			// The top edge is bH above a bottom edge that sits 10 px from the parent's bottom,
			// which matches getBottomPoint.
			y = getHeight() - 10 - bH;
			break;

		case ID_BTN_CLOSE:
			y = 0;
			break;
		case ID_IMG_WEB:
			y = 0;
			break;
		default:
			break;
		}

		return y;
	}

	private int getRightPoint(int imageId) {
		int right = 0;

		switch (imageId) {
		case ID_BTN_SEND:
			right = getWidth() / 2 + buttonSend.getMeasuredWidth() / 2;
			break;

		case ID_BTN_CLOSE:
			right = getWidth() - 5;
			break;
		case ID_IMG_WEB:
			right = 0;
			break;
		default:
			break;
		}

		return right;
	}

	private int getBottomPoint(int imageId) {
		int bottom = 0;
		// These heights stay 0, so every ID_TV_ id gets a bottom of 10.
		int nameH = 0;
		int bmH = 0;
		int firmH = 0;
		int postH = 0;
		int shortH = 0;
		int bmbH = buttonClose != null && buttonClose.getVisibility() != GONE ? buttonClose
				.getMeasuredHeight() : 0;

		switch (imageId) {
		case ID_BTN_SEND:
			bottom = getHeight() - 10;
			break;

		case ID_TV_NAME:
			bottom = nameH + 10;
			break;

		case ID_TV_BM:
			bottom = bmH + 10;
			break;

		case ID_TV_FIRM:
			bottom = firmH + 10;
			break;

		case ID_TV_POST:
			bottom = postH + 10;
			break;

		case ID_TV_SHROT:
			bottom = shortH + 10;
			break;

		case ID_BTN_CLOSE:
			// With a 60 px close button, the child spans y 0 to 65.
			bottom = bmbH + 5;
			break;
		case ID_IMG_WEB:
			bottom = bmbH + 5;
			break;
		default:
			break;
		}

		return bottom;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Raw pixel sizes are passed as measure specs; for normal sizes their mode bits are
			// zero, which reads as UNSPECIFIED with that size.
			child.measure(right - left, bottom - top);
			final int imageId = child.getId();
			child.layout(getLeftPoint(imageId), getTopPoint(imageId),
					getRightPoint(imageId), getBottomPoint(imageId));
		}
	}

	/**
	 * Rebuilds all children if buttonSend is missing, then prints and swallows any exception. The
	 * new visibility is applied by the next layout and the next initTextViewText.
	 */
	public void isShowSmsButton(boolean isShow) {
		try {
			if (buttonSend == null) {
				init();
			}
			if (isShow) {
				buttonSend.setVisibility(View.VISIBLE);

			} else {
				buttonSend.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(IFloatLayerClickListener callback) {
		// Arms one new click report, since each click handler clears callback after use.
		this.callback = callback;

	}

}
