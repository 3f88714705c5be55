/*
 * A plain circular progress view for the firmware update (tasksView1 in activity_update_fw): a
 * grey ring, a blue arc over it from the top, clockwise, following the percent, and the percent
 * as text in the centre. UpdateFwActivity sets the percent from its main-thread handler, and each
 * call redraws the view.
 */
package com.evdenex.update.spp.fw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class TasksView extends View {
	private static final int RING_COLOR = 0xFFDDDDDD;
	private static final int ARC_COLOR = 0xFF007FFF;
	private static final int TEXT_COLOR = Color.DKGRAY;
	private static final float RING_WIDTH_DP = 10;
	private static final float TEXT_SIZE_DP = 24;

	private Paint mRingPaint;
	private Paint mArcPaint;
	private Paint mTextPaint;
	private RectF mOval = new RectF();
	private double mPercent = 0;

	public TasksView(Context context) {
		super(context);
		init();
	}

	public TasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(RING_WIDTH_DP * density);
		mRingPaint.setColor(RING_COLOR);
		mArcPaint = new Paint(mRingPaint);
		mArcPaint.setColor(ARC_COLOR);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(TEXT_COLOR);
		mTextPaint.setTextSize(TEXT_SIZE_DP * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets the percent shown (0 to 100; values outside are drawn as 0 or 100) and redraws.
	 */
	public void setProgress(double percent) {
		mPercent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = mRingPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float radius = size / 2 - half;
		if (radius <= 0) {
			return;
		}
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(mOval, 0, 360, false, mRingPaint);
		canvas.drawArc(mOval, -90, (float) (mPercent * 360 / 100), false, mArcPaint);
		String text = (int) mPercent + "%";
		float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(text, cx, textY, mTextPaint);
	}
}
