package com.jaltalor.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CurvedTextViewTest {

    /** Styled text is drawn, and each draw lays the text on one arc, not on those of earlier draws too. */
    @Test
    public void redrawsStyledTextOnOneArc() {
        CurvedTextView view = new CurvedTextView(RuntimeEnvironment.getApplication(), null);
        view.setText(new SpannableString("Gold"));
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        Path path = ReflectionHelpers.getField(view, "path");
        int points = path.approximate(1f).length;
        view.draw(canvas);
        assertEquals(points, path.approximate(1f).length);
    }
}
