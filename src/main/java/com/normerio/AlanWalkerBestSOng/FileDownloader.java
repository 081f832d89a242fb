/*
 * Runs each start request as a job on a single worker thread, so downloads happen in arrival
 * order, while the main thread counts unfinished jobs and stops the service when the count reaches
 * zero. Cancels are recorded per uri with a time, and the worker compares each request's TIMESTAMP
 * against it before starting, after every chunk and once the stream ends. Every outcome is a local
 * broadcast copying all of the request's extras, so receivers can match it to their request.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. A CANCEL action stops the uri's running or queued requests made before it.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.normerio.AlanWalkerBestSOng.extra.";
    private static final String BROADCAST = "com.normerio.AlanWalkerBestSOng.FileDownloader.broadcast.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The time of the last cancel of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Created on the main thread, so the posted decrement runs on the same thread as
     * onStartCommand and queued is only touched there.
     */
    private final Handler handler = new Handler();
    private int queued;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent or one without FROM_URI queues nothing and only lets an idle service stop.
        String fromUri = intent == null ? null : intent.getStringExtra(EXTRA + "FROM_URI");
        if (fromUri == null) {
            stopIfIdle();
        } else if ("com.normerio.AlanWalkerBestSOng.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses its arrival time; a later cancel for the same uri
            // replaces the earlier time.
            cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            stopIfIdle();
        } else {
            // Counted before the job runs, so a cancel handled meanwhile does not stop the service
            // while work is pending.
            queued++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            queued--;
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops jobs not yet started, so those requests get no broadcast at all.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (queued == 0) {
            stopSelf();
        }
    }

    /**
     * Whether a cancel for the request's uri came at or after the request.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a request stamped 1000 is cancelled by a cancel at 1500 but not by one at 900;
        // a request without TIMESTAMP reads 0 and is cancelled by any cancel ever recorded for its
        // uri.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /**
     * Runs one request on the worker thread. The body goes to a ".part" file that is renamed to
     * TO_PATH once complete, so TO_PATH exists only for a whole download.
     */
    private void download(Intent request) {
        if (isCancelled(request)) {
            send(request, "CANCELLED");
            return;
        }
        send(request, "DOWNLOADING");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, 206 included, becomes an ERROR broadcast carrying the
            // code and message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header becomes "",
            // which is refused only if the list holds "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1 in
            // PROGRESS broadcasts.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a cancel stops the copy within one 8192-byte
                    // chunk; the part file is removed below.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two PROGRESS broadcasts a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        send(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrives after the last chunk still turns the finished download into
            // CANCELLED.
            if (isCancelled(request)) {
                part.delete();
                send(request, "CANCELLED");
            } else if (!part.renameTo(target)) {
                // A failed rename goes through the IOException path, so the part file is deleted
                // and ERROR sent.
                throw new IOException("Cannot write " + target);
            } else {
                send(request, "DOWNLOADED");
            }
        } catch (IOException e) {
            part.delete();
            // The message holds the HTTP code, the refused type or the exception's own text; a
            // timeout after 15 s connecting or 30 s between reads ends here too.
            send(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Broadcasts the outcome with the request's extras, among them AUTOPLAY and AUTOPLAY_INTENT.
     */
    private void send(Intent request, String outcome) {
        // The action is the BROADCAST prefix plus the outcome, such as broadcast.DOWNLOADED, with
        // the default category added.
        Intent intent = new Intent(BROADCAST + outcome).putExtras(request.getExtras());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
