/*
 * Declares the signaling contract of a call. A caller passes RoomConnectionParameters to
 * connectToRoom and gets SignalingParameters back through SignalingEvents.onConnectedToRoom. From
 * then on it sends its own offer or answer and its local candidates with the send methods, while
 * the remote ones arrive as SignalingEvents callbacks. disconnectFromRoom ends the session;
 * onChannelClose reports the other side leaving, and onChannelError reports any failure.
 */
package com.bravevio.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * The signaling side of a call: joins a room on the room server and carries the SDP and ICE
 * candidates between the two peers.
 */
public interface AppRTCClient {

  /** Where to connect: the room server's URL and the room's id. */
  class RoomConnectionParameters {
    public final String roomUrl;
    public final String roomId;
    public final boolean loopback;

    public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback) {
      this.roomUrl = roomUrl;
      this.roomId = roomId;
      this.loopback = loopback;
    }
  }

  /** Joins the room; the answer comes through SignalingEvents.onConnectedToRoom. */
  void connectToRoom(RoomConnectionParameters connectionParameters);

  void sendOfferSdp(final SessionDescription sdp);

  void sendAnswerSdp(final SessionDescription sdp);

  void sendLocalIceCandidate(final IceCandidate candidate);

  void disconnectFromRoom();

  /** What the room server answered to the join. */
  class SignalingParameters {
    public final List<PeerConnection.IceServer> iceServers;
    /**
     * True for the peer that makes the offer; a joiner that is not the initiator answers the offer
     * waiting in offerSdp.
     */
    public final boolean initiator;
    /**
     * The id this peer got from the room's join answer.
     */
    public final String clientId;
    /**
     * The WebSocket address the messages travel on after the join; wssPostUrl is passed along
     * beside it.
     */
    public final String wssUrl;
    public final String wssPostUrl;
    /** The offer that waited in the room for a joiner that is not the initiator, or null. */
    public final SessionDescription offerSdp;
    /** The candidates that waited in the room, or null. */
    public final List<IceCandidate> iceCandidates;

    public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
        String clientId, String wssUrl, String wssPostUrl, SessionDescription offerSdp,
        List<IceCandidate> iceCandidates) {
      this.iceServers = iceServers;
      this.initiator = initiator;
      this.clientId = clientId;
      this.wssUrl = wssUrl;
      this.wssPostUrl = wssPostUrl;
      this.offerSdp = offerSdp;
      this.iceCandidates = iceCandidates;
    }
  }

  /** What the signaling reports, on the client's own thread. */
  interface SignalingEvents {
    void onConnectedToRoom(final SignalingParameters params);

    void onRemoteDescription(final SessionDescription sdp);

    void onRemoteIceCandidate(final IceCandidate candidate);

    void onChannelClose();

    void onChannelError(final String description);
  }
}
