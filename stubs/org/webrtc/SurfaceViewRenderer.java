/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A view that shows a video track: it keeps its settings and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
  private EglBase.Context sharedContext;
  private RendererCommon.RendererEvents rendererEvents;
  private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private boolean mirror;

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    this.sharedContext = sharedContext;
    this.rendererEvents = rendererEvents;
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public void release() {
    sharedContext = null;
    rendererEvents = null;
  }

  @Override
  public void renderFrame(VideoRenderer.I420Frame frame) {
  }
}
