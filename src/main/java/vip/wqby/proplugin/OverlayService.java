/*
 * Started service that puts a FlutterView, backed by a new FlutterEngine, into a full-screen
 * translucent application-overlay window. The isAutoMove extra decides whether the window takes
 * touches. The static instance and the windowManager and flutterView fields stay set, so the
 * window can be removed later.
 */
package vip.wqby.proplugin;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * 悬浮窗服务：把 Flutter 视图放进全屏透明的悬浮窗
 */
public class OverlayService extends Service {
    public static OverlayService instance;

    public WindowManager windowManager;
    public FlutterView flutterView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OverlayService.instance = this;
        this.windowManager = this.getSystemService(WindowManager.class);
        this.flutterView = new FlutterView(this);
        // Each start makes a new engine and view and adds another window.
        this.flutterView.attachToFlutterEngine(new FlutterEngine(this));

        // 不抢焦点；自动模式下触摸穿透到下面的游戏
        int windowFlags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // The extra defaults to false, so without it the overlay receives touches.
        if (intent.getBooleanExtra("isAutoMove", false)) {
            windowFlags |= LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it, addView
        // throws.
        this.windowManager.addView(this.flutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_APPLICATION_OVERLAY, windowFlags, PixelFormat.TRANSLUCENT));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }
}
