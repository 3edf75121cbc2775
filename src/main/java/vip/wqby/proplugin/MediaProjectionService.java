/*
 * Foreground service that owns a MediaProjection and mirrors the screen into a VirtualDisplay
 * whose surface belongs to an ImageReader; FrameListener receives each frame on the main thread.
 * onStartCommand builds this chain from the consent result carried in the intent. releaseResources
 * tears it down, with isCapturing as the one flag that makes repeat calls do nothing. The static
 * instance points at the capturing service, so scheduleCapture can later swap in a reader sized to
 * the current screen, for example after a rotation. Binding returns a ServiceBinder wrapping this
 * service.
 */
package vip.wqby.proplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import screen.capture.FrameListener;
import screen.capture.ProjectionStopCallback;
import screen.capture.ServiceBinder;

/**
 * 屏幕捕获前台服务
 */
public class MediaProjectionService extends Service {
    // 正在捕获的服务，供 scheduleCapture 使用
    public static MediaProjectionService instance;

    public final Object bitmapLock = new Object();
    public Bitmap bitmap; // 最新帧
    /**
     * Volatile because the flag is read from scheduleCapture's delayed task and from other
     * components, not only inside this service's own calls.
     */
    public volatile boolean isCapturing;

    public MediaProjection mediaProjection;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start first tears down the running projection, display and reader, so they are
        // replaced rather than left open.
        this.releaseResources();
        this.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("capture", "Screen capture", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "capture").setSmallIcon(android.R.drawable.ic_menu_camera).build();
        // The service must be in the foreground with the media-projection type before
        // getMediaProjection; recent Android versions refuse the projection otherwise.
        this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        // The extras are the result code and data Intent from the screen-capture consent activity.
        this.mediaProjection = this.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("data"));
        // On Android 14 and later, createVirtualDisplay throws unless a callback is registered
        // first, so this step must come before it.
        this.mediaProjection.registerCallback(new ProjectionStopCallback(this), new Handler(Looper.getMainLooper()));
        // The reader has to exist before the display, because its Surface is the display's target.
        DisplayMetrics metrics = this.newImageReader();
        // The display uses the same real screen size as the reader, so frames arrive unscaled.
        this.virtualDisplay = this.mediaProjection.createVirtualDisplay("ScreenCapture", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.imageReader.getSurface(), null, null);
        // The flag and instance are set only after everything is built, so scheduleCapture never
        // finds a half-made service.
        this.isCapturing = true;
        MediaProjectionService.instance = this;
        // Not sticky: a restart would bring a null intent, which the getIntExtra call above could
        // not handle.
        return START_NOT_STICKY;
    }

    // 按当前屏幕尺寸新建 ImageReader，返回屏幕尺寸
    private DisplayMetrics newImageReader() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        // At most two images can be held at once; each frame must be closed before more can be
        // acquired.
        this.imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // The listener runs on the main looper, the same thread as the scheduleCapture swap and
        // the stop callback.
        this.imageReader.setOnImageAvailableListener(new FrameListener(this), new Handler(Looper.getMainLooper()));
        return metrics;
    }

    // 延迟 delayMs 后给正在运行的虚拟显示换一个新的 ImageReader 画面
    public static void scheduleCapture(final String reason, long delayMs) {
        // The task is posted to the main looper, so the swap cannot interleave with frame
        // callbacks.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            MediaProjectionService service = MediaProjectionService.instance;
            Log.i("MediaProjectionService", "refresh capture surface: " + reason);
            // Checked when the task runs, not when it is scheduled: if capture stopped during the
            // delay, nothing happens.
            if (service != null && service.isCapturing) {
                ImageReader old = service.imageReader;
                DisplayMetrics metrics = service.newImageReader();
                // Resizing first keeps the display in step with the new reader, for example when a
                // rotation swaps width and height.
                service.virtualDisplay.resize(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
                service.virtualDisplay.setSurface(service.imageReader.getSurface());
                // The old reader is closed only after the display has been pointed at the new
                // surface, so the display never draws into a closed surface.
                old.close();
            }
        }, delayMs);
    }

    // 只释放一次；投影自身的 onStop 再进入时直接返回
    public void releaseResources() {
        if (!this.isCapturing) {
            return;
        }
        this.isCapturing = false;
        // Cleared first, so a pending scheduleCapture finds no service.
        MediaProjectionService.instance = null;
        // The display is released before the reader whose surface it draws into, and the
        // projection is stopped after both.
        this.virtualDisplay.release();
        this.imageReader.close();
        this.mediaProjection.stop();
        // STOP_FOREGROUND_REMOVE also removes the capture notification.
        this.stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind; CaptureServiceConnection stores it on the plugin.
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Does nothing if capture was already released.
        this.releaseResources();
    }
}
