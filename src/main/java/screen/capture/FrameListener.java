/*
 * Keeps the capture service's bitmap set to the newest frame. Each callback takes the latest
 * image, converts it, swaps it into service.bitmap under bitmapLock and recycles the bitmap it
 * replaced, so readers that copy under the same lock never see a recycled one.
 */
package screen.capture;

import imaging.ImageUtils;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import vip.wqby.proplugin.MediaProjectionService;

/**
 * 帧监听器
 * 作用：存取 bitmap
 */
public final class FrameListener implements ImageReader.OnImageAvailableListener {

    public final MediaProjectionService service;

    public FrameListener(MediaProjectionService service) {
        this.service = service;
    }

    /**
     * 获取最新帧转为位图并存至 bitmap
     */
    @Override
    public void onImageAvailable(ImageReader reader) {


        // acquireLatestImage drops older queued images and returns null when none is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) return;

        try {
            Bitmap newBitmap = ImageUtils.toBitmap(image);
            // A failed conversion keeps the previous frame in place.
            if (newBitmap == null || newBitmap.isRecycled()) return;

            // 替换并回收旧 bitmap
            synchronized (service.bitmapLock) {
                Bitmap oldBitmap = service.bitmap;
                service.bitmap = newBitmap;
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }
        } finally {
            // Closing returns the buffer to the reader; without it the reader would run out of
            // images to acquire.
            image.close();
        }
    }
}
