package com.zalralor.app_6506.home;

/**
 * A way of showing the home pictures in the home's window container.
 */
public interface IHomeStrategy {
	/** Builds the views and starts showing the pictures. */
	void init();

	/** Shows the pictures again after recycle(). */
	void resume();

	/** Frees the pictures' bitmaps while the home is away. */
	void recycle();
}
