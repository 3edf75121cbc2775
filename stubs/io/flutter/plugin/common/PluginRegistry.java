// Flutter 引擎的替身：插件注册表
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's PluginRegistry also declares other listeners, such as
 * RequestPermissionsResultListener, but this stub keeps only ActivityResultListener.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
