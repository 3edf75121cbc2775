// Flutter 引擎的替身：方法调用
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public <T> T argument(String key) {
        // JSONObject arguments throw here; Flutter reads them too.
        return this.arguments == null ? null : (T) ((Map<String, Object>) this.arguments).get(key);
    }
}
