/*
 * Runs one detection request on the plugin's single-thread executor and posts the reply to the
 * main thread, where Flutter results must be answered. Mode 0 copies the latest captured frame
 * under the service's lock and detects on it, optionally limited to a board rectangle; mode 1
 * detects on RGBA bytes sent by the caller. Both turn each OutResult into a map of box corners,
 * classId and confidence, and every outcome, including exceptions, is sent back through
 * mainHandler.
 */
package screen.capture;

import callbacks.ErrorReplyRunnable;

import imaging.ImageUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vip.wqby.proplugin.MediaProjectionService;
import vip.wqby.proplugin.ncnn.OutResult;

/**
 * 识别任务
 */
public final class DetectTask implements Runnable {

    public final CapturePlugin plugin;
    public final MethodCall call;
    public final MethodChannel.Result reply;
    /**
     * Fixed at construction; the two constructors take the same types in swapped order, and that
     * order alone picks the mode.
     */
    public final int mode; // 模式选择

    // 构造方法 0
    public DetectTask(CapturePlugin plugin, MethodChannel.Result reply, MethodCall call) {
        // Argument order (reply, call) selects mode 0, the screen-frame path.
        this.mode = 0;
        this.plugin = plugin;
        this.reply = reply;
        this.call = call;
    }

    // 构造方法 1
    public DetectTask(CapturePlugin plugin, MethodCall call, MethodChannel.Result reply) {
        // Argument order (call, reply) selects mode 1, the byte-array path.
        this.mode = 1;
        this.plugin = plugin;
        this.call = call;
        this.reply = reply;
    }

    // 实现
    @Override
    public void run() {
        // 按模式分派
        switch (this.mode) {
            // Any mode other than 0 or 1 does nothing and leaves the Result unanswered.
            case 0:
                this.detectChessInfo();
                break;
            case 1:
                this.detectFromBytes();
                break;
        }
    }

    // 模式 0：从屏幕捕获帧识别
    private void detectChessInfo() {
        // 阻塞执行识别任务
        try {
            // The field is read once into a local, so the checks and the use below all see the
            // same binder.
            ServiceBinder binder = plugin.captureBinder;

            // 服务未启动
            if (binder == null || !binder.service.isCapturing) {
                // Status 1 makes ReplyRunnable answer with a NOT_READY error.
                plugin.mainHandler.post(new ReplyRunnable(this.reply, 1));
                return;
            }

            MediaProjectionService service = binder.service;

            // 获取当前帧副本
            Bitmap bitmapCopy;
            // The copy is made while holding bitmapLock: FrameListener recycles the replaced
            // bitmap under the same lock, so the source cannot be recycled mid-copy. Detection
            // then runs on the private copy outside the lock.
            synchronized (service.bitmapLock) {
                Bitmap original = service.bitmap;
                if (original == null || original.isRecycled()) {
                    bitmapCopy = null;
                } else {
                    bitmapCopy = original.copy(original.getConfig(), false);
                }
            }

            // 无图片
            if (bitmapCopy == null) {
                // Status 2 answers success with null, meaning the service is bound but has no
                // frame yet.
                plugin.mainHandler.post(new ReplyRunnable(this.reply, 2));
                return;
            }

            // 准备
            bitmapCopy = ImageUtils.prepare(bitmapCopy);

            // 获取棋盘信息
            Map<String, Object> args = (Map<String, Object>) this.call.arguments;
            // -1 corners and useBoard false are passed when no boardInfo is given.
            int x1 = -1, y1 = -1, x2 = -1, y2 = -1;
            boolean useBoard = false;

            Map<String, Number> boardInfo = (Map<String, Number>) args.get("boardInfo");
            if (boardInfo != null) {
                useBoard = true;
                // With boardInfo present, all four keys must exist or intValue throws into the
                // catch below.
                x1 = boardInfo.get("x1").intValue();
                y1 = boardInfo.get("y1").intValue();
                x2 = boardInfo.get("x2").intValue();
                y2 = boardInfo.get("y2").intValue();
            }

            // 检测
            OutResult[] results = CapturePlugin.detector.detect(bitmapCopy, useBoard, x1, y1, x2, y2);
            final ArrayList<Map<String, Object>> resultsArg = new ArrayList<>();
            // One map per detection, kept in the order of the returned array.
            for (OutResult res : results) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("x1", res.getX1());
                map.put("y1", res.getY1());
                map.put("x2", res.getX2());
                map.put("y2", res.getY2());
                map.put("classId", res.getClassId());
                map.put("confidence", res.getConfidence());
                resultsArg.add(map);
            }

            // 总结数据并回调
            plugin.mainHandler.post(new ListReplyRunnable(this.reply, resultsArg, 1));

        } catch (Exception e) {
            // Any exception, including failed argument casts, is handed to ErrorReplyRunnable with
            // status 2.
            plugin.mainHandler.post(new ErrorReplyRunnable(this.reply, e, 2));
        }
    }

    // 模式 1：从 RGBA 字节识别
    private void detectFromBytes() {
        // 异常捕获处理
        try {
            // 获取字节数组和尺寸
            Map<String, Object> args = (Map<String, Object>) this.call.arguments;
            // width and height are unboxed, so they must be present integers or the cast throws
            // into the catch.
            byte[] rgbaBytes = (byte[]) args.get("rgbaBytes");
            int width = (int) args.get("width");
            int height = (int) args.get("height");

            // 空值异常处理
            if (rgbaBytes == null || rgbaBytes.length == 0) {
                // 回参
                plugin.mainHandler.post(new ReplyRunnable(this.reply, 0));
                // An empty or missing byte array answers success with null (status 0) without
                // calling the detector.
                return;
            }

            // 调用YOLO库
            OutResult[] results = CapturePlugin.detector.detectFromBytes(rgbaBytes, width, height);

            // 解析结果
            final ArrayList<Map<String, Object>> resultsArg = new ArrayList<>();
            // A null result array gives an empty list instead of an error.
            if (results != null) {
                for (OutResult res : results) {

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("x1", res.getX1());
                    map.put("y1", res.getY1());
                    map.put("x2", res.getX2());
                    map.put("y2", res.getY2());
                    map.put("classId", res.getClassId());
                    map.put("confidence", res.getConfidence());
                    resultsArg.add(map);
                }
            }

            // 通知结果
            this.plugin.mainHandler.post(new ListReplyRunnable(this.reply, resultsArg, 0));
        } catch (Exception e) {
            // Failures on this path reach ErrorReplyRunnable with status 1.
            plugin.mainHandler.post(new ErrorReplyRunnable(this.reply, e, 1));
        }
    }
}
