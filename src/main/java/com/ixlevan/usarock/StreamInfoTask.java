package com.ixlevan.usarock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page of a live stream: for "http://host:port/stream/x" it fetches
 * "http://host:port/7.html", whose body holds one line
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * The song title may hold commas, so it is everything after the sixth comma. Run it with the
 * stream URI.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamStatus> {
    /** No status page at that address, or the address itself is unusable. */
    private static final int ERROR_NO_PAGE = -1;
    /** A network error; asking again later may work. */
    private static final int ERROR_NETWORK = -2;
    /** The page is there but is not a status line. */
    private static final int ERROR_BAD_PAGE = -3;

    private final TrackInfoTask.Listener listener;
    private final RemoteTrackInfoTask.ResultListener resultListener;
    private String uri;
    private int errorCode;

    StreamInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.resultListener = null;
    }

    StreamInfoTask(RemoteTrackInfoTask.ResultListener resultListener) {
        this.listener = null;
        this.resultListener = resultListener;
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // SHOUTcast answers 7.html only to browser-like user agents.
            connection = HttpHelper.openConnection(statusUrl.toString(), "text/html", "Mozilla/5.0", 15 * 1000, 15 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            StreamStatus info = parse(page.toString());
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns null when the page, with its tags removed, is not seven comma-separated fields whose
     * first six are numbers.
     */
    private static StreamStatus parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (resultListener != null) {
            if (info == null) {
                resultListener.onError(uri, errorCode);
            }
            resultListener.onResult(info);
        } else if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
