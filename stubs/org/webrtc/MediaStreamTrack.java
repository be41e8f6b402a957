/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

/** An audio or a video track: its kind ("audio" / "video"), its id and whether it is on. */
public class MediaStreamTrack {
  final String kind;
  final String id;
  boolean enabled = true;

  MediaStreamTrack(String kind, String id) {
    this.kind = kind;
    this.id = id;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    // Always returns true; the real track reports the native result.
    return true;
  }
}
