/*
 * Bridges the Flutter "proplugin" method channel to native Android features: overlay windows,
 * accessibility taps, the screen-capture consent flow and service, and object detection.
 * onAttachedToEngine sets up the channel, context and projection manager, and the activity
 * callbacks track the current Activity, which screen capture, moveTaskToBack and service binding
 * need. initScreenCapture keeps its Result in pendingResult and opens the system consent screen;
 * onActivityResult later answers it, or starts and binds the capture service through connection.
 * Detection requests run on a single background thread through DetectTask, which reads
 * captureBinder and the static detector and posts replies back through mainHandler.
 */
package screen.capture;

import androidx.annotation.NonNull;

import connections.CaptureServiceConnection;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vip.wqby.proplugin.MediaProjectionService;
import vip.wqby.proplugin.NativeLib;
import vip.wqby.proplugin.OverlayService;
import vip.wqby.proplugin.ncnn.yolov13;

/**
 * 核心类
 */
public class CapturePlugin implements FlutterPlugin, MethodCallHandler, ActivityResultListener, ActivityAware {
    /**
     * Application context taken from the engine binding in onAttachedToEngine; the handlers that
     * start activities, services or toasts all use it, so calls are only valid after attachment.
     */
    public Context context;
    /**
     * Null whenever the plugin is detached from an activity; initScreenCapture and moveTaskToBack
     * reply NO_ACTIVITY in that case, and the unbind paths skip it.
     */
    public Activity activity; // 宿主 Activity，用于 startForegroundService

    // 方法通道
    public MethodChannel channel;

    // 待回复的屏幕捕获请求结果
    public MethodChannel.Result pendingResult;

    // 任务执行器
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 主线程消息队列
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 识别器实例（静态，跨引擎共享）
    public static yolov13 detector;

    // 绑定器实例
    public ServiceBinder captureBinder;

    // 绑定连接
    public final CaptureServiceConnection connection = new CaptureServiceConnection(this, 2);

    // 媒体投影管理器
    public MediaProjectionManager projectionManager;


    /**
     * 当 FlutterEngine 映射到此插件时调用的首个入方法。
     * 在这里，我们挂接 MethodChannel，将 Flutter 层调用导向原生逻辑。
     */
    @Override
    public void onAttachedToEngine(@NonNull final FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one opened on the Dart side; registering this instance
        // as handler routes every incoming call to onMethodCall.
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "proplugin");
        this.channel.setMethodCallHandler(this);
        this.context = flutterPluginBinding.getApplicationContext();
        // Kept for initScreenCapture, which asks it for the consent Intent.
        this.projectionManager = (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }


    /**
     * 核心方法回调。扮演着调度中枢角色，接收所有业务层的调用请求，
     * 并根据方法名分派对应的处理逻辑与原生能力（包括 YOLO 推理、悬浮窗、屏幕捕获等）。
     */
    @Override
    public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
        // Dispatch is by exact method name; any name not matched below falls through to
        // notImplemented.
        String method = call.method;
        Object arguments = call.arguments;
        if (method.equals("getPlatformVersion")) {
            // 获取版本号
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (method.equals("getNativeString")) {
            // 获取原生值
            result.success(new NativeLib().stringFromJNI());
        } else if (method.equals("getOverlaysPermission")) {
            // 获取悬浮窗应用权限
            result.success(Settings.canDrawOverlays(this.context));
        } else if (method.equals("requestOverlaysPermission")) {
            // 请求悬浮窗应用权限
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            // NEW_TASK is needed because the start comes from the application context rather than
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            result.success(null);
        } else if (method.equals("createOverlayWindow")) {
            // 创建悬浮窗口
            Map<String, Object> argsMap = (Map<String, Object>) arguments;
            // Unboxed straight from the map, so isAutoMove must be present and non-null or the
            // cast throws.
            boolean isAutoMove = (boolean) argsMap.get("isAutoMove");
            Intent intent = new Intent(this.context, OverlayService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isAutoMove", isAutoMove);
            // The extra is delivered to OverlayService; the reply is true as soon as the start is
            // requested, not when the window actually appears.
            this.context.startService(intent);
            result.success(true);
        } else if (method.equals("closeOverlayWindow")) {
            // 关闭悬浮窗口
            OverlayService instance = OverlayService.instance;
            // No running service, or a window already closed: reply success so repeated close
            // calls are no-ops.
            if (instance == null || instance.windowManager == null) {
                result.success(null);
                return;
            }
            // The view is removed from the window manager before it is detached from its engine;
            // windowManager is then nulled so a second close takes the early return above.
            instance.windowManager.removeView(instance.flutterView);
            instance.windowManager = null;
            instance.flutterView.detachFromFlutterEngine();
            instance.flutterView = null;
            instance.stopSelf();
            result.success(null);
        } else if (method.equals("initScreenCapture")) {
            // 初始化投影权限
            if (this.activity == null) {
                result.error("NO_ACTIVITY", "Cannot initialize without an activity", null);
                return;
            }
            // The Result is not answered here; onActivityResult answers it on denial or when
            // capture is already running, and in the bind branch leaves it pending.
            this.pendingResult = result;
            Intent captureIntent = this.projectionManager.createScreenCaptureIntent();
            // Request code 1002 links this launch to the check in onActivityResult.
            this.activity.startActivityForResult(captureIntent, 1002);
        } else if (method.equals("refreshCaptureSurface")) {
            // 刷新当前捕获画面
            String reason = call.argument("reason");
            Number delayMs = call.argument("delayMs");
            // A missing reason becomes an empty string and a missing delay becomes 0; any Dart
            // number type is accepted through longValue.
            MediaProjectionService.scheduleCapture(reason == null ? "" : reason, delayMs == null ? 0L : delayMs.longValue());
            result.success(null);
        } else if (method.equals("stopScreenCapture")) {
            // 停止屏幕捕获并解绑服务
            if (this.captureBinder != null) {
                // The service is stopped through the binder's direct reference before the
                // connection is unbound.
                this.captureBinder.service.stopSelf();
            }
            if (this.activity != null && this.connection != null) {
                try {
                    // unbindService throws IllegalArgumentException when this connection is not
                    // currently bound, such as on a second stop; that case is ignored so stop can
                    // be repeated.
                    this.activity.unbindService(this.connection);
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Cleared in every case, so later detectChessInfo calls see no binder and reply
            // NOT_READY.
            this.captureBinder = null;
            result.success(true);
        } else if (method.equals("acceptModelKey")) {
            // 初始化模型密钥
            Map<String, Object> argsMap = (Map<String, Object>) arguments;
            byte[] secret = (byte[]) argsMap.get("secret");
            byte[] sealed = (byte[]) argsMap.get("sealed");
            // Creates the shared static detector on first use, then passes both byte arrays to it;
            // its boolean answer goes back to Dart unchanged.
            boolean accepted = CapturePlugin.detector == null
                    ? (CapturePlugin.detector = new yolov13()).acceptModelKey(secret, sealed)
                    : CapturePlugin.detector.acceptModelKey(secret, sealed);
            result.success(accepted);
        } else if (method.equals("initModel")) {
            // 初始化原始模型文件 (兼容接口)
            Map<String, Object> argsMap = (Map<String, Object>) arguments;
            String binPath = (String) argsMap.get("binPath");
            if (CapturePlugin.detector == null) {
                CapturePlugin.detector = new yolov13();
            }
            // Loads the model into the static detector using the app's assets; since the detector
            // is static, a load from one engine affects every engine in the process.
            result.success(CapturePlugin.detector.initModel(this.context.getAssets(), binPath));
        } else if (method.equals("detectChessInfo")) {
            // 启动相关服务 (异步化执行)
            this.executor.execute(new DetectTask(this, result, call));
        } else if (method.equals("click")) {
            // 通过已连接的无障碍服务点击坐标
            int x = call.argument("x");
            // x and y are unboxed from the arguments and must be present integers.
            int y = call.argument("y");
            // With no connected accessibility service the tap is dropped, and the reply is success
            // either way, so Dart cannot tell whether it was performed.
            if (ChessAccessibilityService.instance != null) {
                ChessAccessibilityService.instance.click(x, y);
            }
            result.success(null);
        } else if (method.equals("isAccessibility")) {
            // 检查无障碍服务状态
            boolean enabled = false;
            int accessibilityEnabled = 0;
            // flattenToString gives the "package/class" form that the enabled-services setting
            // lists.
            final String service = new ComponentName(this.context,
                    ChessAccessibilityService.class
            ).flattenToString();

            try {
                // ACCESSIBILITY_ENABLED is 0 or 1; a missing setting is treated as 0, which
                // reports the service as disabled.
                accessibilityEnabled = Settings.Secure.getInt(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            } catch (Settings.SettingNotFoundException e) {
                accessibilityEnabled = 0;
                e.printStackTrace();
            }

            if (accessibilityEnabled != 0) {
                String settingValue = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    // The setting is a colon-separated list of components; a substring match on
                    // this component counts as enabled.
                    enabled = settingValue.contains(service);
                }
            }
            result.success(enabled);
        } else if (method.equals("openAccessibilitySettings")) {
            // 跳转到无障碍设置页面
            Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            // NEW_TASK again, because the start uses the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
            result.success(null);
        } else if (method.equals("showToast")) {
            // 显示Toast
            String message = call.argument("message");
            // A null message is passed to makeText as is.
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
            result.success(null);
        } else if (method.equals("moveTaskToBack")) {
            // 移至后台
            if (this.activity == null) {
                result.error("NO_ACTIVITY", "No activity", null);
                return;
            }
            // true moves the whole task back even if this activity is not the task's root.
            this.activity.moveTaskToBack(true);
            result.success(null);
        } else if (method.equals("detectFromBytes")) {
            // 静态图片识别，接受 RGBA 字节数组
            this.executor.execute(new DetectTask(this, call, result));
        } else {
            // 方法不存在回调
            result.notImplemented();
        }
    }

    /**
     * 接收屏幕捕获授权的返回结果。
     * 用户确认后，将 ResultCode 与 Data Intent 传入前台服务并绑定该服务。
     */
    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns true only for request code 1002, leaving other request codes to the other
        // listeners.
        if (requestCode == 1002) {
            // A denial, or a missing data Intent, goes to the else branch, which answers false.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 用户确认。启动前台服务。
                Intent serviceIntent = new Intent(this.activity, MediaProjectionService.class);
                // The result code and consent Intent are the two values
                // MediaProjectionManager.getMediaProjection needs, so they are passed to the
                // service as extras.
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);

                activity.startForegroundService(serviceIntent);

                // 可能需要绑定服务...
                if (this.captureBinder == null || !this.captureBinder.service.isCapturing) {
                    // Binds when no binder is known or the bound service is not capturing;
                    // pendingResult stays unanswered in this method on that path.
                    this.activity.bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
                } else if (this.pendingResult != null) {
                    // 已绑定
                    this.pendingResult.success(true);
                    this.pendingResult = null;
                }
            } else if (this.pendingResult != null) {
                // 主动取消权限
                this.pendingResult.success(false);
                this.pendingResult = null;
            }
            // Claims the result so no other listener handles request 1002.
            return true;
        }
        return false;
    }

    /**
     * 从引擎分离时移除方法处理器
     */
    @Override
    public void onDetachedFromEngine(@NonNull final FlutterPluginBinding binding) {
        // Clearing the handler stops dispatch; shutdown lets queued detection tasks finish but
        // rejects any new submissions.
        this.channel.setMethodCallHandler(null);
        this.executor.shutdown();
    }

    @Override
    public void onAttachedToActivity(@NonNull final ActivityPluginBinding binding) {
        // Registering the listener is what routes the consent result back to onActivityResult.
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The activity is going away for a configuration change, so its binding is dropped; unbind
        // failures are ignored because the connection may never have been bound.
        if (this.activity != null && this.connection != null) {
            try {
                this.activity.unbindService(this.connection);
            } catch (Exception ignored) {
            }
        }
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull final ActivityPluginBinding binding) {
        // The reattach binding is a new object, so the result listener has to be registered on it
        // again.
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // Same cleanup as a configuration-change detach; activity stays null until a new attach.
        if (this.activity != null && this.connection != null) {
            try {
                this.activity.unbindService(this.connection);
            } catch (Exception ignored) {
            }
        }
        this.activity = null;
    }
}
