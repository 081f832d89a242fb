/*
 * Runs a lookup as an AsyncTask: doInBackground fetches and parses the status page on a worker
 * thread and stores the uri and error code in fields, which onPostExecute reads on the main thread
 * to call the resolve listener. The superclass is given no listener; results go to the
 * ResolveListener, and parse is static with no network work.
 */
package com.normerio.AlanWalkerBestSOng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's
 * scheme, host and port, whose body is one line "current listeners, status, peak, max, unique,
 * bitrate, song title".
 */
public class MetadataLoader extends TrackInfoTask<String> {

    /**
     * Receives the end of a lookup: on failure onError(request uri, code) first, then always one
     * onResolved, with {@link TrackMetadata#empty()} on failure. Codes -1 (no valid status line)
     * and -3 (no status page) mean the uri never gives info; -2 is a network error worth retrying.
     */
    public interface ResolveListener {
        void onResolved(TrackMetadata info);

        void onError(String uri, int errCode);
    }

    private final ResolveListener resolveListener;
    private String uri;
    private int errCode;

    public MetadataLoader(ResolveListener listener) {
        super(null);
        resolveListener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Kept in a field because onPostExecute passes it to onError.
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URI stream = new URI(uri);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers send the status page only to browsers; other clients get audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 is taken as no status page, code -3, rather than a network
            // error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errCode = -3;
                return TrackMetadata.empty();
            }
            // The page is short; a server sending audio instead is cut off here.
            char[] buffer = new char[4096];
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // The length check comes before each read, so up to 4095 + 4096 = 8191 chars can be
            // kept.
            for (int n; text.length() < buffer.length && (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            reader.close();
            TrackMetadata info = parse(text.toString());
            // 0 marks success, so onPostExecute skips onError.
            errCode = info == null ? -1 : 0;
            return info == null ? TrackMetadata.empty() : info;
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            // A uri that cannot be parsed or turned into a URL never gives info, so it gets -3
            // like a missing page.
            errCode = -3;
        } catch (IOException e) {
            // Timeouts (10 s to connect, 10 s per read) and other I/O failures end here as a
            // retryable -2.
            errCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (errCode != 0) {
            resolveListener.onError(uri, errCode);
        }
        resolveListener.onResolved(result);
        super.onPostExecute(result);
    }

    /**
     * Parses a 7.html page: the text inside body (or the whole page) split into seven fields, the
     * song title keeping its commas. Returns null when that is not six numbers and a title.
     */
    static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Example: "<html><body>5,1,9,100,7,128,A - B</body></html>" yields the text between the
        // tags; with no "<body>" the start is 0, and with no "</body>" after it the end is the
        // page length.
        String line = page.substring(start < 0 ? 0 : start + 6, end < start + 6 ? page.length() : end);
        // The limit of 7 keeps later commas in the title: "...,128,Song, Live" gives the title
        // "Song, Live".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata info = new TrackMetadata();
        try {
            // Each numeric field is trimmed so " 5 " parses; any non-number rejects the whole
            // page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
