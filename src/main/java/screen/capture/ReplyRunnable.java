/*
 * Main-thread runnable that answers a Result in cases that carry no detection data.
 */
package screen.capture;

import io.flutter.plugin.common.MethodChannel;

/**
 * 回调执行
 */
public final class ReplyRunnable implements Runnable {
    public final int status;
    public final MethodChannel.Result reply;

    /**
     * status 0 是字节数据为空
     * status 1 是未绑定
     * status 2 是绑定后无bitmap
     * @param status 状态
     * @param reply 回复对象
     */
    public ReplyRunnable(MethodChannel.Result reply, int status) {
        this.status = status;
        this.reply = reply;
    }

    // 实现
    @Override
    public void run() {
        // Only status 1 sends an error; 0, 2 and any other value answer success with null.
        switch (this.status) {
            case 0:
                this.reply.success(null);
                break;
            case 1:
                this.reply.error("NOT_READY", "Capture service not bound", null);
                break;
            default:
                this.reply.success(null);
        }
    }
}
