// Flutter 引擎的替身：按通道名保存处理器，宿主可向通道发送调用
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        this.handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Unknown channels throw here; Flutter sends an empty reply.
        this.handlers.get(channel).onMethodCall(call, result);
    }
}
