package screen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vip.wqby.proplugin.OverlayService;

public class ChannelTest extends Host {
    @Test
    public void platformAndNativeString() throws Exception {
        assertEquals("Android 15", this.call("getPlatformVersion", null).value);
        assertEquals("Hello from native", this.call("getNativeString", null).value);
    }

    @Test
    public void overlaysPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, this.call("getOverlaysPermission", null).value);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, this.call("getOverlaysPermission", null).value);
    }

    @Test
    public void settingsPages() throws Exception {
        assertTrue(this.call("requestOverlaysPermission", null).done);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(this.app).getNextStartedActivity().getAction());
        assertTrue(this.call("openAccessibilitySettings", null).done);
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(this.app).getNextStartedActivity().getAction());
    }

    @Test
    public void toastBackAndUnknown() throws Exception {
        this.call("showToast", args("message", "hi"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        this.call("moveTaskToBack", null);
        assertTrue(shadowOf(this.activity).isTaskMovedToBack());
        assertEquals("notImplemented", this.call("nope", null).error);
    }

    @Test
    public void overlayWindow() throws Exception {
        for (boolean autoMove : new boolean[] {true, false}) {
            assertEquals(true, this.call("createOverlayWindow", args("isAutoMove", autoMove)).value);
            OverlayService service = Robolectric.buildService(OverlayService.class, shadowOf(this.app).getNextStartedService())
                    .create().startCommand(0, 1).get();
            ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
            View view = service.flutterView;
            assertTrue(windows.getViews().contains(view));
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
            assertEquals(LayoutParams.FLAG_NOT_FOCUSABLE, params.flags & LayoutParams.FLAG_NOT_FOCUSABLE);
            assertEquals(autoMove, (params.flags & LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
            this.call("closeOverlayWindow", null);
            assertTrue(!windows.getViews().contains(view) && shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void clickThroughAccessibilityService() throws Exception {
        ChessAccessibilityService service = Robolectric.setupService(ChessAccessibilityService.class);
        service.onServiceConnected();
        this.call("click", args("x", 30, "y", 40));
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        RectF bounds = new RectF();
        shadowOf(service).getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(bounds, true);
        assertEquals(new RectF(30, 40, 30, 40), bounds);
        service.onUnbind(null);
        assertTrue(this.call("click", args("x", 1, "y", 2)).done);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
    }

    @Test
    public void isAccessibility() throws Exception {
        Settings.Secure.putInt(this.app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        String enabled = new ComponentName(this.app, ChessAccessibilityService.class).flattenToString();
        Settings.Secure.putString(this.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled);
        assertEquals(true, this.call("isAccessibility", null).value);
        Settings.Secure.putString(this.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/.Other");
        assertEquals(false, this.call("isAccessibility", null).value);
    }
}
