/*
 * Main-thread runnable that answers a Result with a list of detection maps; status does not change
 * the outcome.
 */
package screen.capture;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;

/**
 * List 回复执行
 */
public final class ListReplyRunnable implements Runnable {
    public final int status;
    public final MethodChannel.Result reply;
    public final ArrayList<Map<String, Object>> results;

    public ListReplyRunnable(MethodChannel.Result reply, ArrayList<Map<String, Object>> results, int status) {
        this.status = status;
        this.reply = reply;
        this.results = results;
    }

    @Override
    public void run() {
        // Both branches call success with the same list.
        switch (status) {
            case 0:
                reply.success(this.results);
                break;
            default:
                reply.success(this.results);
        }
    }
}
