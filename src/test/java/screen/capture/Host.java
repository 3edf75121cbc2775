package screen.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * 测试与示例共用的宿主：做 Flutter 引擎的那一部分
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    public Application app;
    public Activity activity;
    public ActivityPluginBinding activityBinding;
    public final BinaryMessenger messenger = new BinaryMessenger();
    public CapturePlugin plugin;

    @Before
    public void attach() {
        this.app = RuntimeEnvironment.getApplication();
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        this.activityBinding = new ActivityPluginBinding(this.activity);
        this.plugin = new CapturePlugin();
        this.plugin.onAttachedToEngine(new FlutterPluginBinding(this.app, this.messenger));
        this.plugin.onAttachedToActivity(this.activityBinding);
    }

    // 向 proplugin 发送调用，等识别任务与主线程处理完
    public Reply call(String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        this.messenger.send("proplugin", new MethodCall(method, arguments), reply);
        this.plugin.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    public static class Reply implements MethodChannel.Result {
        public Object value;
        public String error;
        public boolean done;

        public void success(Object result) {
            this.value = result;
            this.done = true;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.error = errorCode;
            this.done = true;
        }

        public void notImplemented() {
            this.error = "notImplemented";
            this.done = true;
        }

        public String toString() {
            return this.done ? (this.error != null ? "error " + this.error : String.valueOf(this.value)) : "(no reply)";
        }
    }
}
