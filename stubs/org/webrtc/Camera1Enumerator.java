/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import android.hardware.Camera;

/** Lists the device's cameras (android.hardware.Camera) and makes capturers for them. */
public class Camera1Enumerator {
  public Camera1Enumerator(boolean captureToTexture) {
    // No frames are produced here, so where they would go makes no difference.
  }

  /** One name per camera, "Camera <id>, Facing front|back". */
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < names.length; i++) {
      Camera.getCameraInfo(i, info);
      boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
      // Real names also end with the orientation; here they end with the facing, which
      // isFrontFacing relies on.
      names[i] = "Camera " + i + ", Facing " + (front ? "front" : "back");
    }
    return names;
  }

  public boolean isFrontFacing(String deviceName) {
    return deviceName.endsWith("front");
  }

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // The events handler is ignored, and the capturer needs no initialize() call before
    // startCapture, unlike the real Camera1Capturer.
    return new Capturer(Integer.parseInt(deviceName.substring(7, deviceName.indexOf(','))));
  }

  /** Opens its camera and runs its preview while capturing. */
  private static class Capturer implements CameraVideoCapturer {
    private int cameraId;
    private int width;
    private int height;
    private int framerate;
    private Camera camera;

    Capturer(int cameraId) {
      this.cameraId = cameraId;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
      camera = Camera.open(cameraId);
      Camera.Parameters parameters = camera.getParameters();
      parameters.setPreviewSize(width, height);
      camera.setParameters(parameters);
      camera.startPreview();
    }

    @Override
    public void stopCapture() {
      if (camera != null) {
        camera.stopPreview();
        camera.release();
        camera = null;
      }
    }

    @Override
    public void dispose() {
      stopCapture();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
      cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
      if (camera != null) {
        stopCapture();
        startCapture(width, height, framerate);
      }
    }
  }
}
