package com.obdenia.core.entity;

import com.obdenia.core.http.UploadRequest;

/**
 * A local picture waiting for upload.
 */
public class ImageItem implements UploadRequest.IUploadImageDataProvider {

    private String mImageLocalPath;

    public void setImageLocalPath(String imageLocalPath) {
        mImageLocalPath = imageLocalPath;
    }

    @Override
    public String getImagePath() {
        return mImageLocalPath;
    }
}
