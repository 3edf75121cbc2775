// Flutter 引擎的替身：普通 View，记住所附着的引擎
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends View {
    private FlutterEngine engine;

    public FlutterView(Context context) {
        super(context);
    }

    /**
     * Only stores the engine here; the real FlutterView also hooks up rendering and input.
     */
    public void attachToFlutterEngine(FlutterEngine engine) {
        this.engine = engine;
    }

    public void detachFromFlutterEngine() {
        this.engine = null;
    }
}
