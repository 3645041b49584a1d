package com.jaltalor.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Half of a card flip about the vertical axis through (centerX, centerY). A stage switch plays an
 * "out" half on the old stage, swaps the stage, then plays the matching "in" half, so together
 * they turn the container once round:
 * 0 forward in (-90 to 0 degrees), 1 forward out (0 to 90), 2 backward in (90 to 0),
 * 3 backward out (0 to -90).
 */
public class FlipAnimation extends Animation {

	// Start and end angle of each mode, indexed by mode.
	private static final float[][] ANGLES = {
			{-90, 0}, // 0 forward in
			{0, 90}, // 1 forward out
			{90, 0}, // 2 backward in
			{0, -90}, // 3 backward out
	};

	// Each half takes this long, so a whole switch lasts twice as long.
	private static final long HALF_DURATION = 250;

	private final float centerX;
	private final float centerY;
	private final float fromDegrees;
	private final float toDegrees;
	private final Camera camera = new Camera();

	public FlipAnimation(float centerX, float centerY, int mode) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.fromDegrees = ANGLES[mode][0];
		this.toDegrees = ANGLES[mode][1];
		setDuration(HALF_DURATION);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Rotate about the pivot instead of the view's top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
