/*
 * Collects finished sessions in a process-wide singleton and uploads them in batches on one
 * low-priority scheduled thread. Everything depends on config: when kSessionLogFlag is "1", the
 * constructor starts a run every kSessionLogFrequency seconds. stopSession stamps the end time,
 * appends the session to the shared synchronized list, and queues an extra run once the list grows
 * past kSessionLogMaxRecords. run copies the list, posts it as compressed JSON with one retry,
 * then removes the copied prefix. shutdown queues a final upload, stops the executor and later
 * ends the process.
 */
package com.zalralor.session;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MultipartPostRequest;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.json.JSONArray;

public class SessionTracker implements ThreadFactory, Runnable {

    public static final String TAG = SessionTracker.class.getName();

    /**
     * Built eagerly when the class initializes, so the constructor's config lookup through
     * AppContext needs a usable context at that point.
     */
    private static final SessionTracker INSTANCE = new SessionTracker();

    private ScheduledExecutorService executor;
    private volatile List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());
    /**
     * When this is false, no executor is created, and stopSession and shutdown do nothing.
     */
    private boolean isOn;
    private int maxSessions;
    /**
     * Set only by shutdown. Once it is set, stopSession drops new sessions so nothing is queued
     * after the final upload.
     */
    private boolean isShuttingDown;

    private SessionTracker() {
        final ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());

        isOn = "1".equals(confMan.getValue("kSessionLogFlag"));

        if (isOn) {
            final String frequency = confMan.getValue("kSessionLogFrequency");

            // For example, with a value of 20, the 21st stopped session that is still waiting
            // triggers an immediate upload instead of waiting for the next scheduled run.
            maxSessions = Integer.valueOf(confMan.getValue("kSessionLogMaxRecords"));
            executor = Executors.newSingleThreadScheduledExecutor(this);
            // The first run starts at once, then repeats every frequency seconds. Scheduled and
            // submitted runs share this single thread, so they never overlap.
            executor.scheduleAtFixedRate(this, 0, Integer.valueOf(frequency), TimeUnit.SECONDS);
        }
    }

    public static final SessionTracker get() {
        return INSTANCE;
    }

    /**
     * Only stamps the start time; the session is not stored. A session that is never passed to
     * stopSession is never uploaded.
     */
    public Session newSession(final String key, final Class<?> concreteClassInstance) {
        final Session session = new Session();

        session.setKey(key);
        session.setClassName(concreteClassInstance.getSimpleName());
        final Date date = new Date();
        session.setStartTime(date.getTime());

        final DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);

        Logger.logi(TAG,
                StringHelper.build(
                        "Session tracking beginning [",
                        concreteClassInstance.getSimpleName(),
                        "] ",
                        df.format(date),
                        "; key:",
                        key));

        return session;
    }

    public void stopSession(final Session session) {
        if (isOn && !isShuttingDown) {
            final Date date = new Date();

            session.setEndTime(date.getTime());
            // The list is synchronized: it is appended here from the caller's thread while run()
            // copies and trims it on the executor thread.
            sessions.add(session);

            // Worked example: a duration of 125,500 ms gives 2 minutes with a remainder of 5,500
            // ms, which logs as 5 seconds because integer division truncates.
            final long duration = date.getTime() - session.getStartTime();
            final long minutes = duration / DateUtils.MINUTE_IN_MILLIS;
            final long msRemainder = duration % DateUtils.MINUTE_IN_MILLIS;

            Logger.logi(TAG,
                    StringHelper.build(
                            "Session tracking ending [",
                            session.getClassName(),
                            "] duration:",
                            String.valueOf(minutes),
                            " minutes,",
                            String.valueOf(msRemainder / DateUtils.SECOND_IN_MILLIS),
                            " seconds",
                            "; key:",
                            session.getKey()));

            // Every stop that leaves the list above the limit submits another run. Runs that are
            // already queued find fewer or no sessions left.
            if (sessions.size() > maxSessions) {
                submit();
            }
        }
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = com.zalralor.factory.ThreadFactory.newThread(
                runnable,
                StringHelper.build("SessionTracker Executor"));
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!sessions.isEmpty()) {
                // Tries twice in total; the batch is removed whether or not either attempt returns
                // 200, so failed sessions are dropped rather than resent. Sessions stopped meanwhile
                // stay for the next run.
                final List<Session> batch = new ArrayList<Session>(sessions);
                int result = call(batch);

                if (result != HttpStatus.SC_OK) {
                    Logger.logw(TAG, "First attempt failed [Sessions Submission]; Retrying...");

                    if (call(batch) != HttpStatus.SC_OK) {
                        Logger.loge(TAG, "Transaction Failed [Sessions Submission] Aborting");
                    }
                }
                // Clearing the first batch.size() entries removes exactly what was copied, because
                // stopSession only appends. Holding the list's lock keeps an add from interleaving
                // with the clear.
                synchronized (sessions) {
                    sessions.subList(0, batch.size()).clear();
                }
            }
        }
    }

    private void submit() {
        // After the executor is shut down, the rejection is logged and not rethrown.
        try {
            executor.submit(this);
        } catch (final RejectedExecutionException e) {
            Logger.loge(TAG, e.toString());
        }
    }

    public void shutdown() {
        // With tracking off or nothing pending, this returns at once: the executor keeps running
        // and the process is not exited here.
        if (isOn && !sessions.isEmpty()) {
            isShuttingDown = true;
            submit();
            executor.shutdown();

            // Runs on its own thread so the bounded wait and shutdown don't block the caller.
            final Runnable watcher = new Runnable() {

                @Override
                public void run() {

                    try {
                        // Wait a while for existing tasks to terminate
                        executor.awaitTermination(10, TimeUnit.SECONDS);
                    } catch (final InterruptedException e) {
                        Logger.loge(TAG, e.toString());
                    }

                    // Interrupts a run that is still in progress after the wait and discards any
                    // tasks still queued.
                    executor.shutdownNow(); // Cancel outstanding tasks

                    // Wait a bit to make sure tasks are stopped
                    final Handler mainHandler = new Handler(Looper.getMainLooper());

                    // System.exit is posted to the main looper 2 s later, ending the process
                    // whether or not the upload finished.
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    }, 2000);

                }
            };
            final Thread thread = com.zalralor.factory.ThreadFactory.newThread(
                    watcher,
                    StringHelper.build("SessionTracker Shutdown Timer"));

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Returns the HTTP status from upload, and uses the start time only for the duration log. The
     * URL is read from config on each call.
     */
    private int call(final List<Session> batch) {
        final long start = System.currentTimeMillis();
        int result = 0;
        final String url = ConfigurationManager.getConfig(AppContext.get()).getSessionTrackingUrl();
        final MultipartPostRequest mpr = new MultipartPostRequest(url, null, null, "session_log");
        // The batch is serialized to a JSON array, compressed, and posted as the
        // multipart part named "session_log".
        final InputStream inputStream = new ByteArrayInputStream(Utils.compress(toJSON(batch))
                .toByteArray());

        result = mpr.upload(inputStream);

        Logger.logi(TAG,
                StringHelper.build(
                        "Transaction Duration (Sessions Submission): ",
                        String.valueOf(System.currentTimeMillis() - start),
                        "ms -> ",
                        url));

        return result;

    }

    /**
     * Each element is one Session.toJSON object, in the order of the batch.
     */
    private String toJSON(final List<Session> batch) {
        final JSONArray jsonList = new JSONArray();

        for (final Session session : batch) {
            jsonList.put(session.toJSON());
        }

        return jsonList.toString();
    }
}
