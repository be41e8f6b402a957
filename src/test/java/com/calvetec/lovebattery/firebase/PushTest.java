/*
 * Robolectric tests of the app's FirebaseMessagingService, driven by calling its hooks directly,
 * with a locked keyguard standing for background. With the app open, tokens and messages become
 * method calls on the firebase_message channel, which Dart.listen records. In the background, call
 * requests go to preferences and a notification, and below Q also to the backend, while other
 * messages wait in a queue until Dart sends onInitialized. Static state is reset before each test
 * and SDK_INT after it.
 */
package com.calvetec.lovebattery.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.calvetec.lovebattery.Backend;
import com.calvetec.lovebattery.Dart;
import com.calvetec.lovebattery.MainActivity;
import com.calvetec.lovebattery.R;
import com.calvetec.lovebattery.dialog.RequestDialog;
import com.calvetec.lovebattery.util.PreferenceMgr;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/** Push messages as the push service hands them to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BinaryMessenger messenger;
    private FirebaseMessagingService service;

    @Before
    public void clearStaticState() {
        // FirebaseMessagingService here is the app's class in this package, not the library's; its
        // statics and those of RequestDialog and MainActivity can outlive a test in Robolectric's
        // shared sandbox, so each test starts with no engine, handle, queued message, dialog or
        // activity.
        ReflectionHelpers.setStaticField(FirebaseMessagingService.class, "isIsolateRunning", new AtomicBoolean(false));
        ReflectionHelpers.setStaticField(FirebaseMessagingService.class, "backgroundEngine", null);
        ReflectionHelpers.setStaticField(FirebaseMessagingService.class, "backgroundMessageHandle", null);
        ReflectionHelpers.<List<?>>getStaticField(FirebaseMessagingService.class, "backgroundMessageQueue").clear();
        ReflectionHelpers.setStaticField(RequestDialog.class, "instance", null);
        MainActivity.Companion.setInstance(null);
    }

    @After
    public void restoreSdk() {
        // Tests that drop SDK_INT to P depend on this to restore 35 for the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private List<MethodCall> startApp(String listenOn) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dart calls go through the engine of a real MainActivity, so tests that need Dart start
        // the app first.
        messenger = main.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        return Dart.listen(messenger, listenOn);
    }

    private void startService(boolean foreground) {
        service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // Foreground is modelled only by the keyguard: locked means background.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(!foreground);
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static RemoteMessage callRequest(String myId) {
        // The nickname stays URL-encoded as sent; the background test expects the stored copy
        // encoded and the notification text decoded.
        return message("type", "request_audio_chat", "id", myId, "calluserid", "f200", "callnickname", "%EC%86%8C%EB%9D%BC",
                "age", "24", "sex", "f", "img_confirm", "1", "profile_img_url", "");
    }

    private String notificationText() {
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void newTokenReachesDart() {
        List<MethodCall> toDart = startApp("firebase_message");
        startService(true);
        service.onNewToken("token-1");
        // The token call is posted to the main looper, so idling it delivers the call to Dart.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onToken", toDart.get(0).method);
        assertEquals("token-1", toDart.get(0).arguments);
    }

    @Test
    public void foregroundMessagesReachDartExceptReadReceiptsAndRefusalsCloseTheDialog() {
        List<MethodCall> toDart = startApp("firebase_message");
        startService(true);
        service.onMessageReceived(message("type", "chat_msg", "content", "hi", "notification.title", "New", "notification.body", "hi"));
        service.onMessageReceived(message("type", "peer_read_chat"));
        service.onMessageReceived(message("content", "no type"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only two of the three messages reach Dart, the first being the chat message, whose
        // argument holds separate data and notification maps.
        assertEquals(2, toDart.size());
        Map<?, ?> content = (Map<?, ?>) toDart.get(0).arguments;
        assertEquals("hi", ((Map<?, ?>) content.get("data")).get("content"));
        assertEquals("New", ((Map<?, ?>) content.get("notification")).get("title"));

        // A dialog built with minimal extras; the refusal push closes it synchronously, with no
        // idling in between.
        RequestDialog dialog = Robolectric.buildActivity(RequestDialog.class, new Intent().putExtra("p_type", "request_audio_chat")
                .putExtra("sex", "f").putExtra("img_confirm", "1")).setup().get();
        service.onMessageReceived(message("type", "refuse_video_audio_chat"));
        assertTrue(dialog.isFinishing());
        dialog.close();
    }

    @Test
    public void backgroundCallRequestIsStoredAndNotified() {
        startService(false);
        service.onMessageReceived(callRequest("m200"));
        PreferenceMgr prefs = new PreferenceMgr(app);
        // A background call request lands in preferences and posts a notification naming the
        // caller.
        assertEquals("request_audio_chat", prefs.getValue("flutter.PUSH_TYPE", ""));
        assertEquals("f200", prefs.getValue("flutter.CALLUSERID", ""));
        assertEquals("%EC%86%8C%EB%9D%BC", prefs.getValue("flutter.NICKNAME", ""));
        assertEquals(app.getString(R.string.send_request_audio_chat_nick, "소라"), notificationText());
    }

    @Test
    public void backgroundCallRequestBelowQChecksPointsWithTheBackend() throws Exception {
        // Below Q the service itself asks the backend for the profile and then the point prices;
        // the not-enough refusal and the send may follow in either order.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Backend.pointAppAt(app);
        startService(false);
        int before = Backend.received();
        service.onMessageReceived(callRequest("m100"));
        List<String> types = new ArrayList<>();
        for (BackendServer.Received call : Backend.awaitCalls(before, 4)) {
            types.add(call.fields.get("type"));
        }
        assertEquals(List.of("get_profile_info", "get_point_setting"), types.subList(0, 2));
        assertTrue(types.containsAll(List.of("refuse_video_audio_chat_notenough", "send")));

        // For m200 the same request instead starts RequestDialog, filled with the caller's id and
        // with m200's nickname and points from the backend's profile answer.
        service.onMessageReceived(callRequest("m200"));
        Dart.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("f200", dialog.getStringExtra("peer_id"));
        assertEquals("Junho", dialog.getStringExtra("myNickname"));
        assertEquals("5000", dialog.getStringExtra("myPoint"));
    }

    @Test
    public void backgroundCallRequestBelowQWithTheAppRunningBringsItForward() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // With MainActivity already open, a background call request below Q brings it to the front
        // and also hands the message to Dart.
        List<MethodCall> toDart = startApp("firebase_message");
        startService(false);
        service.onMessageReceived(callRequest("m200"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("f200", ((Map<?, ?>) ((Map<?, ?>) toDart.get(0).arguments).get("data")).get("calluserid"));
    }

    @Test
    public void otherBackgroundMessagesWaitForDartThenGoStraightThere() throws Exception {
        List<MethodCall> background = startApp("firebase_message_background");
        startService(false);
        // Only the message handle is set; until Dart sends onInitialized nothing reaches the
        // background channel, though a notification is still posted.
        Dart.call(messenger, "firebase_message", "setBackgroundMessageHandle", "handle", 22L);
        service.onMessageReceived(message("type", "chat_msg", "callnickname", "Sora"));
        service.onMessageReceived(message("content", "no type"));
        assertTrue(background.isEmpty());
        assertEquals(app.getString(R.string.recv_message), notificationText());

        // onInitialized flushes both queued messages to handleBackgroundMessage, each carrying the
        // stored handle.
        Dart.call(messenger, "firebase_message", "onInitialized");
        assertEquals("handleBackgroundMessage", background.get(0).method);
        assertEquals(22L, ((Map<?, ?>) background.get(0).arguments).get("handle"));
        assertEquals(2, background.size());

        // Once Dart is initialized, a message sent off the main thread goes straight to the
        // background channel; the main looper is idled until that thread ends, so work the service
        // posts to the main thread can run.
        Thread pushThread = new Thread(() -> service.onMessageReceived(message("type", "admin_push", "adminmsg", "notice")));
        pushThread.start();
        Dart.idleUntil(() -> !pushThread.isAlive());
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) background.get(2).arguments).get("message");
        assertEquals("notice", ((Map<?, ?>) message.get("data")).get("adminmsg"));
        assertEquals("notice", notificationText());
    }

    @Test
    public void dartStoresTheBackgroundHandles() {
        startApp("firebase_message");
        Dart.call(messenger, "firebase_message", "setBackgroundSetupHandle", "handle", 11L);
        Dart.call(messenger, "firebase_message", "setBackgroundMessageHandle", "handle", 22L);
        // The handles persist in the plugin's shared preferences file under these keys, and an
        // unknown method answers not implemented.
        android.content.SharedPreferences prefs = app.getSharedPreferences("io.flutter.android_fcm_plugin", 0);
        assertEquals(11L, prefs.getLong("background_setup_callback", 0));
        assertEquals(22L, prefs.getLong("background_message_callback", 0));
        assertTrue(Dart.call(messenger, "firebase_message", "no_such_method").notImplemented);
    }
}
