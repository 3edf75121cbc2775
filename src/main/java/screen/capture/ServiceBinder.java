/*
 * Binder giving same-process clients a direct reference to the capture service.
 */
package screen.capture;

import android.os.Binder;

import vip.wqby.proplugin.MediaProjectionService;

/**
 * 服务绑定器
 */
public final class ServiceBinder extends Binder {
    public final MediaProjectionService service;

    public ServiceBinder(MediaProjectionService service) {
        this.service = service;
    }

}
