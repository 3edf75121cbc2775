// Flutter 引擎的替身：插件接口
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context context;
        private final BinaryMessenger messenger;

        /**
         * Takes only a context and a messenger; Flutter's own binding also carries the engine and
         * assets.
         */
        public FlutterPluginBinding(Context context, BinaryMessenger messenger) {
            this.context = context;
            this.messenger = messenger;
        }

        public Context getApplicationContext() {
            return this.context;
        }

        public BinaryMessenger getBinaryMessenger() {
            return this.messenger;
        }
    }
}
