package com.renmelor.download;

/**
 * Told by DownloadActivity when the data files are in place (Activity.RESULT_OK) or could not be
 * downloaded (Activity.RESULT_CANCELED).
 */
public interface IDownloadActivity {
    /**
     * Called on the UI thread, with the asset path that was set before init().
     */
    void onResult(String assetPath, int resultCode);
}
