/*
 * Checks an answering, audio-only peer connection. The connection is built with a recorder of
 * callbacks, fed a remote candidate before the offer, and then asked for an answer. The recorder
 * turns each callback into a word in events, so the order of the callbacks is checked as one list,
 * and it keeps the last local description so its text can be inspected.
 */
package com.bravevio.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The answering side of an audio call, driven as CallActivity drives it. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {

    private final List<String> events = new ArrayList<>();
    private SessionDescription localSdp;

    private final PeerConnectionClient.PeerConnectionEvents recorder = new PeerConnectionClient.PeerConnectionEvents() {
        @Override
        public void onLocalDescription(SessionDescription sdp) {
            localSdp = sdp;
            events.add(sdp.type.canonicalForm());
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.add("candidate");
        }

        @Override
        public void onIceConnected() {
            events.add("connected");
        }

        @Override
        public void onIceDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onPeerConnectionClosed() {
            events.add("closed");
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
        }

        @Override
        public void onPeerConnectionError(String description) {
            events.add("error");
        }
    };

    /**
     * Creates the factory before the connection, and both report every callback to the same
     * recorder.
     */
    private PeerConnectionClient answeringCall() {
        PeerConnectionClient client = PeerConnectionClient.getInstance();
        client.createPeerConnectionFactory(RuntimeEnvironment.getApplication(), new PeerConnectionClient.PeerConnectionParameters(
                false, false, false, 0, 0, 0, 1700, "VP8", true, false, 32, "OPUS", false, false, false), recorder);
        client.createPeerConnection(null, null, null, new AppRTCClient.SignalingParameters(
                Collections.emptyList(), false, "2", null, null, null, null));
        return client;
    }

    @Test
    public void candidatesBeforeTheOfferWaitForItThenTheCallConnects() {
        PeerConnectionClient client = answeringCall();
        // The candidate comes before any remote description, so it must be held back and applied
        // after the offer.
        client.addRemoteIceCandidate(new IceCandidate("audio0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        client.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER,
                "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        assertFalse(events.contains("connected"));
        client.createAnswer();
        assertEquals(List.of("answer", "candidate", "connected"), events);
        // The offer lists both audio and video, yet the answer must describe audio alone.
        assertFalse("an audio call sends no video", localSdp.description.contains("m=video"));

        client.close();
        assertEquals("closed", events.get(events.size() - 1));
        // Clears events so that only the new connection's callbacks count.
        events.clear();
        // A second connection asked to answer with no offer set must report only an error.
        answeringCall().createAnswer();
        assertEquals(List.of("error"), events);
    }
}
