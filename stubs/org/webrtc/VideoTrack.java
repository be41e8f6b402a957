/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A video track and the renderers it feeds. */
public class VideoTrack extends MediaStreamTrack {
  final List<VideoRenderer> renderers = new ArrayList<>();

  VideoTrack(String id) {
    super("video", id);
  }

  /**
   * Only records the renderer, so its renderFrame is never called here; WebRTC attaches it
   * natively and feeds it each frame.
   */
  public void addRenderer(VideoRenderer renderer) {
    renderers.add(renderer);
  }
}
