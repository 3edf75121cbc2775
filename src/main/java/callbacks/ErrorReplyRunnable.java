package callbacks;

import io.flutter.plugin.common.MethodChannel;

/**
 * 错误回复执行
 */
public final class ErrorReplyRunnable implements Runnable {
    public final int status;
    public final MethodChannel.Result reply;
    public final Exception exception;

    /**
     * status 1 是字节识别出错
     * status 2 是屏幕帧识别出错
     */
    public ErrorReplyRunnable(MethodChannel.Result reply, Exception exception, int status) {
        this.status = status;
        this.reply = reply;
        this.exception = exception;
    }

    @Override
    public void run() {
        switch (this.status) {
            case 1:
                this.reply.error("DETECT_BYTES_ERROR", this.exception.getMessage(), null);
                break;
            default:
                this.reply.error("DETECT_ERROR", this.exception.getMessage(), null);
        }
    }
}
