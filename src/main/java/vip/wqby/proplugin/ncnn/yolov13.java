/*
 * Loads a detection model into an ncnn Net, either plain from an asset or AES-GCM sealed with a
 * key derived from a secret, and runs detection on bitmaps. detect stretches the image, or a board
 * crop of it, to a 640×640 planar RGB float input. It keeps each output row whose best class score
 * reaches 0.25, maps the centre-and-size box back to bitmap coordinates, sorts by score, and drops
 * any box that overlaps a kept box of the same class by more than 0.45 IoU. net stays null until a
 * load succeeds, and a failed load keeps the previous net.
 */
package vip.wqby.proplugin.ncnn;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.tencent.ncnn.Net;

import imaging.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * YOLO 识别器：网络在 ncnn 中运行，前后处理在这里
 */
public class yolov13 {
    /**
     * Both sides are stretched to this size, so the aspect ratio is not kept; sx and sy undo the
     * stretch separately.
     */
    public static final int SIZE = 640; // 网络输入边长
    public static final float CONF_THRESHOLD = 0.25f;
    public static final float IOU_THRESHOLD = 0.45f;

    // 已加载的网络
    public Net net;

    // 从 assets 读取模型
    public boolean initModel(AssetManager assets, String binPath) {
        // The whole asset is read into memory. The try closes the stream, and any IOException,
        // including a missing asset, returns false.
        try (InputStream in = assets.open(binPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return this.load(out.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    // 用密钥打开密封模型：12 字节 IV + AES/GCM 密文，密钥为 SHA-256(secret)
    public boolean acceptModelKey(byte[] secret, byte[] sealed) {
        try {
            // SHA-256 gives 32 bytes, so this is AES-256.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            // The ciphertext and 16-byte tag follow the 12-byte IV. A wrong secret fails the tag
            // check in doFinal, which throws a GeneralSecurityException, so the method returns
            // false.
            return this.load(cipher.doFinal(sealed, 12, sealed.length - 12));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private boolean load(byte[] model) {
        // The model goes into a fresh Net that is kept only on success, so a bad model leaves the
        // old net working.
        Net loaded = new Net();
        if (!loaded.loadModel(model)) {
            return false;
        }
        this.net = loaded;
        return true;
    }

    // 识别位图，useBoard 时只在棋盘内搜索；坐标仍为位图坐标
    public OutResult[] detect(Bitmap bitmap, boolean useBoard, int x1, int y1, int x2, int y2) {
        if (this.net == null) {
            throw new IllegalStateException("Model not loaded");
        }
        // The crop is (x2-x1) by (y2-y1); createBitmap throws if that rectangle leaves the bitmap.
        Bitmap source = useBoard ? Bitmap.createBitmap(bitmap, x1, y1, x2 - x1, y2 - y1) : bitmap;
        // left and top put the crop origin back into the results; they are 0 when the whole bitmap
        // is searched.
        int left = useBoard ? x1 : 0, top = useBoard ? y1 : 0, n = SIZE * SIZE;
        // For a 20-pixel-wide source, sx = 20/640 = 0.03125, so x 96 in the input maps back to
        // 3.0.
        float sx = source.getWidth() / (float) SIZE, sy = source.getHeight() / (float) SIZE;
        int[] pixels = new int[n];
        Bitmap.createScaledBitmap(source, SIZE, SIZE, true).getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        float[] input = new float[3 * n];
        // Planar layout: all R values, then all G, then all B, each scaled to 0..1; alpha is
        // dropped.
        for (int i = 0; i < n; i++) {
            input[i] = (pixels[i] >> 16 & 0xff) / 255f;
            input[n + i] = (pixels[i] >> 8 & 0xff) / 255f;
            input[2 * n + i] = (pixels[i] & 0xff) / 255f;
        }

        // 候选：每个取最高类别分数，按分数从高到低
        List<OutResult> candidates = new ArrayList<>();
        // Each output row holds centre x, centre y, width and height in 640-space, then one score
        // per class from index 4.
        for (float[] o : this.net.forward(input)) {
            // best starts at the first class score; on a tie the lower class index is kept.
            int best = 4;
            for (int k = 5; k < o.length; k++) {
                if (o[k] > o[best]) best = k;
            }
            if (o[best] >= CONF_THRESHOLD) {
                // Centre and size become corners, scaled by sx and sy and shifted by the crop
                // origin. For example, centre 112 and width 32 with sx 1/32 give x1 3.0 and x2
                // 4.0.
                candidates.add(new OutResult(left + (o[0] - o[2] / 2) * sx, top + (o[1] - o[3] / 2) * sy,
                        left + (o[0] + o[2] / 2) * sx, top + (o[1] + o[3] / 2) * sy, best - 4, o[best]));
            }
        }
        // Sorted highest first, so suppression keeps the strongest box of each cluster; the sort
        // is stable, so equal scores stay in output order.
        candidates.sort((a, b) -> Float.compare(b.confidence, a.confidence));

        // 去除同类别的重叠框
        List<OutResult> kept = new ArrayList<>();
        for (OutResult c : candidates) {
            boolean overlaps = false;
            for (OutResult k : kept) {
                // Only an overlap with a kept box of the same class suppresses; the IoU must be
                // strictly above 0.45.
                overlaps |= k.classId == c.classId && iou(k, c) > IOU_THRESHOLD;
            }
            if (!overlaps) kept.add(c);
        }
        return kept.toArray(new OutResult[0]);
    }

    private static float iou(OutResult a, OutResult b) {
        float w = Math.min(a.x2, b.x2) - Math.max(a.x1, b.x1), h = Math.min(a.y2, b.y2) - Math.max(a.y1, b.y1);
        // Boxes that do not overlap, or only touch at an edge, give 0, which avoids negative
        // areas.
        if (w <= 0 || h <= 0) return 0;
        float inter = w * h;
        // Two 32×32 boxes 16 apart in x share 16×32 = 512; the union is 1024 + 1024 - 512 = 1536,
        // so the IoU is about 0.33 and both are kept.
        return inter / ((a.x2 - a.x1) * (a.y2 - a.y1) + (b.x2 - b.x1) * (b.y2 - b.y1) - inter);
    }

    // 识别 RGBA 字节图像
    public OutResult[] detectFromBytes(byte[] rgba, int width, int height) {
        // Tightly packed rows: rowStride is width*4 and pixelStride is 4, and the whole image is
        // searched.
        return this.detect(ImageUtils.fromRgba(ByteBuffer.wrap(rgba), width, height, width * 4, 4), false, 0, 0, width, height);
    }
}
