package com.renmelor.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Puts the game's data files into the asset path before the game starts. The data is a zip package
 * at Constants.downloadUrl(), unpacked into the asset path; a marker file there says that it is
 * complete, so a later start reports RESULT_OK at once. Progress shows in a dialog of the activity.
 */
public class DownloadActivity {
    private static final String TAG = "DownloadActivity";
    /**
     * Written only after every entry is unpacked. A broken download leaves no marker, so the next
     * start downloads again.
     */
    private static final String COMPLETE_MARKER = ".complete";

    private final Activity activity;
    private String assetPath;
    private IDownloadActivity listener;
    private ProgressDialog progressDialog;
    private Thread downloadThread;

    public DownloadActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * init() looks for the marker in assetPath, so this must be called first.
     */
    public void setAssetPath(String assetPath, boolean enabledSdCard) {
        this.assetPath = assetPath;
    }

    /** Called on the GL thread once the surface exists. */
    public void init(Activity activity, IDownloadActivity listener, Context context, GL10 gl) {
        this.listener = listener;
        // A finished earlier download reports RESULT_OK at once: no dialog, no thread.
        if (new File(assetPath, COMPLETE_MARKER).exists()) {
            report(Activity.RESULT_OK);
            return;
        }
        // The dialog is built on the UI thread. The download thread may start before it exists,
        // which showProgress allows for.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = new ProgressDialog(DownloadActivity.this.activity);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
                progressDialog.show();
            }
        });
        downloadThread = new Thread(new Runnable() {
            public void run() {
                // Stays RESULT_CANCELED on any IOException, including a non-200 answer or an empty
                // package.
                int result = Activity.RESULT_CANCELED;
                try {
                    download();
                    result = Activity.RESULT_OK;
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + e.getMessage());
                }
                // An interrupt from onDestroy only suppresses the report; the download itself runs
                // to its end. interrupted() also clears the flag.
                if (!Thread.interrupted()) {
                    report(result);
                }
            }
        });
        downloadThread.start();
    }

    private void download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.downloadUrl()).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // -1 when the server sends no length; then no progress is shown.
            final long total = connection.getContentLength();
            InputStream counting = new FilterInputStream(connection.getInputStream()) {
                private long read;

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int n = super.read(buffer, offset, length);
                    if (n > 0 && total > 0) {
                        read += n;
                        // Percent of the compressed bytes read, e.g. 3,000,000 of 12,000,000 gives
                        // 25. The product is a long, since an int would overflow past about 21 MB
                        // read.
                        showProgress((int) (read * 100 / total));
                    }
                    return n;
                }
            };
            File dir = new File(assetPath);
            ZipInputStream zip = new ZipInputStream(counting);
            try {
                byte[] buffer = new byte[Constants.DEFAULT_BUFFER_SIZE];
                ZipEntry entry;
                // Stays false for a body that holds no zip entries.
                boolean unpacked = false;
                while ((entry = zip.getNextEntry()) != null) {
                    unpacked = true;
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // An entry may come without its directory entry, so its parent is made first.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        // Returns -1 at the end of the current entry, not of the whole package.
                        while ((n = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
                if (!unpacked) {
                    throw new IOException("no data in the answer");
                }
            } finally {
                // Closing the zip also closes the counting stream and the connection's stream
                // under it.
                zip.close();
            }
            // Reached only after every entry has been written. If the file exists, createNewFile
            // returns false without an error.
            new File(dir, COMPLETE_MARKER).createNewFile();
        } finally {
            connection.disconnect();
        }
    }

    private void showProgress(final int percent) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Null before the UI thread builds it and after destroyDownloadActvity().
                if (progressDialog != null) {
                    progressDialog.setProgress(percent);
                }
            }
        });
    }

    private void report(final int result) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Always on the UI thread, so the listener may touch views.
                listener.onResult(assetPath, result);
            }
        });
    }

    /** Shows the progress again when the activity comes back during a download. */
    public void onResume() {
        // Showing a dialog into a finishing activity's window fails.
        if (progressDialog != null && !progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.show();
        }
    }

    /** Stops a running download; it then reports nothing. */
    public void onDestroy() {
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        destroyDownloadActvity();
    }

    /**
     * A second call does nothing, since the field is cleared.
     */
    public void destroyDownloadActvity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
