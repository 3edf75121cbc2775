/*
 * Abstract Robolectric base that plays the Flutter engine's part for CapturePlugin. Before each
 * test it builds an activity, then attaches the plugin to an engine binding and an activity
 * binding that share one messenger. call() sends a MethodCall on the proplugin channel and waits
 * for executor and main-thread work before returning the Reply. Reply keeps the last success value
 * or error code.
 */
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

// 测试与示例共用的宿主：做 Flutter 引擎的那一部分
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    public Application app;
    public Activity activity;
    public ActivityPluginBinding activityBinding;
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh messenger and plugin;
     * static state such as CapturePlugin.detector carries over between tests.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final CapturePlugin plugin = new CapturePlugin();

    @Before
    public void attach() {
        this.app = RuntimeEnvironment.getApplication();
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        this.activityBinding = new ActivityPluginBinding(this.activity);
        // The engine is attached before the activity, in the same order Flutter uses.
        this.plugin.onAttachedToEngine(new FlutterPluginBinding(this.app, this.messenger));
        this.plugin.onAttachedToActivity(this.activityBinding);
    }

    // 向 proplugin 发送调用，等识别任务与主线程处理完
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        this.messenger.send("proplugin", new MethodCall(method, arguments), reply);
        try {
            // Waits for an empty task queued after the call, so the executor has reached the work
            // the call submitted.
            this.plugin.executor.submit(() -> { }).get();
        } catch (Exception e) {
            // A failure inside the wait fails the test.
            throw new AssertionError(e);
        }
        // Draining the main looper then runs replies posted back from the executor.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    public static class Reply implements MethodChannel.Result {
        /**
         * The default marks a call that never replied, which is different from a null success
         * value.
         */
        public Object value = "(no reply)";
        public String error;

        public void success(Object result) {
            this.value = result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept; the message and details are dropped.
            this.error = errorCode;
        }

        public void notImplemented() {
            this.error = "notImplemented";
        }

        public String toString() {
            return this.error != null ? "error " + this.error : String.valueOf(this.value);
        }
    }
}
