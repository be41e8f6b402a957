/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A connection to one remote peer: descriptions, ICE candidates and media streams. */
public class PeerConnection {
  /** A STUN or TURN server that the signaling gave. */
  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri) {
      this(uri, "", "");
    }

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }
  }

  /**
   * Real WebRTC also has CHECKING and COMPLETED, which this stub never reports.
   */
  public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  /** What the connection reports to its owner. */
  public interface Observer {
    /**
     * The real Observer has more callbacks, such as signaling and gathering changes; this stub
     * reports only these three.
     */
    void onIceConnectionChange(IceConnectionState newState);

    void onIceCandidate(IceCandidate candidate);

    void onAddStream(MediaStream stream);
  }

  private static int nextPort = 50000;

  private final List<IceServer> iceServers;
  private final Observer observer;
  private final List<MediaStream> localStreams = new ArrayList<>();
  private MediaStream remoteStream;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private int localCandidates;
  private int remoteCandidates;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;

  PeerConnection(List<IceServer> iceServers, Observer observer) {
    this.iceServers = iceServers;
    this.observer = observer;
  }

  public boolean addStream(MediaStream stream) {
    return localStreams.add(stream);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    createDescription(sdpObserver, SessionDescription.Type.OFFER, null);
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    boolean offered = remoteDescription != null
        && remoteDescription.type == SessionDescription.Type.OFFER;
    createDescription(sdpObserver, SessionDescription.Type.ANSWER,
        offered ? null : "No remote offer to answer");
  }

  /** SDP with one m-line per local track, each stream's audio tracks before its video tracks. */
  private void createDescription(SdpObserver sdpObserver, SessionDescription.Type type,
      String error) {
    if (iceConnectionState == IceConnectionState.CLOSED || error != null) {
      sdpObserver.onCreateFailure(error == null ? "PeerConnection is closed" : error);
      return;
    }
    // The SDP is assembled here with a loopback origin and placeholder ports, not negotiated by a
    // native engine, and any MediaConstraints are ignored.
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + hashCode() + " 2 IN IP4 127.0.0.1\r\n"
        + "s=-\r\nt=0 0\r\n");
    int index = 0;
    for (MediaStream stream : localStreams) {
      List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
      tracks.addAll(stream.videoTracks);
      for (MediaStreamTrack track : tracks) {
        sdp.append("m=").append(track.kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
            .append("c=IN IP4 0.0.0.0\r\na=mid:").append(track.kind).append(index++).append("\r\n")
            .append("a=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
      }
    }
    sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.toString()));
  }

  /** Sets the local description, then gathers one host candidate per m-line. */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    if (iceConnectionState == IceConnectionState.CLOSED) {
      sdpObserver.onSetFailure("PeerConnection is closed");
      return;
    }
    localDescription = sdp;
    sdpObserver.onSetSuccess();
    List<String[]> media = media(sdp.description);
    for (int i = 0; i < media.size(); i++) {
      localCandidates++;
      // Candidates are reported at once on the caller's thread after onSetSuccess, one loopback
      // host candidate per m-line with ports from a shared static counter; real gathering is
      // asynchronous and uses the ICE servers.
      observer.onIceCandidate(new IceCandidate(media.get(i)[3], i, "candidate:" + localCandidates
          + " 1 udp 2122260223 127.0.0.1 " + nextPort++ + " typ host"));
    }
    checkConnected();
  }

  /** Sets the remote description; the first one gives the remote stream of its m-lines. */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    List<String[]> media = media(sdp.description);
    String error = iceConnectionState == IceConnectionState.CLOSED ? "PeerConnection is closed"
        : media.isEmpty() ? "Remote SDP has no m-line"
        : sdp.type == SessionDescription.Type.ANSWER
            && (localDescription == null || localDescription.type != SessionDescription.Type.OFFER)
            ? "No local offer for this answer" : null;
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    remoteDescription = sdp;
    if (remoteStream == null) {
      remoteStream = new MediaStream(media.get(0)[1]);
      for (String[] m : media) {
        if (m[0].equals("audio")) {
          remoteStream.addTrack(new AudioTrack(m[2]));
        } else if (m[0].equals("video")) {
          remoteStream.addTrack(new VideoTrack(m[2]));
        }
      }
      observer.onAddStream(remoteStream);
    }
    sdpObserver.onSetSuccess();
    checkConnected();
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** Adds a remote candidate; false while there is no remote description. */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (iceConnectionState == IceConnectionState.CLOSED || remoteDescription == null) {
      return false;
    }
    remoteCandidates++;
    checkConnected();
    return true;
  }

  /** One report about the connection, from its own counters. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    if (iceConnectionState == IceConnectionState.CLOSED) {
      return false;
    }
    // One report is built from local counters and the track argument is ignored, where the real
    // engine gives native measurements.
    statsObserver.onComplete(new StatsReport[] {new StatsReport("conn-" + hashCode(),
        "peerConnection", System.currentTimeMillis(), new StatsReport.Value[] {
          new StatsReport.Value("iceConnectionState", iceConnectionState.name()),
          new StatsReport.Value("iceServers", String.valueOf(iceServers.size())),
          new StatsReport.Value("localDescription", typeOf(localDescription)),
          new StatsReport.Value("remoteDescription", typeOf(remoteDescription)),
          new StatsReport.Value("localCandidates", String.valueOf(localCandidates)),
          new StatsReport.Value("remoteCandidates", String.valueOf(remoteCandidates))})});
    return true;
  }

  public void close() {
    if (iceConnectionState != IceConnectionState.CLOSED) {
      setIceConnectionState(IceConnectionState.DISCONNECTED);
      setIceConnectionState(IceConnectionState.CLOSED);
    }
  }

  /** Closes the connection and lets go of its streams. */
  public void dispose() {
    close();
    localStreams.clear();
    remoteStream = null;
  }

  private void checkConnected() {
    if (iceConnectionState == IceConnectionState.NEW && localDescription != null
        && remoteDescription != null && remoteCandidates > 0) {
      setIceConnectionState(IceConnectionState.CONNECTED);
    }
  }

  private void setIceConnectionState(IceConnectionState state) {
    iceConnectionState = state;
    observer.onIceConnectionChange(state);
  }

  private static String typeOf(SessionDescription sdp) {
    return sdp == null ? "none" : sdp.type.canonicalForm();
  }

  /** The m-lines of an SDP text: kind, stream label, track id (from a=msid) and mid of each. */
  private static List<String[]> media(String sdp) {
    List<String[]> media = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      String[] last = media.isEmpty() ? null : media.get(media.size() - 1);
      if (line.startsWith("m=")) {
        String kind = line.substring(2).split(" ")[0];
        media.add(new String[] {kind, "default", kind, kind});
      } else if (last != null && line.startsWith("a=msid:") && line.indexOf(' ') > 0) {
        last[1] = line.substring(7, line.indexOf(' '));
        last[2] = line.substring(line.indexOf(' ') + 1);
      } else if (last != null && line.startsWith("a=mid:")) {
        last[3] = line.substring(6);
      }
    }
    return media;
  }
}
