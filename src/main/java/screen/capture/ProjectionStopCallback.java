/*
 * MediaProjection callback that makes the capture service release its resources when the
 * projection stops.
 */
package screen.capture;

import android.media.projection.MediaProjection;

import vip.wqby.proplugin.MediaProjectionService;

/**
 * 停止投影回调实现
 */
public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final MediaProjectionService service;

    public ProjectionStopCallback(MediaProjectionService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        service.releaseResources();
    }
}
