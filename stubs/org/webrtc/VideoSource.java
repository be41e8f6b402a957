/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

/** The source of a video track, fed by a capturer. */
public class VideoSource {
  /**
   * Frees nothing here, unlike WebRTC, where dispose releases the native source.
   */
  public void dispose() {
    // Nothing native to free here; the capturer is disposed by its owner.
  }
}
