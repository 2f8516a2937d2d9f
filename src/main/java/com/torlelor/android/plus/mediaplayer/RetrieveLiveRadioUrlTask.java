/*
 * Resolves a playlist URL on a background thread to the first stream URL it lists, then makes
 * MediaPlayerService play that stream. doInBackground downloads the playlist and scans it for a
 * line containing File1=. onPostExecute runs on the main thread: it either sets the resolved URL
 * and calls play, or, when the result equals the input URL, calls playMediaUrl. The service is
 * held through a weak reference so that a pending task does not keep it alive.
 */
package com.torlelor.android.plus.mediaplayer;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Scanner;

class RetrieveLiveRadioUrlTask extends AsyncTask<String, Void, String> {
    private final WeakReference<MediaPlayerService> mMediaPlayerService;
    /**
     * Stored so onPostExecute can tell a resolved URL from the fallback to the input URL.
     */
    private String mPlaylistUrl;
    private static final String URL_PREFIX = "File1=";
    private static final String PLS_CHARSET = "UTF-8";

    RetrieveLiveRadioUrlTask (MediaPlayerService mediaPlayerService) {
        mMediaPlayerService = new WeakReference<>(mediaPlayerService);
    }

    @Override
    protected String doInBackground(String... urls) {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        mPlaylistUrl = urls[0];

        try {
            inputStream = (InputStream) new URL(urls[0]).getContent();
            // The buffer size is 8192 bytes, and both streams are closed in the finally block
            // whether or not reading fails.
            bufferedInputStream = new BufferedInputStream(inputStream, 8192);

            return getFirstUrlFromStream(bufferedInputStream, urls[0]);
        } catch (IOException e) {
            // On an IO failure the input URL itself is returned, and onPostExecute then plays it
            // through playMediaUrl.
            return urls[0];
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (mMediaPlayerService != null && result != null) {
            // The service may have been collected since the task started; in that case the result
            // is dropped.
            MediaPlayerService mediaPlayerService = mMediaPlayerService.get();
            if (mediaPlayerService != null) {
                if (result.equals(mPlaylistUrl)) {
                    // The playlist URL itself is played, not resolved again.
                    mediaPlayerService.playMediaUrl();
                    return;
                }
                mediaPlayerService.setMediaUrl(result);
                mediaPlayerService.play();
            }
        }
    }

    private String getFirstUrlFromStream(InputStream stream, String defaultUrl) {
        Scanner scanner = new Scanner(stream, PLS_CHARSET);

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // A line that is exactly File1= fails the length test and is skipped. File1=abc yields
            // abc.
            if (line.contains(URL_PREFIX) && line.length() > URL_PREFIX.length()) {
                scanner.close();
                return line.substring(URL_PREFIX.length());
            }
        }

        scanner.close();
        // With no matching line the input URL is returned, and onPostExecute treats this the same
        // as a failure.
        return defaultUrl;
    }
}
