package com.unity3d.hookplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A text with an outline, so the tip stays readable on any background. borderText is a second
 * TextView that is never added to a window: this view measures, lays out and draws it beneath its
 * own text. Callers set the same text and gravity on both.
 */
public class StrokeTextView extends TextView {

    public TextView borderText;

    private static final float TEXT_SIZE_SP = 16;
    private static final float STROKE_WIDTH = 4;

    public StrokeTextView(Context context) {
        super(context);
        borderText = new TextView(context);

        TextPaint strokePaint = borderText.getPaint();
        strokePaint.setStrokeWidth(STROKE_WIDTH);
        strokePaint.setStyle(Paint.Style.STROKE);
        borderText.setTextColor(Color.BLACK);

        setTextColor(Color.WHITE);
        setTextSize(TEXT_SIZE_SP);
        borderText.setTextSize(TEXT_SIZE_SP);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        borderText.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The outline copy has to wrap its text exactly like this view does.
        borderText.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        borderText.measure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        borderText.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        borderText.draw(canvas);
        super.onDraw(canvas);
    }
}
