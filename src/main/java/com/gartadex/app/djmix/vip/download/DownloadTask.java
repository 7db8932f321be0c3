package com.gartadex.app.djmix.vip.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.gartadex.app.djmix.vip.models.Track;
import com.crashlytics.android.Crashlytics;

import f.a0;
import f.b0;
import f.v;
import f.y;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

/**
 * Fetches track.linkPlay into track.getLocalPath(). Returns true only when the written byte count
 * equals totalBytes.
 */
public class DownloadTask extends AsyncTask<Track, Long, Boolean> {

    private DownloadListener listener;
    private Track track;

    DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Track... params) {
        boolean result = false;
        try {
            // Kept in a field so the UI-thread callbacks can pass the same track to the listener.
            track = params[0];

            v.b_2 builder = new v.b_2();
            builder.a(60L, TimeUnit.SECONDS);
            builder.b(60L, TimeUnit.SECONDS);
            builder.c(60L, TimeUnit.SECONDS);
            v client = builder.a();

            String linkPlay = track.linkPlay;
            // An empty link skips the fetch entirely, and the result stays false.
            if (!TextUtils.isEmpty(linkPlay)) {
                y.a_2 requestBuilder = new y.a_2();
                requestBuilder.b(linkPlay);
                requestBuilder.b();

                y request = requestBuilder.a();
                a0 response = client.a(request).e();
                // Only 200 and 201 are treated as success. Any other status returns false without
                // creating the file.
                if (response.n() == HttpURLConnection.HTTP_OK || response.n() == HttpURLConnection.HTTP_CREATED) {
                    b0 body = response.a();
                    if (body != null) {
                        InputStream inputStream = null;
                        try {
                            inputStream = body.a();
                            byte[] buffer = new byte[4096];
                            long totalBytes = body.m();

                            File file = new File(track.getLocalPath());
                            OutputStream outputStream = new FileOutputStream(file);

                            // Shows zero before the first chunk is written.
                            publishProgress(new Long[]{0L, totalBytes});

                            long byteDownloaded = 0;
                            int count = 0;
                            long progress = 0;
                            while ((count = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, count);
                                byteDownloaded += count;

                                // Integer percentage. For example, with totalBytes 1000000, any
                                // byteDownloaded from 100000 to 109999 gives 10. A totalBytes of 0
                                // throws ArithmeticException, which the catch turns into false.
                                progress = byteDownloaded * 100 / totalBytes;
                                // Updates only when the percentage is a multiple of 10, which
                                // limits how often the notification is rebuilt. Several chunks in
                                // the same band can each publish.
                                if (progress % 10 == 0) {
                                    publishProgress(new Long[]{byteDownloaded, totalBytes});
                                }

                                // After cancel, AsyncTask calls onCancelled instead of
                                // onPostExecute, so the listener gets no completion callback.
                                if (isCancelled()) {
                                    return false;
                                }
                            }
                            outputStream.flush();
                            outputStream.close();

                            // A total that does not match the bytes received, for example -1,
                            // gives false even when the stream ended normally.
                            result = byteDownloaded == totalBytes;
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            result = false;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        listener.onDownloadProgress(track, values);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, which is why the listener can post notifications and toasts
        // directly.
        listener.onDownloadComplete(track, result);
        super.onPostExecute(result);
    }
}
