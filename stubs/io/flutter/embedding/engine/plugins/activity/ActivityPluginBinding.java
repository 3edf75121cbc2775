// Flutter 引擎的替身：Activity 绑定，宿主由此把 Activity 结果交给监听器
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Listeners' booleans are discarded here; Flutter's engine reports whether any listener
     * consumed the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : this.listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
