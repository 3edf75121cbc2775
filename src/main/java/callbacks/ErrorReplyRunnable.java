/*
 * Runnable that fails a Flutter method-channel Result, using the stored exception's message as the
 * error message and null details.
 */
package callbacks;

import io.flutter.plugin.common.MethodChannel;

/**
 * 错误回复执行
 */
public final class ErrorReplyRunnable implements Runnable {
    public final int status;
    public final MethodChannel.Result reply;
    public final Exception exception;

    public ErrorReplyRunnable(MethodChannel.Result reply, Exception exception, int status) {
        this.status = status;
        this.reply = reply;
        this.exception = exception;
    }

    // status 1 是字节识别出错，status 2 是屏幕帧识别出错
    @Override
    public void run() {
        // Only status 1 gives DETECT_BYTES_ERROR; every other value, not just 2, gives
        // DETECT_ERROR.
        this.reply.error(this.status == 1 ? "DETECT_BYTES_ERROR" : "DETECT_ERROR", this.exception.getMessage(), null);
    }
}
