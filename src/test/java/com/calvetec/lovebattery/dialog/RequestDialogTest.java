/*
 * Robolectric tests of RequestDialog, the incoming-call screen: each test builds it from an intent
 * like the one a push opens, then checks what it shows, that it rings and vibrates, and which
 * backend call follows accept, refuse, close, back or twenty silent seconds. Backend.received and
 * Backend.awaitCalls read the calls the backend got after Backend.pointAppAt in setUp, and
 * Dart.idleUntil waits for the dialog's asynchronous steps.
 */
package com.calvetec.lovebattery.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetec.lovebattery.Backend;
import com.calvetec.lovebattery.Dart;
import com.calvetec.lovebattery.MainActivity;
import com.calvetec.lovebattery.R;
import com.calvetec.lovebattery.util.PreferenceMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RequestDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Backend.pointAppAt(app);
        // Robolectric's shadow player rejects a data source it has no media info for, so the ring
        // sound is registered as 1500 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.video_call_sound),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    /** The dialog as the push service opens it: Sora (f200) calls Junho (m200). */
    private RequestDialog open(String type, String sex, String imgUrl, String imgConfirm) {
        // Extras starting with my describe the called user and the rest describe the caller; only
        // type, sex, imgurl and img_confirm vary between tests.
        Intent intent = new Intent(app, RequestDialog.class).putExtra("peer_id", "f200").putExtra("id", "m200")
                .putExtra("p_type", type).putExtra("nicname", "Sora").putExtra("age", "24").putExtra("sex", sex)
                .putExtra("imgurl", imgUrl).putExtra("img_confirm", imgConfirm).putExtra("push", true)
                .putExtra("myProfileImgUrl", "").putExtra("myNickname", "Junho").putExtra("mySex", "m")
                .putExtra("myAge", "28").putExtra("myPoint", "5000").putExtra("myImgConfirm", "1");
        return Robolectric.buildActivity(RequestDialog.class, intent).setup().get();
    }

    private static int imageOf(RequestDialog dialog, int id) {
        // Compares images by the resource id their drawable was loaded from.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(RequestDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCallerRingsAndCountsDown() {
        // Written before the dialog opens, since the sound and vibration checks run right after
        // setup.
        PreferenceMgr prefs = new PreferenceMgr(app);
        prefs.put("flutter.SETTING_SOUND", "true");
        prefs.put("flutter.SETTING_VIBRATE", "true");
        // A female caller with no image URL and img_confirm 1 gets the pink age colour and the
        // default girl images, and a video request sets the video accept label.
        RequestDialog dialog = open("request_video_chat", "f", "", "1");
        assertEquals("Sora ", textOf(dialog, R.id.tv_nickname));
        assertEquals("24세", textOf(dialog, R.id.tv_age));
        assertEquals(Color.parseColor("#FF777A"), ((TextView) dialog.findViewById(R.id.tv_age)).getCurrentTextColor());
        assertEquals(R.drawable.ic_main_girl, imageOf(dialog, R.id.iv_sex));
        assertEquals(R.drawable.bg_profile_girl_default, imageOf(dialog, R.id.iv_profile));
        assertEquals("영상요청 수락", textOf(dialog, R.id.tv_accept));
        assertTrue(dialog.mPlayer.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Dart.idleUntil(() -> textOf(dialog, R.id.tv_time).contains("초동안 상대방이 응답이 없으면"));

        // A male caller with a URL but img_confirm 0 gets the purple colour, the man icon and
        // bg_image_status instead of the URL, and an audio request changes the label.
        RequestDialog review = open("request_audio_chat", "m", "http://img.example/a.png", "0");
        assertEquals(Color.parseColor("#8981FE"), ((TextView) review.findViewById(R.id.tv_age)).getCurrentTextColor());
        assertEquals(R.drawable.ic_main_man, imageOf(review, R.id.iv_sex));
        assertEquals(R.drawable.bg_image_status, imageOf(review, R.id.iv_profile));
        assertEquals("음성 요청수락", textOf(review, R.id.tv_accept));
        dialog.close();
        review.close();
    }

    @Test
    public void acceptTellsTheBackendAndOpensTheCall() {
        RequestDialog dialog = open("request_video_chat", "f", "", "1");
        // Counting the calls first lets awaitCalls pick out the one the click causes.
        int before = Backend.received();
        dialog.findViewById(R.id.tv_accept).performClick();
        BackendServer.Received call = Backend.awaitCalls(before, 1).get(0);
        assertEquals("videoProc.php", call.method);
        assertEquals("receive", call.fields.get("type"));
        assertEquals("f200", call.fields.get("peerid"));
        assertEquals("video", call.fields.get("kind"));
        // By the time the dialog finishes, it has saved SPLASH_DELAY as 0 and started MainActivity
        // with the caller and the same socket id it sent.
        Dart.idleUntil(dialog::isFinishing);
        assertEquals("0", new PreferenceMgr(app).getValue("flutter.SPLASH_DELAY", ""));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("f200", started.getStringExtra("peer_id"));
        assertEquals(call.fields.get("videosockid"), started.getStringExtra("videoSockId"));
    }

    @Test
    public void acceptThatCannotReachTheBackendOnlyCloses() throws Exception {
        // Port 0 gets a free port from the system, and closing the socket leaves nothing listening
        // there, so the accept request cannot connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            new PreferenceMgr(app).put("flutter.SERVER_DOMAIN", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        RequestDialog dialog = open("request_video_chat", "f", "", "1");
        dialog.findViewById(R.id.tv_accept).performClick();
        Dart.idleUntil(dialog::isFinishing);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refuseCloseAndBackTellTheBackend() {
        // 0 stands for the back key, which has no view; each of the three ways gets a fresh dialog
        // and must send the same refusal.
        int[] refusers = {R.id.tv_refuse, R.id.iv_close, 0};
        for (int id : refusers) {
            RequestDialog dialog = open("request_audio_chat", "f", "", "1");
            int before = Backend.received();
            if (id != 0) {
                dialog.findViewById(id).performClick();
            } else {
                dialog.onBackPressed();
            }
            BackendServer.Received call = Backend.awaitCalls(before, 1).get(0);
            assertEquals("fcmProc.php", call.method);
            assertEquals("refuse_video_audio_chat", call.fields.get("type"));
            assertEquals("f200", call.fields.get("friendUserId"));
            assertEquals("m200", call.fields.get("calluserid"));
            Dart.idleUntil(dialog::isFinishing);
        }
    }

    @Test
    public void noAnswerIn20SecondsTellsTheBackendBusy() {
        RequestDialog dialog = open("request_audio_chat", "f", "", "1");
        // Cancelling the private countdown task stops its Timer but not direct run() calls, so
        // twenty runs stand in for twenty seconds without real waiting.
        TimerTask countdown = ReflectionHelpers.getField(dialog, "secondTimer");
        countdown.cancel();
        int before = Backend.received();
        for (int second = 0; second < 20; second++) {
            countdown.run();
        }
        // The twentieth tick sends busy rather than refuse and shows the auto-cancel toast.
        assertEquals("busy_video_audio_chat", Backend.awaitCalls(before, 1).get(0).fields.get("type"));
        assertEquals("수락을 하지않아 자동으로 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("busy_video_audio_chat", Backend.awaitCalls(before, 1).get(0).fields.get("type"));
        Dart.idleUntil(dialog::isFinishing);
    }
}
