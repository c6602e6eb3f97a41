/*
 * Uploads local images to an OSS bucket in parallel and reports the batch result to one callback.
 * uploadImageByMultiThread makes one UploadImage slot per provider and then starts one worker per
 * slot. Each worker calls sendToAliOSS, fills its slot on success and posts a message to handler.
 * The handler recomputes progress from the isLoading flags of mUploadImages, which the workers and
 * the handler share. Each new call replaces mUploadImages and mUploadImagesCallback, so messages
 * from an earlier batch are then counted against the new list.
 */
package com.obdenia.core.http;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.solnelin.upload.AppUtil;
import com.solnelin.upload.STSGetter;
import com.obdenia.core.Debuger;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.utils.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UploadRequest {

    /**
     * Outcome of one sendToAliOSS call. success stays false unless the server answered 200, and
     * imgPath is the object key in the bucket, not the local file.
     */
    public static class UploadImageResult {
        public boolean success = false;
        public String imgPath;
        public int imgWidth;
        public int imgHeight;
    }

    /**
     * One slot per image of a batch. isLoading is true from creation until the upload succeeds,
     * and extras holds the provider the slot was made for.
     */
    public static class UploadImage {
        public String imgPath;
        public int width;
        public int height;
        public boolean isLoading;
        public Object extras;
    }

    /**
     * Called on the handler's thread, except onSuccess for an empty batch, which runs directly
     * inside uploadImageByMultiThread.
     */
    public static interface IUploadImagesCallback {

        public abstract void onSuccess(List<UploadImage> result);

        public abstract void onFail();

        public abstract void onProgress(float progress);

    }

    public static interface IUploadVideoCallback {

        public abstract void onSuccess(String result);

        public abstract void onFail();

        public abstract void onProgress(float progress);

    }

    public static interface IUploadImageDataProvider {
        public abstract String getImagePath();
    }

    /**
     * Built with no Looper argument, so it delivers messages on the thread that constructed this
     * UploadRequest, and that thread needs a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            boolean finish = true;

            switch (msg.what) {
                case UPLOAD_IMAGE_SUCCESS:

                    callbackImageUploadProgress();

                    // 检测是否所有图片上传完毕
                    for (UploadImage image : mUploadImages) {
                        // Success is reported only once no slot is still loading.
                        if (image.isLoading) {
                            finish = false;
                            break;
                        }
                    }

                    if (finish && mUploadImagesCallback != null) {
                        mUploadImagesCallback.onSuccess(mUploadImages);
                    }
                    break;
                // A failed slot keeps isLoading true, so after any failure onSuccess is never
                // reached for this batch, and onFail fires once per failed image.
                case UPLOAD_IMAGE_FAIL:

                    callbackImageUploadProgress();

                    if (mUploadImagesCallback != null) {
                        mUploadImagesCallback.onFail();
                    }
                    break;

            }

        }

        ;
    };

    private final static int UPLOAD_IMAGE_SUCCESS = 1;

    private final static int UPLOAD_IMAGE_FAIL = 2;

    private List<UploadImage> mUploadImages = null;

    private IUploadImagesCallback mUploadImagesCallback = null;

    // 多线程上传 图片到 阿里云图片服务器
    public void uploadImageByMultiThread(List<? extends IUploadImageDataProvider> imagePaths,
                                         IUploadImagesCallback uploadImagesCallback) {
        mUploadImagesCallback = uploadImagesCallback;
        mUploadImages = new ArrayList<UploadImage>();

        // An empty or null list succeeds at once with an empty result on the caller's thread. The
        // callback must not be null here.
        if (imagePaths == null || imagePaths.size() == 0) {
            mUploadImagesCallback.onSuccess(mUploadImages);
        } else {
            // All slots are created before any worker starts, so the handler always counts
            // progress against the full batch.
            for (int i = 0; i < imagePaths.size(); i++) {
                UploadImage uploadImage = new UploadImage();
                uploadImage.isLoading = true;
                uploadImage.extras = imagePaths.get(i);
                mUploadImages.add(uploadImage);
            }
            for (int i = 0; i < imagePaths.size(); i++) {
                // Each provider is paired with the slot at its own index.
                final IUploadImageDataProvider dataProvider = imagePaths.get(i);
                final UploadImage uploadImage = mUploadImages.get(i);
                ThreadManager.getInstance().start(new Runnable() {
                    public void run() {

                        String imagePath = dataProvider.getImagePath();

                        Debuger.printfLog("sendToAliOSS: --imagePath:" + imagePath);
                        UploadImageResult response = UploadRequest.sendToAliOSS(imagePath);

                        if (response.success) {
                            uploadImage.height = response.imgHeight;
                            uploadImage.width = response.imgWidth;
                            uploadImage.imgPath = response.imgPath;
                            // isLoading is cleared before the message is posted, so the handler
                            // already counts this slot as done.
                            uploadImage.isLoading = false;

                            Message message = new Message();
                            message.what = UPLOAD_IMAGE_SUCCESS;
                            message.obj = uploadImage;

                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = UPLOAD_IMAGE_FAIL;
                            message.obj = uploadImage;

                            handler.sendMessage(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Progress is the share of slots no longer loading. For example, 2 of 3 done gives 2 * 1.0f /
     * 3 ≈ 0.667. Failed slots are never counted as done.
     */
    private void callbackImageUploadProgress() {
        // 计算已上传完毕的图片比例
        if (mUploadImages != null) {
            int total = mUploadImages.size();
            int uploadEnd = 0;

            for (UploadImage image : mUploadImages) {
                if (!image.isLoading) {
                    uploadEnd++;
                }
            }

            if (mUploadImagesCallback != null) {
                mUploadImagesCallback
                        .onProgress(uploadEnd * 1.0f / total);
            }
        }
    }

    /**
     * Builds a new client with STS credentials on each call and runs the synchronous putObject on
     * the calling thread, so callers keep it off the main thread.
     */
    public static UploadImageResult sendToAliOSS(String filePath) {
        final OSS oss = new OSSClient(GlobalInfo.getInstance().getContext(), AppUtil.endPoint,
                new STSGetter());
        String imgPath;
        String upLoadPath;
        String uuid = UUID.randomUUID().toString()
                .replace("-", "").toUpperCase();
        // The suffix is everything from the last dot, or .jpg when the path has none. For example,
        // /sdcard/a/photo.png gives .png and the key <year><month>/<32 upper-case hex chars>.png.
        String imgSuffixx = ".jpg";
        if (filePath.lastIndexOf(".") != -1) {
            imgSuffixx = filePath.substring(filePath.lastIndexOf("."));
        }
        String realPictureName = uuid + imgSuffixx;

        // The folder name joins year and month with no separator, and Time.month counts from 0.
        Time now = new Time("GMT+8");
        now.setToNow();
        int year = now.year;
        int month = now.month;

        imgPath = year + "" + month;

        upLoadPath = imgPath + "/" + realPictureName;

        UploadImageResult uploadImageResult = new UploadImageResult();

        PutObjectRequest put = new PutObjectRequest(AppUtil.bucketName, upLoadPath,
                filePath);

        try {
            PutObjectResult result = oss.putObject(put);
            if (result.getStatusCode() == 200) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, which reads the width and height without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                uploadImageResult.success = true;
                uploadImageResult.imgHeight = options.outHeight;
                uploadImageResult.imgWidth = options.outWidth;
                uploadImageResult.imgPath = upLoadPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadImageResult;
    }

    /**
     * Reads one byte at a time until read returns -1, then decodes with the platform default
     * charset. The stream stays open for the caller to close.
     */
    private static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = -1;
        while ((i = is.read()) != -1) {
            baos.write(i);
        }
        return baos.toString();
    }
}
