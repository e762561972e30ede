package com.zalralor.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Colour and bitmap helpers.
 */
public class GraphicsHelper {

	/** The colour with its HSV value changed by the amount, kept within 0 to 1. */
	public static int changeLightness(int color, float change) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only the HSV value changes; hue, saturation and alpha are kept. For example, a value of
		// 0.9 plus 0.2 clamps to 1.
		hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + change));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	public static int changeAlpha(int color, int alpha) {
		// Only the low 8 bits of alpha survive the shift. changeAlpha(0x80FF0000, 0x40) gives
		// 0x40FF0000.
		return (color & 0x00FFFFFF) | (alpha << 24);
	}

	public static int getAlpha(int color) {
		return Color.alpha(color);
	}

	/** The colour as "#RRGGBB". */
	public static String removeAlpha(int color) {
		// Masks off the alpha, so 0x80FF8000 gives "#FF8000".
		return String.format("#%06X", color & 0xFFFFFF);
	}

	public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The image with its mirror image below it, a gap of the given pixels apart: the mirror fills
	 * half the image's height and fades out from reflectionPercent opacity. The result is half as
	 * high again as the image.
	 */
	public static Bitmap makeRefelctedImageView(Bitmap image, int gap, float reflectionPercent) {
		int width = image.getWidth();
		int height = image.getHeight();
		// The mirror and the gap together fill exactly half the height. With height 200 and gap 4,
		// the mirror is the bottom 96 rows of the image.
		int reflectionHeight = height / 2 - gap;
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap mirror = Bitmap.createBitmap(image, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		Bitmap result = Bitmap.createBitmap(width, height + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(image, 0, 0, null);
		canvas.drawBitmap(mirror, 0, height + gap, null);
		// The mirror is already drawn, so its bitmap can be freed at once.
		mirror.recycle();

		Paint fade = new Paint();
		// A reflectionPercent of 0.3 gives a start alpha of 178. DST_OUT removes that share of the
		// mirror, leaving 30% opacity at the top and fading to nothing.
		int startAlpha = (int) (255 * (1 - reflectionPercent));
		fade.setShader(new LinearGradient(0, height + gap, 0, result.getHeight(),
				Color.argb(startAlpha, 0, 0, 0), Color.BLACK, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawRect(0, height + gap, width, result.getHeight(), fade);
		return result;
	}
}
