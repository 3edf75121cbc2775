/*
 * Robolectric tests that drive CapturePlugin through the method-channel calls Flutter would send,
 * using Host.call. They check replies, started activities and services, overlay windows,
 * accessibility gestures, the capture service life cycle, frame conversion, model loading and
 * detection. The capture tests share start(), which runs the whole consent flow with a local
 * IMediaProjection binder and returns a capturing, bound MediaProjectionService. Detection tests
 * build small white RGBA images with coloured pixels and read the boxes back as text.
 * CapturePlugin.detector is static, so each model test sets it before use.
 */
package screen.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.media.*;
import android.media.projection.*;
import android.os.*;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import imaging.ImageUtils;
import vip.wqby.proplugin.MediaProjectionService;
import vip.wqby.proplugin.OverlayService;
import vip.wqby.proplugin.ncnn.yolov13;

/**
 * Extending Host means each test starts with the plugin attached to an engine binding and an
 * activity binding.
 */
public class CapturePluginTest extends Host {
    @Test
    public void platformAndNativeString() {
        assertEquals("Android 15", call("getPlatformVersion", null).value);
        assertEquals("Hello from native", call("getNativeString", null).value);
    }

    @Test
    public void overlaysPermission() {
        // The shadow setting controls what Settings.canDrawOverlays reports, so the reply is
        // checked both ways.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("getOverlaysPermission", null).value);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, call("getOverlaysPermission", null).value);
    }

    @Test
    public void settingsPagesToastBackAndUnknown() {
        // Each settings call replies null and starts an activity; the test takes that activity
        // from the shadow application's queue and checks its action.
        assertNull(call("requestOverlaysPermission", null).value);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(this.app).getNextStartedActivity().getAction());
        assertNull(call("openAccessibilitySettings", null).value);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(this.app).getNextStartedActivity().getAction());
        call("showToast", Map.of("message", "hi"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        call("moveTaskToBack", null);
        assertTrue(shadowOf(this.activity).isTaskMovedToBack());
        // An unknown method goes to notImplemented, which Reply records as that word.
        assertEquals("notImplemented", call("nope", null).error);
    }

    @Test
    public void overlayWindow() {
        // The loop runs once for each isAutoMove value, to check the FLAG_NOT_TOUCHABLE bit both
        // ways.
        for (boolean autoMove : new boolean[] {true, false}) {
            assertEquals(true, call("createOverlayWindow", Map.of("isAutoMove", autoMove)).value);
            // Robolectric only records startService, so the test builds the service from the
            // recorded intent and runs onStartCommand itself.
            OverlayService service = Robolectric.buildService(OverlayService.class, shadowOf(this.app).getNextStartedService())
                    .create().startCommand(0, 1).get();
            // The shadow window manager keeps a list of added views.
            ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
            View view = service.flutterView;
            assertTrue(windows.getViews().contains(view));
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
            // Checked with a mask, because FLAG_LAYOUT_IN_SCREEN is set in the same field.
            assertEquals(LayoutParams.FLAG_NOT_FOCUSABLE, params.flags & LayoutParams.FLAG_NOT_FOCUSABLE);
            assertEquals(autoMove, (params.flags & LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
            call("closeOverlayWindow", null);
            // Closing must remove the view and make the service stop itself.
            assertTrue(!windows.getViews().contains(view) && shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void clickThroughAccessibilityService() {
        // The service is connected by hand, so that click has a service to dispatch through.
        ChessAccessibilityService service = Robolectric.setupService(ChessAccessibilityService.class);
        service.onServiceConnected();
        call("click", Map.of("x", 30, "y", 40));
        RectF bounds = new RectF();
        // A tap is a one-point path, so its bounds collapse to (30,40,30,40).
        shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(bounds, true);
        assertEquals(new RectF(30, 40, 30, 40), bounds);
        // After onUnbind, click replies null and dispatches nothing, so the count stays at 1.
        service.onUnbind(null);
        assertNull(call("click", Map.of("x", 1, "y", 2)).value);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }

    @Test
    public void isAccessibility() {
        ContentResolver resolver = this.app.getContentResolver();
        // The check needs both the global accessibility switch and this service's flattened
        // component name in the enabled list; another name gives false.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        String enabled = new ComponentName(this.app, ChessAccessibilityService.class).flattenToString();
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
        assertEquals(true, call("isAccessibility", null).value);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/.Other");
        assertEquals(false, call("isAccessibility", null).value);
    }

    /**
     * The callback the projection received through start(); tests call onStop on it to end capture
     * as the system would.
     */
    IMediaProjectionCallback projection;
    /**
     * Counts calls to the projection's stop().
     */
    int stops;

    // 授权通过：服务在前台捕获并已绑定，等待的回复为 true
    MediaProjectionService start() {
        MediaProjectionService service = Robolectric.setupService(MediaProjectionService.class);
        Intent intent = new Intent(this.activity, MediaProjectionService.class);
        // Makes bindService hand back this service's binder, so the plugin's connection receives
        // it.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        Reply reply = call("initScreenCapture", null);
        // The call first opens the consent screen for a result; the Reply stays pending until the
        // result arrives.
        assertEquals(1002, shadowOf(this.activity).getNextStartedActivityForResult().requestCode);
        Binder token = new Binder();
        // getMediaProjection wraps this interface. start saves the callback, and stop counts the
        // call and fires onStop as the system does.
        token.attachInterface(new IMediaProjection.Default() {
            public void start(IMediaProjectionCallback callback) { projection = callback; }
            public void stop() throws RemoteException { stops++; projection.onStop(); }
        }, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // MediaProjectionManager reads the projection binder from this extra of the result data.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // -1 is RESULT_OK; on it the plugin starts MediaProjectionService and binds to it.
        this.activityBinding.onActivityResult(1002, -1, new Intent().putExtras(extras));
        // Robolectric does not run started services, so the recorded intent is passed to
        // onStartCommand by hand.
        service.onStartCommand(shadowOf(this.activity).getNextStartedService(), 0, 1);
        // Draining the main looper delivers the bind callback, which completes the pending Reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, reply.value);
        assertTrue(service.isCapturing && this.plugin.captureBinder.service == service);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        return service;
    }

    @Test
    public void initScreenCapture() {
        start();
        Reply refused = call("initScreenCapture", null);
        // Result code 0 is RESULT_CANCELED, so the second request replies false.
        this.activityBinding.onActivityResult(1002, 0, null);
        assertEquals(false, refused.value);
        // Once the activity is detached, there is nothing to launch the consent screen from.
        this.plugin.onDetachedFromActivity();
        assertEquals("NO_ACTIVITY", call("initScreenCapture", null).error);
    }

    @Test
    public void refreshSurfaceAfterDelay() {
        MediaProjectionService service = start();
        ImageReader old = service.imageReader;
        // The refresh is delayed, so the reader is unchanged until the looper has idled for the
        // full 500 ms.
        call("refreshCaptureSurface", Map.of("reason", "rotate", "delayMs", 500));
        assertSame(old, service.imageReader);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the delay, the display draws into the new reader's surface.
        assertSame(service.imageReader.getSurface(), service.virtualDisplay.getSurface());
        assertNotSame(old, service.imageReader);
    }

    @Test
    public void stopScreenCapture() throws Exception {
        MediaProjectionService service = start();
        // Stopping replies true, the service stops itself, the binder is cleared, and the plugin's
        // connection is unbound.
        assertEquals(true, call("stopScreenCapture", null).value);
        assertTrue(shadowOf(service).isStoppedBySelf() && this.plugin.captureBinder == null);
        assertTrue(shadowOf(this.app).getUnboundServiceConnections().contains(this.plugin.connection));
        // 系统停止投影：只释放一次
        service = start();
        this.stops = 0;
        // Trace: onStop leads to releaseResources, whose mediaProjection.stop calls the
        // projection's stop (stops becomes 1), which fires onStop again; that second release
        // returns at once because isCapturing is already false.
        this.projection.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!service.isCapturing && this.stops == 1);
    }

    @Test
    public void toBitmapSkipsRowPadding() {
        // 2×2 图像，每行 12 字节（含 4 字节填充）
        byte[] bytes = {-1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, -1, 1, 2, 3, -1, 0, 0, 0, 0};
        Bitmap bitmap = ImageUtils.toBitmap(new Image() {
            // 1 is PixelFormat.RGBA_8888.
            public int getFormat() { return 1; }
            public int getWidth() { return 2; }
            public int getHeight() { return 2; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public void close() { }
            public Plane[] getPlanes() {
                return new Plane[] {new Plane() {
                    public int getRowStride() { return 12; }
                    public int getPixelStride() { return 4; }
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
                }};
            }
        });
        assertEquals(0xffffffff, bitmap.getPixel(0, 1));
        // Pixel (1,1) reads bytes 16 to 19, which are 1,2,3,-1, giving ARGB 0xff010203.
        assertEquals(0xff010203, bitmap.getPixel(1, 1));
    }

    // assets 中的模型：x、y 偏移 0，框宽高 32（wide.bin 为 96），类别 0 为 20R-20G-5，类别 1 为 20B-20G-5
    // 白底 RGBA 图像，points 为 (x, y, 0xRRGGBB)
    static byte[] image(int width, int height, int... points) {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xffffff);
        for (int i = 0; i < points.length; i += 3) {
            // Points come in groups of three, and the pixel index is y*width + x.
            pixels[points[i + 1] * width + points[i]] = points[i + 2];
        }
        ByteBuffer rgba = ByteBuffer.allocate(pixels.length * 4);
        for (int p : pixels) {
            // ByteBuffer is big-endian by default, so each pixel is written as R,G,B,A bytes;
            // 0xff0000 becomes ff 00 00 ff.
            rgba.putInt(p << 8 | 0xff);
        }
        return rgba.array();
    }

    // 每个框写成 "类别@x1,y1,x2,y2"
    static String boxes(Object found) {
        StringBuilder text = new StringBuilder();
        // The reply value is taken as a list of maps with classId and x1..y2 keys; coordinates are
        // printed to one decimal.
        for (Map<?, ?> box : (List<Map<?, ?>>) found) {
            text.append(String.format("%s@%.1f,%.1f,%.1f,%.1f ", box.get("classId"), box.get("x1"), box.get("y1"), box.get("x2"), box.get("y2")));
        }
        return text.toString().trim();
    }

    Reply detect(byte[] rgba, int width, int height) {
        return call("detectFromBytes", Map.of("rgbaBytes", rgba, "width", width, "height", height));
    }

    @Test
    public void acceptModelKey() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Seals model.bin the way acceptModelKey opens it: a key of SHA-256 over {7} and an IV of
        // 12 zero bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(new byte[] {7}), "AES"),
                new GCMParameterSpec(128, new byte[12]));
        // 124 bytes = 12 IV bytes + the file + a 16-byte tag, so the file is expected to be 96
        // bytes.
        byte[] sealed = ByteBuffer.allocate(124).put(new byte[12]).put(cipher.doFinal(Files.readAllBytes(Paths.get("src/test/assets/model.bin")))).array();
        // Starting with no detector shows that acceptModelKey creates one.
        CapturePlugin.detector = null;
        // Secret {8} gives another key, so the GCM tag check fails and the reply is false.
        assertEquals(false, call("acceptModelKey", Map.of("secret", new byte[] {8}, "sealed", sealed)).value);
        assertEquals(true, call("acceptModelKey", Map.of("secret", new byte[] {7}, "sealed", sealed)).value);
        assertNotNull(CapturePlugin.detector.net);
    }

    @Test
    public void initModelFromAssets() {
        CapturePlugin.detector = new yolov13();
        // A missing asset gives false rather than an error.
        assertEquals(false, call("initModel", Map.of("binPath", "missing.bin")).value);
        assertEquals(true, call("initModel", Map.of("binPath", "model.bin")).value);
    }

    @Test
    public void detectFromBytes() {
        CapturePlugin.detector = new yolov13();
        // Before any model is loaded, detect throws, and the failure is reported as
        // DETECT_BYTES_ERROR.
        assertEquals("DETECT_BYTES_ERROR", detect(image(20, 20), 20, 20).error);
        call("initModel", Map.of("binPath", "model.bin"));
        String found = boxes(detect(image(20, 20, 3, 4, 0xff0000, 15, 10, 0x0000ff), 20, 20).value);
        // Red at (3,4) is class 0 and blue at (15,10) is class 1. A box of size 32 around the
        // pixel's 32-pixel block, 96 to 128 in x, scales back by 20/640 to 3.0 to 4.0.
        assertEquals("0@3.0,4.0,4.0,5.0 1@15.0,10.0,16.0,11.0", found);
        // An empty 0×0 image replies with a null value rather than an error.
        assertNull(detect(new byte[0], 0, 0).value);
    }

    @Test
    public void overlapsOfOneClassLeaveOneBox() {
        CapturePlugin.detector = new yolov13();
        call("initModel", Map.of("binPath", "wide.bin"));
        // 两个红色候选重叠，只留一个；与之重叠的蓝色是另一类，保留
        String found = boxes(detect(image(20, 20, 3, 3, 0xff0000, 4, 3, 0xff0000, 5, 3, 0x0000ff), 20, 20).value);
        // Which red box survives is not asserted, only that there is one box per class.
        assertTrue(found, found.matches("\\d@\\S+ \\d@\\S+") && found.contains("0@") && found.contains("1@"));
    }

    @Test
    public void detectChessInfoInsideBoard() {
        // No capture binder is bound yet, so the call is not ready.
        assertEquals("NOT_READY", call("detectChessInfo", Map.of()).error);
        // A built but not started service, marked as capturing and with no frame yet, replies
        // null.
        MediaProjectionService service = Robolectric.buildService(MediaProjectionService.class).get();
        service.isCapturing = true;
        this.plugin.captureBinder = new ServiceBinder(service);
        assertNull(call("detectChessInfo", Map.of()).value);
        CapturePlugin.detector = new yolov13();
        call("initModel", Map.of("binPath", "model.bin"));
        // 40×20 image, with rowStride 160 = 40×4.
        service.bitmap = ImageUtils.fromRgba(ByteBuffer.wrap(image(40, 20, 5, 5, 0xff0000, 25, 6, 0xff0000)), 40, 20, 160, 4);
        Reply reply = call("detectChessInfo", Map.of("boardInfo", Map.of("x1", 20, "y1", 0, "x2", 40, "y2", 20)));
        // The board is the right half. Red at (5,5) lies outside it and is ignored; red at (25,6)
        // sits at crop x 5, which maps to 5..6 and becomes 25..26 once left 20 is added back.
        assertEquals("0@25.0,6.0,26.0,7.0", boxes(reply.value));
    }
}
