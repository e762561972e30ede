/*
 * Static helpers that apply ThemeManager's drawables and colours to action bars, windows, dialogs,
 * text and buttons. backgroundImage fetches a bitmap through ImageAccess on a new thread and posts
 * it back to the view. The other methods set properties directly on the calling thread.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v4.app.ActionBar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;

/**
 * Builds the themed parts shared by the screens.
 */
public class ViewBuilder {
	public static final String TAG = ViewBuilder.class.getName();

	/** Dithering, for the RGBA_8888 windows the screens use. */
	public static void setWindowFlags(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	public static void actionBar(ActionBar actionBar, View titleView, String title, boolean isTransparent) {
		// Screens without an action bar pass null and get nothing.
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle(title);
		actionBar.setBackgroundDrawable(ThemeManager.getActionBarBackground(isTransparent));
		// When a TextView shows the title, it is coloured directly. Otherwise the colour is
		// carried by a span on the title text.
		if (titleView instanceof TextView) {
			((TextView) titleView).setTextColor(ThemeManager.getNavigationTextColor());
		} else if (title != null) {
			// No title view of its own: the colour goes with the text.
			SpannableString text = new SpannableString(title);
			// Uses the colour list's default colour, spanning the whole title.
			text.setSpan(new ForegroundColorSpan(ThemeManager.getNavigationTextColor().getDefaultColor()), 0,
					text.length(), 0);
			actionBar.setTitle(text);
		}
	}

	/** Loads the image off the main thread and shows it in the view. */
	public static void backgroundImage(final String url, final ImageView view) {
		// A null view returns before any thread is started.
		if (view == null) {
			return;
		}
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				// The load runs off the main thread, and the view is touched only in the posted
				// Runnable, on its UI thread.
				final Bitmap bitmap = ImageAccess.getInstance().getImage(url, AppContext.get());
				view.post(new Runnable() {
					@Override
					public void run() {
						// A failed load leaves whatever the view already shows.
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}, StringHelper.build(TAG, "->backgroundImage()")).start();
	}

	public static void windowBackground(View view) {
		view.setBackgroundDrawable(ThemeManager.getWindowBackground());
	}

	public static void dialogDimBehind(Dialog dialog) {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Dims what lies behind the dialog to 60 percent.
		params.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(params);
		// Without FLAG_DIM_BEHIND the dimAmount set above has no effect.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public static void titleText(TextView view, String text) {
		view.setText(text);
		// Bold is drawn by the paint, so it applies to any typeface without a bold variant.
		view.getPaint().setFakeBoldText(true);
	}

	public static void infoText(TextView view, String text, boolean isHtml) {
		// Text is parsed as HTML only when isHtml is set and the text is not null. A null text is
		// set unchanged.
		view.setText(isHtml && text != null ? Html.fromHtml(text) : text);
	}

	public static void button(Button button, String title, final Runnable onClick) {
		button.setText(title);
		button.setBackgroundDrawable(ThemeManager.Button.background());
		button.setTextColor(ThemeManager.Button.textColor());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Runnable is run on the UI thread each time the button is clicked.
				onClick.run();
			}
		});
	}
}
