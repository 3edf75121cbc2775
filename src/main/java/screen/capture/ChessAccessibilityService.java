package screen.capture;

import android.accessibilityservice.AccessibilityService;

public abstract class ChessAccessibilityService extends AccessibilityService {
    public final static int defaultMode = 0;
}
