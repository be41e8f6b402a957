/*
 * Implements the room signaling in two phases. connectToRoom posts a join to the room server over
 * HTTP. It reads the client id, the ICE servers and any waiting offer and candidates from the JSON
 * answer, hands them to onConnectedToRoom, then opens the WebSocket. Once the socket opens,
 * register() announces the client and flushes the messages queued in the meantime. Every socket
 * callback is posted to the executor, so the fields are only touched on its thread.
 */
package com.bravevio.apprtc;

import android.util.Log;

import com.bravevio.apprtc.util.LooperExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * AppRTCClient over the room server: joins the room by HTTP, then carries the messages over the
 * room's WebSocket. All work and all events run on the executor's thread.
 */
public class WebSocketRTCClient implements AppRTCClient {
  private static final String TAG = "WSRTCClient";

  private final SignalingEvents events;
  /**
   * Started in the constructor and stopped by disconnectFromRoom, so one instance serves one room.
   */
  private final LooperExecutor executor;
  private final OkHttpClient http = new OkHttpClient();
  private RoomConnectionParameters room;
  private String clientId;
  private WebSocket socket;
  private boolean registered;
  // Messages sent before the WebSocket is registered.
  private final List<String> pending = new ArrayList<>();

  public WebSocketRTCClient(SignalingEvents events, LooperExecutor executor) {
    this.events = events;
    this.executor = executor;
    executor.start();
  }

  @Override
  public void connectToRoom(RoomConnectionParameters connectionParameters) {
    executor.execute(() -> {
      room = connectionParameters;
      try {
        join();
      } catch (IOException | JSONException e) {
        error("Room connection error: " + e.getMessage());
      }
    });
  }

  /**
   * Runs on the executor thread and blocks it for the whole HTTP round trip.
   */
  private void join() throws IOException, JSONException {
    String body;
    // The try block closes the response as soon as its body has been read.
    try (Response response = post(room.roomUrl + "/join/" + room.roomId)) {
      if (!response.isSuccessful()) {
        error("Room HTTP error: " + response.code());
        // The error is already reported. Returning here leaves clientId unset, so a later
        // disconnect sends no leave request.
        return;
      }
      body = response.body().string();
    }
    JSONObject json = new JSONObject(body);
    String result = json.getString("result");
    if (!result.equals("SUCCESS")) {
      error("Room response error: " + result);
      return;
    }
    JSONObject p = json.getJSONObject("params");
    clientId = p.getString("client_id");
    SessionDescription offer = null;
    List<IceCandidate> candidates = new ArrayList<>();
    JSONArray messages = p.getJSONArray("messages");
    for (int i = 0; i < messages.length(); i++) {
      // Each waiting message is itself a JSON text inside the array, so it is parsed a second
      // time.
      JSONObject msg = new JSONObject(messages.getString(i));
      String type = msg.getString("type");
      if (type.equals("offer")) {
        // A later offer in the list replaces an earlier one; all other types are skipped.
        offer = new SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp"));
      } else if (type.equals("candidate")) {
        candidates.add(toCandidate(msg));
      }
    }
    List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    JSONArray servers = p.getJSONArray("ice_servers");
    for (int i = 0; i < servers.length(); i++) {
      JSONObject s = servers.getJSONObject(i);
      // Username and credential may be absent, but a missing urls key fails the whole join with a
      // JSON error.
      iceServers.add(new PeerConnection.IceServer(
          s.getString("urls"), s.optString("username"), s.optString("credential")));
    }
    Log.d(TAG, "Joined room " + room.roomId + " as " + clientId);
    // Reported before the socket opens, so the caller may already send its offer or candidates;
    // those wait in pending until registration.
    events.onConnectedToRoom(new SignalingParameters(iceServers,
        Boolean.parseBoolean(p.getString("is_initiator")), clientId, p.getString("wss_url"),
        p.getString("wss_post_url"), offer, candidates));
    socket = http.newWebSocket(new Request.Builder().url(p.getString("wss_url")).build(),
        new WebSocketListener() {
          @Override
          public void onOpen(WebSocket webSocket, Response response) {
            // Moving to the executor keeps register() on the same thread as send(), so each
            // message is either queued before the flush or sent after it.
            executor.execute(() -> register());
          }

          @Override
          public void onMessage(WebSocket webSocket, String text) {
            executor.execute(() -> receive(text));
          }

          @Override
          public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            executor.execute(() -> error("WebSocket error: " + t.getMessage()));
          }
        });
  }

  private void register() {
    // Registration must be the first message. Everything sent before this point sits in pending
    // and goes out just after it, in order.
    socket.send(json("cmd", "register", "roomid", room.roomId, "clientid", clientId));
    registered = true;
    for (String msg : pending) {
      sendToSocket(msg);
    }
    pending.clear();
  }

  private void receive(String text) {
    try {
      JSONObject wrapper = new JSONObject(text);
      // Received messages arrive wrapped: either an error text, or the real message as a JSON
      // string under msg.
      String err = wrapper.optString("error");
      if (!err.isEmpty()) {
        error("WebSocket error message: " + err);
        return;
      }
      JSONObject msg = new JSONObject(wrapper.getString("msg"));
      String type = msg.getString("type");
      // Any type other than offer, answer, candidate or bye is ignored without an error.
      if (type.equals("offer") || type.equals("answer")) {
        events.onRemoteDescription(new SessionDescription(
            SessionDescription.Type.fromCanonicalForm(type), msg.getString("sdp")));
      } else if (type.equals("candidate")) {
        events.onRemoteIceCandidate(toCandidate(msg));
      } else if (type.equals("bye")) {
        events.onChannelClose();
      }
    } catch (JSONException e) {
      error("WebSocket message error: " + e.getMessage());
    }
  }

  @Override
  public void sendOfferSdp(final SessionDescription sdp) {
    sendSdp(sdp);
  }

  @Override
  public void sendAnswerSdp(final SessionDescription sdp) {
    sendSdp(sdp);
  }

  private void sendSdp(SessionDescription sdp) {
    executor.execute(() -> send(json("type", sdp.type.canonicalForm(), "sdp", sdp.description)));
  }

  @Override
  public void sendLocalIceCandidate(final IceCandidate candidate) {
    // Label holds the m-line index and id the mid, the same keys toCandidate reads back.
    executor.execute(() -> send(json("type", "candidate", "label", candidate.sdpMLineIndex,
        "id", candidate.sdpMid, "candidate", candidate.sdp)));
  }

  @Override
  public void disconnectFromRoom() {
    // The queued work and this last task still run; anything after the stop is dropped.
    executor.execute(() -> {
      // bye goes only over a registered socket; before registration it is dropped, not queued.
      if (registered) {
        sendToSocket(json("type", "bye"));
      }
      if (clientId != null) {
        try (Response response = post(room.roomUrl + "/leave/" + room.roomId + "/" + clientId)) {
          Log.d(TAG, "Left room " + room.roomId + ": " + response.code());
        } catch (IOException e) {
          Log.w(TAG, "Leave failed: " + e.getMessage());
        }
      }
      if (socket != null) {
        // 1000 is the WebSocket normal-closure code.
        socket.close(1000, "bye");
      }
    });
    executor.stop();
  }

  private void send(String msg) {
    if (registered) {
      sendToSocket(msg);
    } else {
      pending.add(msg);
    }
  }

  private void sendToSocket(String msg) {
    // Every outgoing message is wrapped as a send command, with the message itself as a JSON
    // string.
    socket.send(json("cmd", "send", "msg", msg));
  }

  private Response post(String url) throws IOException {
    // The join and leave endpoints receive an empty POST body.
    return http.newCall(new Request.Builder().url(url)
        .post(RequestBody.create(null, new byte[0])).build()).execute();
  }

  /** A JSON object text from its keys and values. */
  private static String json(Object... keysAndValues) {
    JSONObject json = new JSONObject();
    try {
      // Arguments alternate key and value, and keys must be strings, e.g. json("type", "bye")
      // gives {"type":"bye"}.
      for (int i = 0; i < keysAndValues.length; i += 2) {
        json.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      // Rethrowing unchecked lets callers build messages without a try block.
      throw new IllegalArgumentException(e);
    }
    return json.toString();
  }

  private static IceCandidate toCandidate(JSONObject msg) throws JSONException {
    return new IceCandidate(msg.getString("id"), msg.getInt("label"), msg.getString("candidate"));
  }

  private void error(String description) {
    Log.e(TAG, description);
    events.onChannelError(description);
  }
}
