/*
 * Shows a modal popup built from a DataRow. init fills a layout with a themed frame, an image
 * loaded on a worker thread, title and detail text, and close and action buttons. Both buttons end
 * in logViewingAndClose, which marks the row viewed off the UI thread and then posts close. close
 * records a dismissal, dismisses the dialog and, two seconds later, runs recycle to free the
 * bitmaps and drop the references. The fields handler, bitmap and modal are shared between the UI
 * thread and worker threads, and the buttons exist only after init has succeeded.
 */
package com.zalralor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

public class ActionModalDialog extends Dialog {

	public static final String TAG = ActionModalDialog.class.getName();

	private ImageView image;
	private Button closeButton;
	private Button actionButton;
	private LayerDrawable frameDrawable;

	private LockedContentManager contentMan = LockedContentManager.getInstance();

	private DataRow modal;
	/**
	 * Written by the loader thread in createFrameAndImage and read by imageReady on the handler's
	 * thread.
	 */
	private Bitmap bitmap;
	/**
	 * Created with the dialog, so every posted runnable runs on the looper of the thread that
	 * constructed it.
	 */
	private Handler handler = new Handler();

	/**
	 * Frees the avatar bitmap and each layer bitmap of the frame, then drops the view and row
	 * references. Any failure, such as a drawable that is not a BitmapDrawable, is logged and the
	 * remaining steps are skipped.
	 */
	private Runnable recycle = new Runnable() {
		@Override
		public void run() {

			try {
				Bitmap bm = ((BitmapDrawable) image.getDrawable()).getBitmap();
				bm.recycle();

				int layerCnt = frameDrawable.getNumberOfLayers();

				for (int i = 0; i < layerCnt; i++) {
					Drawable d = frameDrawable.getDrawable(i);
					bm = ((BitmapDrawable) d).getBitmap();
					bm.recycle();
					bm = null;
				}

				frameDrawable = null;

				closeButton.setBackgroundDrawable(null);
				closeButton = null;

				actionButton.setBackgroundDrawable(null);
				actionButton = null;

				modal = null;

				System.gc();

			} catch (Exception e) {
				Logger.loge(TAG, StringHelper.build("ERROR on ActionModalDialog recycle(): ", e.getMessage()));
			}
		}
	};

	private Runnable imageReady = new Runnable() {
		@Override
		public void run() {
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
		}
	};

	private Runnable close = new Runnable() {
		@Override
		public void run() {
			// recycle is posted two seconds after dismiss and it nulls modal and both buttons, so
			// no runnable that reads them may run after it.
			trackAction("Popup-Dismissed", modal.getValue(R.string.K_ID));
			dismiss();
			handler.postDelayed(recycle, 2000);
		}
	};

	private Runnable executeAction = new Runnable() {
		@Override
		public void run() {
			// Launches the row's action URL with AppSections.HOME and then closes through
			// logViewingAndClose. A tap therefore records Popup-Tapped here and Popup-Dismissed
			// later, when close runs.
			String actionUrl = modal.getValue(R.string.K_ACTION_URL);
			new LaunchActionHelper(AppContext.get(), actionUrl, AppSections.HOME);

			String id = modal.getValue(R.string.K_ID);
			logViewingAndClose(id);
			trackAction("Popup-Tapped", id);
		}
	};

	public ActionModalDialog(Context context, int theme) {
		super(context, theme);
	}

	public ActionModalDialog(Context context) {
		super(context);
	}

	/**
	 * Builds the dialog from the given modal row. Returns false if there is
	 * no row to show.
	 */
	public boolean init(DataRow modal) {
		// setContentView runs even for a null row, so the layout is loaded but left unfilled when
		// false is returned.
		boolean success = false;

		setContentView(R.layout.action_modal);
		ViewBuilder.dialogDimBehind(this);

		if (modal != null) {
			this.modal = modal;
			createFrameAndImage();
			createTextViews();
			createButtons();
			findViewById(R.id.divider).setBackgroundDrawable(ThemeManager.getWhiteHighlightLine());
			setCanceledOnTouchOutside(false);

			WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
			wmlp.y = -20;

			success = true;
		}

		return success;
	}

	private void createFrameAndImage() {
		// Background Frame
		ImageView frame = (ImageView) findViewById(R.id.avatar_frame);
		frameDrawable = ThemeManager.makeActionModalFrame();
		frame.setBackgroundDrawable(frameDrawable);

		image = (ImageView) findViewById(R.id.avatar);

		final String url = modal.getValue(R.string.K_ONE_X);

		// The cache lookup runs on a new worker thread. Its result is handed over through the
		// bitmap field and applied by imageReady, and a null result leaves the avatar as the
		// layout defines it.
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {

				bitmap = ImageAccess.getInstance().getImage(url, AppContext.get());
				handler.post(imageReady);
			}
		}, StringHelper.build(TAG, "createFrameAndImage()")).start();
	}

	private void createTextViews() {

		TextView titleText = (TextView) findViewById(R.id.title_text);
		ViewBuilder.titleText(titleText, modal.getValue(R.string.K_TITLE));
		titleText.setTextColor(ThemeManager.getInfoColor());

		TextView detailText = (TextView) findViewById(R.id.detail_text);
		ViewBuilder.infoText(detailText, modal.getValue(R.string.K_DETAIL_TEXT), true);
		detailText.setTextColor(ThemeManager.getTitleColor());
	}

	private void createButtons() {
		closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setBackgroundDrawable(ThemeManager.Button.closeButton());
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logViewingAndClose(modal.getValue(R.string.K_ID));
			}
		});

		actionButton = (Button) findViewById(R.id.action_button);

		ViewBuilder.button(actionButton, modal.getValue(R.string.K_ACTION_TITLE), new Runnable() {
			@Override
			public void run() {
				// The action runs 100 ms later through the handler rather than inside the click
				// callback.
				handler.postDelayed(executeAction, 100);
			}
		});
	}

	/**
	 * Posts a tracking request for the given modal action in a background
	 * thread.
	 */
	private void trackAction(final String src, final String modalId) {
		// The tracking URL is built by ConfigurationManager from the source label and the row id.
		// The GET response is ignored, and nothing reports a failure back to the dialog.
		Thread trackThread = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {

				ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
				String url = confMan.getTrackUrl(src, modalId);
				HttpClient httpClient = HttpClient.getInstance(AppContext.get());
				httpClient.makeHttpGetRequestGetString(url);
			}
		}, StringHelper.build(TAG, "->", "trackAction()"));

		trackThread.start();
	}

	/** Request background task be done. Dismiss dialog afterwards. */
	private void logViewingAndClose(final String modalId) {
		// markViewed runs on the worker thread, and close is posted back to the handler because it
		// dismisses the dialog and touches its views.
		Thread closeThread = ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				contentMan.markViewed(modalId);
				handler.post(close);
			}
		}, StringHelper.build(TAG, "->logViewing()"));

		closeThread.start();
	}
}
