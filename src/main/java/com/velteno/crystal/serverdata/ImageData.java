/*
 * Holds a downloaded image and decodes its raw bytes into a Bitmap on demand. imageDataAsBitmap
 * triggers the decode the first time it is called, and later calls return the stored bitmap.
 */
package com.velteno.crystal.serverdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velteno.crystal.utils.DLog;

public class ImageData extends AbstractServerData {

    public ImageData(String url) {
        super();
        setUrl (url);
        _type = AbstractServerDataType.ImageData;
    }

    public void convertToImageIfPossible() {
        // BitmapFactory returns null for undecodable bytes. On success the raw bytes are dropped
        // so only the bitmap is kept. On failure both the bytes and _image are left unchanged, so
        // a later call tries again.
        if (updatedDataAvailable()) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(_receivedData, 0, _receivedData.length);
            if (bitmap != null) {
                _image = bitmap;
                _receivedData = null;
            } else {
                if (DLog.isInfoLoggingEnabled()) {
                    DLog.info("Crystal", "ImageData - Conversion failed");
                }
            }
        }
    }

    public Bitmap imageDataAsBitmap() {
        if (_image == null) {
            convertToImageIfPossible();
        }
        return _image;
    }

}
