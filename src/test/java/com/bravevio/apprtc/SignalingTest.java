/*
 * Runs two signaling clients against a local room server to check how messages are delivered and
 * how the channel closes, and runs one client against a port where nothing listens. Each client
 * reports to an Events recorder. The test thread polls the recorders through Dart.idleUntil, which
 * idles the main looper while the clients do their work.
 */
package com.bravevio.apprtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravevio.apprtc.util.LooperExecutor;
import com.calvetec.lovebattery.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roomserver.RoomServer;

/** The signaling client's rules: messages that wait for the joiner, bye, an unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest {

    /** Records what one client reports. */
    private static class Events implements AppRTCClient.SignalingEvents {
        /**
         * A thread-safe list, since callbacks may add to it while the test thread polls it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Set on join, so non-null means the join answer has arrived.
         */
        volatile AppRTCClient.SignalingParameters params;

        @Override
        public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
            this.params = params;
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            seen.add(sdp.type.canonicalForm());
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            seen.add(candidate.sdp);
        }

        @Override
        public void onChannelClose() {
            seen.add("close");
        }

        @Override
        public void onChannelError(String description) {
            seen.add("error: " + description);
        }
    }

    /**
     * Binds port 0 for a free port and releases it at once, so a server can take it or, if it is
     * left unused, nothing listens there.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void messagesWaitForTheJoinerAndByeClosesTheChannel() throws Exception {
        int port = freePort();
        RoomServer server = RoomServer.start(port);
        AppRTCClient.RoomConnectionParameters room =
                new AppRTCClient.RoomConnectionParameters("http://127.0.0.1:" + port, "r", false);
        Events first = new Events();
        WebSocketRTCClient caller = new WebSocketRTCClient(first, new LooperExecutor());
        caller.connectToRoom(room);
        // The offer and candidate are sent right after connecting, before the join is confirmed
        // and before any second member exists.
        caller.sendOfferSdp(new SessionDescription(SessionDescription.Type.OFFER, "v=0"));
        caller.sendLocalIceCandidate(new IceCandidate("audio", 0, "candidate:1"));
        Dart.idleUntil(() -> first.params != null);

        Events second = new Events();
        WebSocketRTCClient joiner = new WebSocketRTCClient(second, new LooperExecutor());
        joiner.connectToRoom(room);
        // What the caller sent before the joiner came reaches it in the join answer or on register.
        Dart.idleUntil(() -> second.params != null
                && (second.params.offerSdp != null || second.seen.contains("offer"))
                && (!second.params.iceCandidates.isEmpty() || second.seen.contains("candidate:1")));
        assertTrue(first.params.initiator);
        assertFalse(second.params.initiator);

        // The answer travels the other way, to the caller, who is already registered.
        joiner.sendAnswerSdp(new SessionDescription(SessionDescription.Type.ANSWER, "v=0"));
        Dart.idleUntil(() -> first.seen.contains("answer"));
        // The caller's disconnect must reach the joiner as a channel close.
        caller.disconnectFromRoom();
        Dart.idleUntil(() -> second.seen.contains("close"));
        joiner.disconnectFromRoom();
        server.stop();
    }

    @Test
    public void unreachableRoomServerIsAChannelError() throws Exception {
        Events events = new Events();
        new WebSocketRTCClient(events, new LooperExecutor()).connectToRoom(
                new AppRTCClient.RoomConnectionParameters("http://127.0.0.1:" + freePort(), "r", false));
        Dart.idleUntil(() -> !events.seen.isEmpty());
        // The first report must be the channel error rather than a close.
        assertTrue(events.seen.get(0).startsWith("error: Room connection error"));
    }
}
