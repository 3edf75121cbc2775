/*
 * Bind callbacks for the capture service. On connect it stores the ServiceBinder on the
 * CapturePlugin and completes the plugin's waiting Result with true. On disconnect it clears the
 * binder and leaves any waiting Result untouched.
 */
package connections;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import screen.capture.CapturePlugin;
import screen.capture.ServiceBinder;

/**
 * 屏幕捕获服务连接
 */
public final class CaptureServiceConnection implements ServiceConnection {
    public final CapturePlugin plugin;
    public final int mode; // 模式

    public CaptureServiceConnection(CapturePlugin plugin, int mode) {
        this.plugin = plugin;
        this.mode = mode;
    }

    // 已连接：保存绑定器并回复等待中的请求
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because MediaProjectionService.onBind returns a ServiceBinder.
        this.plugin.captureBinder = (ServiceBinder) binder;
        if (this.plugin.pendingResult != null) {
            this.plugin.pendingResult.success(true);
            // Cleared so that a later reconnect cannot answer the same Result twice.
            this.plugin.pendingResult = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.plugin.captureBinder = null;
    }
}
