/*
 * Drives the call screen end to end from the Dart side. Each test sends startRoom through the
 * flutter_apprtc channel, builds the CallActivity the plugin launched, and then lets a second
 * signaling client join the same room to answer. One room server on a free local port serves the
 * whole class, so every startRoom takes a fresh room number. The app's calls back to Dart are
 * recorded in order and read as update results, while the paused main looper's clock is advanced
 * to reach the call timers.
 */
package com.bravevio.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevio.apprtc.util.LooperExecutor;
import com.bravevio.flutter_apprtc.FlutterApprtcPlugin;
import com.bravevio.flutter_apprtc.R;
import com.calvetec.lovebattery.Dart;
import com.calvetec.lovebattery.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import roomserver.RoomServer;

/**
 * Calls as Dart starts them, with the room server replacement running and the other peer played
 * by a second client of it. The call screen's package is instrumented, so that its clock is
 * Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bravevio.apprtc")
public class CallTest {

    private static RoomServer server;
    private static String roomUrl;
    /**
     * Counts the rooms made so far: startRoom uses the next number and Peer(rooms) joins the one
     * it just made, so no test meets a room left over from an earlier test.
     */
    private static int rooms;

    private MainActivity main;
    private BinaryMessenger messenger;
    private List<MethodCall> toDart;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binds port 0 to learn a free port, closes the socket, and asks again while the port is
        // above 65000.
        do {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        } while (port > 65000);
        server = RoomServer.start(port);
        roomUrl = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void startApp() {
        // Registers camera 0 as front-facing and camera 1 with the default facing, back, so
        // switching cameras has a second camera to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // A fresh MainActivity per test brings a new Flutter engine and messenger, and toDart
        // starts empty.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        toDart = Dart.listen(messenger, "flutter_apprtc");
    }

    /** Dart's "startRoom" for a new room; the plugin starts CallActivity. */
    private CallActivity startRoom(String type) {
        // All values go as strings, as Dart sends them; the no-connection test waits 32 s, past
        // the 30 given as video_max_delay, and balloon_list supplies the gift counts the popup
        // shows.
        Dart.Reply reply = Dart.call(messenger, "flutter_apprtc", "startRoom", "room", "room" + (++rooms),
                "server_address", roomUrl, "p_userid", "f200", "p_nickname", "Sora", "type", type,
                "callkind", "send", "p_age", "24", "p_sex", "f", "p_profile_img_url", "",
                "p_img_confirm", "1", "balloon_list", "1:2:4:8:16:32", "balloon_point", "100:0",
                "video_max_delay", "30", "timePaycall", "10");
        // The activity start is only recorded, so the test takes the intent and builds the
        // CallActivity itself.
        assertTrue(reply.answered);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /** The "result" of each update Dart got on "onVideoAudioListener". */
    private List<String> updates() {
        List<String> results = new ArrayList<>();
        for (MethodCall call : toDart) {
            // Fails the test if the app invokes any other method on the channel, so updates() also
            // checks that nothing unexpected went to Dart.
            assertEquals("onVideoAudioListener", call.method);
            results.add(((Map<?, ?>) call.arguments).get("result").toString());
        }
        return results;
    }

    private static boolean visible(CallActivity call, int id) {
        return call.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a button where its word stands, as a user would; returns the word, which must show. */
    private static String tapWordOn(CallActivity call, int id) {
        // The icon's parent is taken as the button, and the button's second child as the label the
        // user reads.
        ViewGroup button = (ViewGroup) call.findViewById(id).getParent();
        TextView word = (TextView) button.getChildAt(1);
        assertTrue(word.isShown());
        // Down and up are sent at half the label's width and height, in the button's coordinates,
        // with zero event times and no meta state.
        float x = word.getWidth() / 2f, y = word.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return word.getText().toString();
    }

    /** The other peer: joins the room second and answers the waiting offer. */
    private static class Peer implements AppRTCClient.SignalingEvents {
        /**
         * The peer has its own client on its own LooperExecutor, apart from the app's, so the
         * server sees two members in the room.
         */
        final WebSocketRTCClient client = new WebSocketRTCClient(this, new LooperExecutor());
        volatile boolean joined;
        volatile String error;

        Peer(int room) {
            client.connectToRoom(new AppRTCClient.RoomConnectionParameters(roomUrl, "room" + room, false));
        }

        @Override
        public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
            joined = true;
            // A peer that joins after the offer gets it in the join answer rather than as a
            // message, and both paths lead to the same answer.
            if (params.offerSdp != null) {
                onRemoteDescription(params.offerSdp);
            }
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            if (sdp.type == SessionDescription.Type.OFFER) {
                // Only offers are answered, with a minimal audio-only description and one local
                // host candidate whose mid, audio0, matches it.
                client.sendAnswerSdp(new SessionDescription(SessionDescription.Type.ANSWER,
                        "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:audio0\r\n"));
                client.sendLocalIceCandidate(new IceCandidate("audio0", 0, "candidate:9 1 udp 1 127.0.0.1 9 typ host"));
            }
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
        }

        @Override
        public void onChannelClose() {
        }

        @Override
        public void onChannelError(String description) {
            error = description;
        }
    }

    private CallActivity connectedCall(String type) {
        CallActivity call = startRoom(type);
        // Waiting for the start update before the peer joins keeps the app first in the room, so
        // the app is the side that offers.
        Dart.idleUntil(() -> updates().contains("start"));
        new Peer(rooms);
        // Either view showing means the call connected: the video container for video calls, the
        // chat clock for audio ones.
        Dart.idleUntil(() -> visible(call, R.id.rl_video_container) || visible(call, R.id.tv_chat_time));
        return call;
    }

    @Test
    public void startRoomConnectsToThePeerAndReportsTheCallToDart() {
        CallActivity call = startRoom("video");
        assertEquals("Sora", ((TextView) call.findViewById(R.id.tv_nick)).getText().toString());
        // An empty profile image URL with p_sex f leaves the default woman picture.
        assertEquals(R.drawable.ic_def_woman,
                shadowOf(((CircleImageView) call.findViewById(R.id.iv_profile)).getDrawable()).getCreatedFromResId());
        // The third gift shows balloon_list's third entry, 4; the sixth gift's points are its
        // sixth entry, 32, times balloon_point's first value, 100, giving 3200.
        assertEquals("4개", ((TextView) call.findViewById(R.id.txv_gift3_count)).getText().toString());
        assertEquals("3200P", ((TextView) call.findViewById(R.id.txv_gift6_point)).getText().toString());
        assertTrue(visible(call, R.id.v_video_bg));

        Dart.idleUntil(() -> updates().contains("start"));
        new Peer(rooms);
        Dart.idleUntil(() -> visible(call, R.id.rl_video_container));
        // Once connected, the peer's info panel hides and the in-call clock shows.
        assertFalse(visible(call, R.id.lly_peer_info));
        assertTrue(visible(call, R.id.tv_chat_time1));

        // Advances the paused looper's clock: ten seconds after connecting, the first calcPoint
        // has gone to Dart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00 : 09", ((TextView) call.findViewById(R.id.tv_chat_time1)).getText().toString());
        assertEquals(List.of("start", "calcPoint"), updates());
        // Fifty more seconds, sixty after connecting, add a second calcPoint and the first
        // calcScore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(List.of("start", "calcPoint", "calcPoint", "calcScore"), updates());
    }

    @Test
    public void audioCallShowsTheAudioLayoutOnceConnected() {
        CallActivity call = connectedCall("audio");
        assertTrue(visible(call, R.id.v_audio_bg));
        assertTrue(visible(call, R.id.rly_audio_control));
        assertFalse(visible(call, R.id.rly_control_left));
        assertFalse(visible(call, R.id.tv_connect_status));
        // The audio layout has its own speaker button, and tapping it switches that button to the
        // sound-off icon.
        assertEquals("스피커", tapWordOn(call, R.id.iv_speaker1));
        assertEquals(R.drawable.ic_audio_sound_off,
                shadowOf(((android.widget.ImageView) call.findViewById(R.id.iv_speaker1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noConnectionWithinTheDelayEndsTheCall() {
        CallActivity call = startRoom("audio");
        Dart.idleUntil(() -> updates().contains("start"));
        // 32 s passes the 30 given as video_max_delay while no peer is in the room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals("상대방과 연결할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("start", "end"), updates());
        assertTrue(call.isFinishing());
    }

    @Test
    public void endRoomEndsTheCallOnce() {
        CallActivity call = connectedCall("video");
        // Both endRoom calls are answered, but the second must add no further end update.
        assertTrue(Dart.call(messenger, "flutter_apprtc", "endRoom").answered);
        assertTrue(Dart.call(messenger, "flutter_apprtc", "endRoom").answered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "end"), updates());
        assertTrue(call.isFinishing());
        // The point and score clocks, due 10 s and 60 s after the connection, stop for good.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Duration.ZERO means the main looper has nothing left scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void receiveBalloonToastsAndAnimates() {
        CallActivity call = connectedCall("video");
        assertTrue(Dart.call(messenger, "flutter_apprtc", "receiveBalloon", "candy", "8").answered);
        assertEquals("별풍선 8개를 받았습니다.", ShadowToast.getTextOfLatestToast());
        // A non-null animation shows that the bubble animation was started on the view.
        assertTrue(call.findViewById(R.id.iv_bubble).getAnimation() != null);
    }

    @Test
    public void giftPopupSendsTheChosenCount() {
        CallActivity call = connectedCall("video");
        // The click handlers are called with a null view, so they must not depend on their
        // argument.
        call.onClickGift(null);
        assertTrue(visible(call, R.id.lly_candy_popup));
        ((View) call.findViewById(R.id.txv_gift4_count).getParent()).performClick();
        assertTrue(call.findViewById(R.id.txv_gift4_count).isSelected());
        assertFalse(call.findViewById(R.id.txv_gift1_count).isSelected());
        call.onClickSendCandy(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(call, R.id.lly_candy_popup));
        // The newest call to Dart carries the chosen count, balloon_list's fourth entry, 8.
        MethodCall candy = toDart.get(toDart.size() - 1);
        assertEquals("8", ((Map<?, ?>) candy.arguments).get("candy"));

        // Reopening the popup and closing it without sending must hide it as well.
        call.onClickGift(null);
        call.onClickClosePopup(null);
        assertFalse(visible(call, R.id.lly_candy_popup));
    }

    @Test
    public void controlsMuteSpeakerSwitchSwapAndEnd() {
        CallActivity call = connectedCall("video");
        AudioManager audio = call.getSystemService(AudioManager.class);
        // While the call runs, the audio manager stays in communication mode; ending the call must
        // restore normal mode and unmute the microphone.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("마이크", tapWordOn(call, R.id.iv_mic));
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.iv_speaker).performClick();
        assertEquals(R.drawable.ic_call_sound_off,
                shadowOf(((android.widget.ImageView) call.findViewById(R.id.iv_speaker)).getDrawable()).getCreatedFromResId());
        // Remembers the open camera id; the rotate click must open the other of the two cameras
        // registered in startApp.
        int camera = ShadowCamera.getLastOpenedCameraId();
        call.findViewById(R.id.iv_rotate_camera).performClick();
        assertTrue(camera != ShadowCamera.getLastOpenedCameraId());
        // Clicking the small local view makes the remote view clickable in its turn.
        call.findViewById(R.id.local_video_view).performClick();
        assertTrue(call.findViewById(R.id.remote_video_view).hasOnClickListeners());

        // A back press followed by the end button must still give a single end update.
        call.onBackPressed();
        call.onClickCallEnd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "end"), updates());
        assertTrue(call.isFinishing());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void signalingErrorShowsConnectionErrorAndOkEnds() {
        // Two clients fill the room the next startRoom will use before the app joins, so the app's
        // join fails with a signaling error.
        Peer first = new Peer(rooms + 1);
        Peer second = new Peer(rooms + 1);
        Dart.idleUntil(() -> first.joined && second.joined);
        CallActivity call = startRoom("audio");
        Dart.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates().contains("end"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void pluginForwardsUpdatesUntilDetached() {
        // Sends the same broadcast CallActivity sends, with time as an int extra.
        Intent update = new Intent(CallActivity.ACTION_UPDATE).putExtra(CallActivity.EXTRA_UPDATE, "calcPoint")
                .putExtra(CallActivity.EXTRA_KIND, "send").putExtra(CallActivity.EXTRA_TYPE, "audio").putExtra(CallActivity.EXTRA_TIME, 42);
        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcasts =
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main);
        broadcasts.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // The plugin forwards the extras to Dart as a map under result, kind, type and time,
        // turning the int 42 into the string 42.
        assertEquals(Map.of("result", "calcPoint", "kind", "send", "type", "audio", "time", "42"), toDart.get(0).arguments);

        // Once the plugin is removed from the engine its receiver must forward nothing, so the
        // count stays at one.
        main.getFlutterEngine().getPlugins().remove(FlutterApprtcPlugin.class);
        broadcasts.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, toDart.size());
    }
}
