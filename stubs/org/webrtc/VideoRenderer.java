/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

/** Connects a video track to what shows its frames. */
public class VideoRenderer {
  /** A video frame; no frames are produced here, so it carries nothing. */
  public static class I420Frame {
  }

  /** What shows the frames. */
  public interface Callbacks {
    void renderFrame(I420Frame frame);
  }

  final Callbacks callbacks;

  /**
   * Only keeps the callbacks, which nothing here calls; WebRTC also creates a native renderer that
   * passes frames to them.
   */
  public VideoRenderer(Callbacks callbacks) {
    this.callbacks = callbacks;
  }
}
