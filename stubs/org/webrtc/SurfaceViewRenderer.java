/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A view that shows a video track; no frames come here, so it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Empty here; the real init starts an EGL render thread that release stops.
   */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
  }

  public void setMirror(boolean mirror) {
  }

  public void release() {
  }

  @Override
  public void renderFrame(VideoRenderer.I420Frame frame) {
  }
}
