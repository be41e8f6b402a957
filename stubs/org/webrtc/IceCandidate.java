/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

/** One ICE candidate: the media line it belongs to and its SDP "candidate:" line. */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
  }
}
