/*
 * Callbacks a video view receives for loading start, loading end and playback errors.
 */
package com.dalvivo.actibook.service.interfaces;

public interface PageEmbedVideoViewListener {
    public void onLoadingComplete();
    public void onPlayError();
    public void onLoadingStart();

}
