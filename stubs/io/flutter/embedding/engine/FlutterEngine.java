// Flutter 引擎的替身：不运行 Dart
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterEngine {
    /**
     * Does nothing here; the real FlutterEngine constructor starts a native engine.
     */
    public FlutterEngine(Context context) {
    }
}
