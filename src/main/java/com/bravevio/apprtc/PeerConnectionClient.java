/*
 * Owns the WebRTC media of one call as a process-wide singleton. The order of use is
 * createPeerConnectionFactory, then createPeerConnection with the signaling result. After that
 * comes either createOffer, or setRemoteDescription followed by createAnswer. The SDP observer
 * sends each created local description out through the events and sets it. The peer-connection
 * observer passes local candidates, ICE state and the remote stream back. Remote candidates are
 * queued until a remote description is set. close() disposes all native objects, resets the
 * per-call fields and reports onPeerConnectionClosed, after which the sequence can start again.
 */
package com.bravevio.apprtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The media side of a call: the local microphone and camera tracks, the peer connection with its
 * offer/answer and ICE candidates, the remote tracks and the statistics. One shared instance
 * serves one call at a time; close() makes it ready for the next call.
 */
public class PeerConnectionClient {
  private static final String TAG = "PCRTCClient";
  private static final String STREAM_LABEL = "local";
  private static final String AUDIO_TRACK_ID = "local-audio";
  private static final String VIDEO_TRACK_ID = "local-video";
  private static final int DEFAULT_VIDEO_WIDTH = 1280;
  private static final int DEFAULT_VIDEO_HEIGHT = 720;
  private static final int DEFAULT_VIDEO_FPS = 30;

  /**
   * Eager singleton: every caller shares the fields below, so only one call can use them at a
   * time.
   */
  private static final PeerConnectionClient instance = new PeerConnectionClient();

  /**
   * One observer serves every create and set request, so its callbacks cannot tell which request
   * finished and look at the connection's state instead.
   */
  private final SDPObserver sdpObserver = new SDPObserver();
  private final PCObserver pcObserver = new PCObserver();
  private PeerConnectionParameters peerConnectionParameters;
  private PeerConnectionEvents events;
  private PeerConnectionFactory factory;
  private PeerConnection peerConnection;
  private AudioSource audioSource;
  private VideoSource videoSource;
  private CameraVideoCapturer videoCapturer;
  /**
   * The capture size and rate actually used, kept so startVideoSource can restart the camera with
   * the same values after stopVideoSource.
   */
  private int videoWidth;
  private int videoHeight;
  private int videoFps;
  private boolean videoSourceStopped;
  private VideoRenderer.Callbacks remoteRender;
  private AudioTrack remoteAudioTrack;
  /**
   * Remembered so that a remote audio track arriving later starts in the chosen state; close()
   * puts it back to on.
   */
  private boolean speakerEnabled = true;
  // Remote candidates that came before the remote description; null once it is set.
  private List<IceCandidate> queuedRemoteCandidates;
  private Handler statsHandler;
  private int statsPeriodMs;

  /**
   * Reposts itself after each request, so a single post keeps producing a report every
   * statsPeriodMs until enableStatsEvents or close removes it from the handler.
   */
  private final Runnable statsRunnable = new Runnable() {
    @Override
    public void run() {
      // The reports come back through the callback, not as the result of this call.
      peerConnection.getStats(reports -> events.onPeerConnectionStatsReady(reports), null);
      statsHandler.postDelayed(this, statsPeriodMs);
    }
  };

  /** The settings of one call. */
  public static class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final boolean loopback;
    public final boolean tracing;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoMaxBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final boolean captureToTexture;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean noAudioProcessing;
    public final boolean aecDump;
    public final boolean useOpenSLES;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
        boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES) {
      this.videoCallEnabled = videoCallEnabled;
      this.loopback = loopback;
      this.tracing = tracing;
      this.videoWidth = videoWidth;
      this.videoHeight = videoHeight;
      this.videoFps = videoFps;
      this.videoMaxBitrate = videoMaxBitrate;
      this.videoCodec = videoCodec;
      this.videoCodecHwAcceleration = videoCodecHwAcceleration;
      this.captureToTexture = captureToTexture;
      this.audioStartBitrate = audioStartBitrate;
      this.audioCodec = audioCodec;
      this.noAudioProcessing = noAudioProcessing;
      this.aecDump = aecDump;
      this.useOpenSLES = useOpenSLES;
    }
  }

  /** What the client reports, on the thread that caused it. */
  public interface PeerConnectionEvents {
    /** The local offer or answer, to send to the other peer. */
    void onLocalDescription(final SessionDescription sdp);

    /** A local ICE candidate, to send to the other peer. */
    void onIceCandidate(final IceCandidate candidate);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionStatsReady(final StatsReport[] reports);

    void onPeerConnectionError(final String description);
  }

  private PeerConnectionClient() {
  }

  public static PeerConnectionClient getInstance() {
    return instance;
  }

  public void createPeerConnectionFactory(Context context,
      PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
    this.peerConnectionParameters = peerConnectionParameters;
    this.events = events;
    // The factory has to exist before createPeerConnection, which builds every source, every track
    // and the connection from it.
    factory = new PeerConnectionFactory();
  }

  /**
   * Creates the peer connection with the signaling's ICE servers and adds the local stream: the
   * microphone always, the camera (shown in localRender) for video calls. Remote video goes to
   * remoteRender.
   */
  public void createPeerConnection(EglBase.Context renderEGLContext,
      VideoRenderer.Callbacks localRender, VideoRenderer.Callbacks remoteRender,
      AppRTCClient.SignalingParameters signalingParameters) {
    this.remoteRender = remoteRender;
    // A fresh list at each connection turns queuing on: candidates that arrive before the remote
    // description is set wait here.
    queuedRemoteCandidates = new ArrayList<>();
    peerConnection = factory.createPeerConnection(
        signalingParameters.iceServers, new MediaConstraints(), pcObserver);
    MediaStream mediaStream = factory.createLocalMediaStream(STREAM_LABEL);
    audioSource = factory.createAudioSource(new MediaConstraints());
    mediaStream.addTrack(factory.createAudioTrack(AUDIO_TRACK_ID, audioSource));
    // When no camera can be opened the error is reported, but the connection is still built with
    // audio only.
    if (peerConnectionParameters.videoCallEnabled) {
      videoCapturer = createCameraCapturer(
          new Camera1Enumerator(peerConnectionParameters.captureToTexture));
      if (videoCapturer == null) {
        reportError("Failed to open camera");
      } else {
        mediaStream.addTrack(createVideoTrack(localRender));
      }
    }
    peerConnection.addStream(mediaStream);
  }

  /** Starts the camera and makes its track, shown in localRender. */
  private VideoTrack createVideoTrack(VideoRenderer.Callbacks localRender) {
    // Each zero or negative setting falls back to its default, e.g. 0x0 at 0 fps becomes 1280x720
    // at 30 fps.
    videoWidth = peerConnectionParameters.videoWidth > 0
        ? peerConnectionParameters.videoWidth : DEFAULT_VIDEO_WIDTH;
    videoHeight = peerConnectionParameters.videoHeight > 0
        ? peerConnectionParameters.videoHeight : DEFAULT_VIDEO_HEIGHT;
    videoFps = peerConnectionParameters.videoFps > 0
        ? peerConnectionParameters.videoFps : DEFAULT_VIDEO_FPS;
    videoSource = factory.createVideoSource(videoCapturer);
    // Capture starts here, before the track joins the stream, so videoSourceStopped correctly
    // stays false.
    videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
    VideoTrack localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
    localVideoTrack.addRenderer(new VideoRenderer(localRender));
    return localVideoTrack;
  }

  /** The front camera, else the first one; null when the device has none. */
  private static CameraVideoCapturer createCameraCapturer(Camera1Enumerator enumerator) {
    String[] deviceNames = enumerator.getDeviceNames();
    // Any front-facing camera wins. Otherwise the first listed camera is used, and an empty list
    // gives null, which createPeerConnection reports as a camera failure.
    for (String deviceName : deviceNames) {
      if (enumerator.isFrontFacing(deviceName)) {
        return enumerator.createCapturer(deviceName, null);
      }
    }
    return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
  }

  public void createOffer() {
    // The result reaches SDPObserver.onCreateSuccess, which sends it out and sets it as the local
    // description.
    peerConnection.createOffer(sdpObserver, new MediaConstraints());
  }

  public void createAnswer() {
    // Meaningful only after the remote offer has been set; the answer then takes the same path as
    // an offer.
    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
  }

  public void setRemoteDescription(SessionDescription sdp) {
    // Success shows up in SDPObserver.onSetSuccess, which then adds the queued candidates.
    peerConnection.setRemoteDescription(sdpObserver, sdp);
  }

  public void addRemoteIceCandidate(IceCandidate candidate) {
    // Candidates are queued while a list exists, that is, from createPeerConnection until the
    // remote description is set. After that each candidate goes straight to the connection.
    if (queuedRemoteCandidates != null) {
      queuedRemoteCandidates.add(candidate);
    } else {
      peerConnection.addIceCandidate(candidate);
    }
  }

  /** Reports the statistics through onPeerConnectionStatsReady every periodMs while enabled. */
  public void enableStatsEvents(boolean enable, int periodMs) {
    // The handler runs on the main looper, so statistics are requested from the main thread.
    if (statsHandler == null) {
      statsHandler = new Handler(Looper.getMainLooper());
    }
    // Removing first means a repeated enable never leaves two loops running, and a disable needs
    // nothing more than this line.
    statsHandler.removeCallbacks(statsRunnable);
    statsPeriodMs = periodMs;
    if (enable) {
      // The first report is requested at once, and the later ones every periodMs.
      statsHandler.post(statsRunnable);
    }
  }

  public void stopVideoSource() {
    // The flag makes a repeated stop or start do nothing. Both also do nothing in audio-only
    // calls, where there is no capturer.
    if (videoCapturer != null && !videoSourceStopped) {
      stopCapture();
      videoSourceStopped = true;
    }
  }

  public void startVideoSource() {
    if (videoCapturer != null && videoSourceStopped) {
      videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
      videoSourceStopped = false;
    }
  }

  public void switchCamera() {
    if (videoCapturer != null) {
      // No result handler is passed, so the success or failure of the switch is not reported.
      videoCapturer.switchCamera(null);
    }
  }

  /** Turns the remote audio on or off. */
  public void setSpeakerEnabled(boolean enable) {
    speakerEnabled = enable;
    if (remoteAudioTrack != null) {
      remoteAudioTrack.setEnabled(enable);
    }
  }

  /** Disposes everything of the call and reports onPeerConnectionClosed. */
  public void close() {
    // Statistics stop first, so the repeating task cannot reach the connection after it is
    // disposed.
    if (statsHandler != null) {
      statsHandler.removeCallbacks(statsRunnable);
      statsHandler = null;
    }
    // The connection goes before the sources it uses, and the factory that made them all goes
    // last.
    if (peerConnection != null) {
      peerConnection.dispose();
      peerConnection = null;
    }
    if (audioSource != null) {
      audioSource.dispose();
      audioSource = null;
    }
    if (videoCapturer != null) {
      videoCapturer.dispose();
      videoCapturer = null;
    }
    if (videoSource != null) {
      videoSource.dispose();
      videoSource = null;
    }
    if (factory != null) {
      factory.dispose();
      factory = null;
    }
    // Per-call state goes back to its start values, so the shared instance is ready for the next
    // createPeerConnectionFactory.
    videoSourceStopped = false;
    remoteRender = null;
    remoteAudioTrack = null;
    speakerEnabled = true;
    queuedRemoteCandidates = null;
    events.onPeerConnectionClosed();
  }

  private void stopCapture() {
    try {
      videoCapturer.stopCapture();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void reportError(String errorMessage) {
    Log.e(TAG, "Peerconnection error: " + errorMessage);
    events.onPeerConnectionError(errorMessage);
  }

  // Implementation detail: observe ICE and stream changes of the peer connection.
  private class PCObserver implements PeerConnection.Observer {
    @Override
    public void onIceCandidate(IceCandidate candidate) {
      events.onIceCandidate(candidate);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
      Log.d(TAG, "IceConnectionState: " + newState);
      // Only CONNECTED, DISCONNECTED and FAILED are reported; every other state is only logged.
      if (newState == PeerConnection.IceConnectionState.CONNECTED) {
        events.onIceConnected();
      } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
          || newState == PeerConnection.IceConnectionState.FAILED) {
        events.onIceDisconnected();
      }
    }

    @Override
    public void onAddStream(MediaStream stream) {
      // Only the first audio track and the first video track of the remote stream are used; the
      // audio track takes the current speaker setting.
      if (!stream.audioTracks.isEmpty()) {
        remoteAudioTrack = stream.audioTracks.get(0);
        remoteAudioTrack.setEnabled(speakerEnabled);
      }
      if (!stream.videoTracks.isEmpty()) {
        stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
      }
    }
  }

  // Implementation detail: sends the created local SDP out and sets it, and adds the queued
  // remote candidates once the remote SDP is set.
  private class SDPObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sdp) {
      // Sent before it is set, so the other peer gets it ahead of the candidates it gathers.
      events.onLocalDescription(sdp);
      peerConnection.setLocalDescription(sdpObserver, sdp);
    }

    @Override
    public void onSetSuccess() {
      // This runs after both the local and the remote set. The remote-description check makes the
      // flush wait for the remote one. The field is cleared before the loop, so
      // addRemoteIceCandidate passes later candidates straight through.
      if (queuedRemoteCandidates != null && peerConnection.getRemoteDescription() != null) {
        List<IceCandidate> candidates = queuedRemoteCandidates;
        queuedRemoteCandidates = null;
        for (IceCandidate candidate : candidates) {
          peerConnection.addIceCandidate(candidate);
        }
      }
    }

    @Override
    public void onCreateFailure(String error) {
      // Both failures go to onPeerConnectionError; the connection itself is left as it is.
      reportError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(String error) {
      reportError("setSDP error: " + error);
    }
  }
}
