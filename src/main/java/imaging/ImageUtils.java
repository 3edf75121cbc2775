/*
 * Turns captured RGBA frames and raw RGBA byte buffers into ARGB_8888 bitmaps, and gives the
 * detector an ARGB_8888 bitmap. toBitmap reads only the first plane and passes its strides to
 * fromRgba, which does the per-pixel packing.
 */
package imaging;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * 图像工具
 */
public final class ImageUtils {

    // RGBA_8888 帧转为图像自身宽高的 ARGB_8888 位图（行可能有填充）
    public static Bitmap toBitmap(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        return fromRgba(plane.getBuffer(), image.getWidth(), image.getHeight(), plane.getRowStride(), plane.getPixelStride());
    }

    // 自行读取 RGBA 字节（copyPixelsFromBuffer 会读错）
    public static Bitmap fromRgba(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The offset uses rowStride, so padding at the end of each row is skipped. With
                // width 2, rowStride 12 and pixelStride 4, pixel (1,1) starts at byte 16.
                int p = y * rowStride + x * pixelStride;
                // Moves the R, G, B, A bytes into one packed ARGB int; the & 0xff stops signed
                // bytes from smearing sign bits into the other channels.
                pixels[y * width + x] = (buffer.get(p + 3) & 0xff) << 24 | (buffer.get(p) & 0xff) << 16
                        | (buffer.get(p + 1) & 0xff) << 8 | (buffer.get(p + 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // 识别器需要软件 ARGB_8888 位图
    public static Bitmap prepare(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        // Other configs get a new immutable copy, and the caller's bitmap is left as it was.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
