/*
 * Works through a growing list of transactions on one background thread: the home feed first, then
 * an image transaction appended for each image URL its rows carry. Each transaction's finish
 * callback counts successes and updates a single notification, and finish compares that count with
 * the list's size.
 */
package com.zalralor.batchdownload;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zalralor.app_6506.R;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.HomePhotosModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the app's feeds and their images for offline use, one transaction each, on a
 * background thread, showing its progress in a notification. When every transaction has completed
 * the batch is marked finished; otherwise a later start downloads it again.
 */
public class BatchDownloadManager {
	public static final String TAG = BatchDownloadManager.class.getName();

	/**
	 * Read and appended on the download thread; the loop in start reads size() on each pass, so
	 * transactions added while running are downloaded too.
	 */
	private final List<Transaction> transactions = new ArrayList<Transaction>();
	private Context context;
	private NotificationManager notifications;
	/**
	 * Transactions whose isComplete() was true when they finished; the batch counts as finished
	 * only when this equals the list's size.
	 */
	private int completed;

	public void start(Activity activity) {
		context = activity.getApplicationContext();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Transaction home = newTransaction(ConfigurationManager.getConfig(context).getHomePicturesUrl(), Transaction.TransactionType.DataFeed);
		home.setFeedType(AppSections.HOME);

		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < transactions.size(); i++) {
					execute(transactions.get(i));
				}
				finish();
			}
		}, StringHelper.build(TAG, "->start()")).start();
	}

	private Transaction newTransaction(String url, Transaction.TransactionType type) {
		final Transaction transaction = new Transaction();
		// The id is the transaction's index in the list, given before it is added.
		transaction.setId(transactions.size());
		transaction.setUrl(url);
		transaction.setType(type);
		transaction.setFinishedRunnable(new Runnable() {
			@Override
			public void run() {
				if (transaction.isComplete()) {
					completed++;
				}
				notifyProgress(false);
			}
		});
		transactions.add(transaction);
		return transaction;
	}

	private void execute(Transaction transaction) {
		try {
			if (transaction.getType() == Transaction.TransactionType.DataFeed) {
				// With useCache false and a zero cache time the feed is always fetched from the
				// network, and the kept copy is rewritten.
				Object model = DataAccess.getInstance().getData(transaction.getUrl(), false, transaction.getFeedType(), 0);
				transaction.setDataModel(model);
				if (model instanceof HomePhotosModel) {
					transaction.getResults().addAll(((HomePhotosModel) model).getData());
					if (((HomePhotosModel) model).getModalDataRow() != null) {
						transaction.getResults().add(((HomePhotosModel) model).getModalDataRow());
					}
				}
				// Every row gives up to two image transactions, for K_IMG and K_ONE_X; with 4 rows
				// each having both, the list grows from 1 to 9 and the progress then reads "1 /
				// 9".
				for (DataRow row : transaction.getResults()) {
					addImage(row, row.getValue(R.string.K_IMG));
					addImage(row, row.getValue(R.string.K_ONE_X));
				}
				transaction.setComplete(true);
			} else {
				ImageAccess images = ImageAccess.getInstance();
				if (!images.exists(transaction.getUrl())) {
					images.put(transaction.getUrl(), context, false, null);
				}
				// Complete only when the image is cached after the attempt, whether it was already
				// there or just fetched.
				transaction.setComplete(images.exists(transaction.getUrl()));
			}
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("Transaction failed: ", transaction.getUrl(), " ", e.toString()));
		}
		// Runs after failures as well, so every transaction updates the notification once,
		// complete or not.
		transaction.getFinishedRunnable().run();
	}

	private void addImage(DataRow row, String url) {
		if (!Utils.isEmpty(url)) {
			newTransaction(url, Transaction.TransactionType.Image).setResult(row);
		}
	}

	private void finish() {
		boolean finished = completed == transactions.size();
		new PreferenceManager().setBooleanPreference("batchDownloadFinished", finished);
		notifyProgress(true);
	}

	private void notifyProgress(boolean done) {
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.offline_caching));
		if (done) {
			builder.setContentText(context.getString(completed == transactions.size()
					? R.string.offline_caching_finished : R.string.offline_caching_failed));
		} else {
			builder.setContentText(StringHelper.build(String.valueOf(completed), " / ", String.valueOf(transactions.size())))
					.setProgress(transactions.size(), completed, false);
		}
		// One notification id for the whole batch, so each update replaces the last one.
		notifications.notify(TAG.hashCode(), builder.getNotification());
	}
}
