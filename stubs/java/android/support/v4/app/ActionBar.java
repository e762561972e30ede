package android.support.v4.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for ActionBarSherlock 3's support ActionBar, wrapping the platform action bar.
 */
public class ActionBar {
	private final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	public void hide() {
		mBar.hide();
	}

	public void setTitle(CharSequence title) {
		mBar.setTitle(title);
	}

	public void setBackgroundDrawable(Drawable drawable) {
		mBar.setBackgroundDrawable(drawable);
	}
}
