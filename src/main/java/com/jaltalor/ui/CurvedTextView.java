/*
 * Replaces the normal TextView drawing, since super.onDraw is never called, with the text laid
 * along an elliptical arc sized from two dimension resources. The text is drawn with its own
 * paint, whose color and size come from resources rather than from the view's text attributes.
 */
package com.jaltalor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jaltalor.utils.TR;

/**
 * TextView that draws its text along an arc.
 */
public class CurvedTextView extends TextView {

    private Path path;
    private Paint paint;

    public CurvedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs, context);
    }

    public CurvedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(attrs, context);
    }

    private void initPaint(AttributeSet attrs, Context context) {
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(getResources().getColor(TR.color.gg_pb_black));
        paint.setTextSize(getResources().getDimension(TR.dimen.gg_fifteen_sp));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int centerX = getLeft() + halfWidth;
        int centerY = getTop() + halfHeight;

        float swingAr = getResources().getDimension(TR.dimen.gg_three_dp);
        float diameter = getResources().getDimension(TR.dimen.gg_seventy_dp);
        float radius = (swingAr * 4) + diameter;
        // With s and d the two dimensions above, the oval is 2*(4s+d) wide and 4s+2d tall. Its top
        // sits 3s+d above the center and its bottom d+s below it.
        RectF rectF = new RectF((int) (centerX - radius), (int) (centerY - ((swingAr * 3) + diameter)), (int) (centerX + radius), (int) (centerY + (diameter + swingAr)));

        int length = getText().length();
        // Odd lengths round up to even. For a 5-character text the length becomes 6, so the arc
        // starts at -102 degrees, just left of the top, and sweeps 106 degrees clockwise. Longer
        // text starts further left and sweeps further.
        length = length % 2 != 0 ? length + 1 : length;
        path.reset();
        path.addArc(rectF, -90 - (length * 2), 90 + length + 10);
        canvas.drawTextOnPath(getText().toString(), path, 0, 10, paint);
    }
}
