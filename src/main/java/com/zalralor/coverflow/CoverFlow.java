package com.zalralor.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A gallery whose side images turn away and recede, the centred one facing the viewer.
 */
public class CoverFlow extends Gallery {
	/** The longest side, in dp, of an image shown in the cover flow. */
	public static final int DEFAULT_SIZE = 200;

	private static final int MAX_ROTATION = 60;
	private static final int MAX_ZOOM = -120;

	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
		// Negative spacing makes neighbouring images overlap.
		setSpacing(-20);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		// The distance between the child's centre and the gallery's centre, in child widths,
		// clamped to -1..1. A child not yet measured counts as centred.
		float offset = child.getWidth() == 0 ? 0 : Math.max(-1f, Math.min(1f, (float) (center - childCenter) / child.getWidth()));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		// Positive z recedes, so an edge child moves 120 units back and turns 60 degrees.
		camera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
		camera.rotateY(MAX_ROTATION * offset);
		camera.getMatrix(matrix);
		camera.restore();
		// Translating before and after the turn makes the child turn about its own centre, not its
		// top-left corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
