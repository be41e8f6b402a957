/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

/** A capturer that films with one of the device's cameras. */
public interface CameraVideoCapturer extends VideoCapturer {
  /** Camera events; the app passes none. */
  interface CameraEventsHandler {
  }

  /** The result of a camera switch; the app passes none. */
  interface CameraSwitchHandler {
  }

  /** Moves to the next camera of the device. */
  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
