/*
 * Accessibility service that publishes itself in a static field while the system has it connected,
 * so the plugin can inject taps without holding a reference to it. instance is set in
 * onServiceConnected and cleared in onUnbind, and click builds a one-point gesture and dispatches
 * it.
 */
package screen.capture;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

public class ChessAccessibilityService extends AccessibilityService {
    public final static int defaultMode = 0;

    // 系统连接期间的实例
    public static ChessAccessibilityService instance;

    @Override
    protected void onServiceConnected() {
        ChessAccessibilityService.instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ChessAccessibilityService.instance = null;
        return super.onUnbind(intent);
    }

    // 在 (x, y) 点击一次
    public void click(int x, int y) {
        Path path = new Path();
        path.moveTo(x, y);
        // A path with only a moveTo point is a tap; the stroke starts at time 0 and lasts 50 ms.
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, 50))
                .build();
        // No completion callback or handler is passed, so the caller never learns whether the
        // gesture ran.
        this.dispatchGesture(gesture, null, null);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
