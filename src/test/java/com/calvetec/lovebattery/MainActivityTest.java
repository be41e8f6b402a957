/*
 * Exercises the app's MEETINGTALK channel on MainActivity. Each test builds the activity on its
 * first call, sends a method as Dart would, and reads the Reply. Permission flows are finished by
 * calling onRequestPermissionsResult with the request code and the grant results. Some tests lower
 * Build.VERSION.SDK_INT to reach branches for older platforms, and restoreSdk undoes that after
 * each test.
 */
package com.calvetec.lovebattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import com.bravevio.flutter_apprtc.FlutterApprtcPlugin;
import com.calvetec.lovebattery.firebase.FirebaseMessagePlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Building the activity on the first call lets a test prepare notifications, preferences or
     * the SDK level before onCreate runs.
     */
    private Dart.Reply call(String method, Object... args) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        return Dart.call(messenger, "MEETINGTALK", method, args);
    }

    private boolean secure() {
        // With FLAG_SECURE set, the window blocks screenshots and screen recording.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    @After
    public void restoreSdk() {
        // Puts SDK_INT back to 35 after every test, so a level lowered by one test does not reach
        // the next.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void startClearsNotificationsSecuresAndAttachesPlugins() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted before the activity exists, so its removal shows that
        // start-up clears notifications.
        manager.notify(1, new Notification());
        Dart.Reply reply = call("current_time");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(secure());
        assertTrue(activity.getFlutterEngine().getPlugins().has(FirebaseMessagePlugin.class));
        assertTrue(activity.getFlutterEngine().getPlugins().has(FlutterApprtcPlugin.class));
        assertTrue(reply.answered && !reply.notImplemented);
    }

    @Test
    public void phoneNumberIsFixedFromSAndTheLineNumberBelow() {
        // At the starting SDK level the answer is the fixed number, and no permission is asked.
        assertEquals("11111111111", call("PHONENUMBER").value);
        // At R, which is below S, the number comes from the phone line and needs READ_PHONE_STATE.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("01055556666");
        Dart.Reply denied = call("PHONENUMBER");
        // Request code 3000 with result -1, PERMISSION_DENIED, answers the waiting reply with the
        // fixed number.
        activity.onRequestPermissionsResult(3000, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {-1});
        assertEquals("11111111111", denied.value);
        Dart.Reply asked = call("PHONENUMBER");
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.READ_PHONE_STATE);
        // Result 0, PERMISSION_GRANTED, answers the second waiting reply with the line number, and
        // once the permission is granted later calls read it without asking.
        activity.onRequestPermissionsResult(3000, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
        assertEquals("01055556666", asked.value);
        assertEquals("01055556666", call("PHONENUMBER").value);
    }

    @Test
    public void imeiAndUdidFetchTheAdvertisingIdThenReadTheCache() {
        Dart.Reply imei = call("IMEI");
        Dart.Reply udid = call("UDID");
        // Both replies arrive only after the background lookup finishes, hence the wait.
        Dart.idleUntil(() -> imei.answered && udid.answered);
        String id = (String) imei.value;
        // Throws unless the id is in UUID form, so it acts as an assertion.
        UUID.fromString(id);
        assertEquals(id, udid.value);
        assertEquals(id, app.getSharedPreferences("myPref", 0).getString("googleadid", ""));
        // The third call answers from the cached preference.
        assertEquals(id, call("IMEI").value);
    }

    @Test
    public void imeiAndUdidAnswerAnErrorWhenTheAdvertisingIdFails() {
        // The lookup then runs on the main thread, where the ad service refuses to answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Dart.Reply imei = call("IMEI");
        Dart.Reply udid = call("UDID");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERR_019", imei.value);
        assertEquals("ERR_019", udid.value);
    }

    @Test
    public void udidBelowQWithoutPhoneStateNamesTheDevice() {
        // P is below Q, and READ_PHONE_STATE is never granted in this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertTrue(((String) call("UDID").value).startsWith("NOT_IME_"));
    }

    @Test
    public void udidPhoneIsAStableUuidPerNumber() {
        String first = (String) call("UDID_PHONE", "phone", "01012345678").value;
        UUID.fromString(first);
        assertEquals(first, call("UDID_PHONE", "phone", "01012345678").value);
        assertNotEquals(first, call("UDID_PHONE", "phone", "01087654321").value);
    }

    @Test
    public void chatPageAllowsAndBlocksScreenCapture() {
        call("chatpage_open");
        assertFalse(secure());
        call("chatpage_out");
        assertTrue(secure());
    }

    @Test
    public void accountChooserAnswersTheNameAndCancelFinishes() {
        Dart.Reply reply = call("account_email");
        // The chooser is started for a result, and the test answers it through the shadow in place
        // of a user.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        assertEquals("user@example.com", reply.value);
        assertFalse(activity.isFinishing());

        call("account_email");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancelling the chooser finishes the whole activity, not just the request.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentTimeCountsSecondsSinceTheStoredReceiveTime() {
        // Stores RECV_TIME as milliseconds in a string, 5.5 s in the past; the answer, 5, shows
        // that seconds are rounded down.
        new com.calvetec.lovebattery.util.PreferenceMgr(app).put("RECV_TIME", "" + (System.currentTimeMillis() - 5500));
        assertEquals("5", call("current_time").value);
    }

    @Test
    public void permissionSucceedsWhenGrantedAndToastsWhenDenied() {
        // With all four permissions already granted, the answer comes at once, without a request.
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("success", call("permission").value);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Dart.Reply denied = call("permission");
        // Denying only CAMERA makes the request begin with it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1000 with result -1 shows the denial toast and answers denied.
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertEquals(app.getString(R.string.str_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("denied", denied.value);
    }

    @Test
    public void grantedRequestWaitsForTheNotificationChannel() {
        // Nothing is granted here, so this call waits on a request, and granting it answers
        // success.
        Dart.Reply reply = call("permission");
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Dart.Reply other = call("UDID_PHONE", "phone", "01012345678");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", reply.value);
        // The later UDID_PHONE call must get its own answer, not the permission result.
        assertNotEquals("success", other.value);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A granted request also creates the notify_love notification channel.
        assertTrue(manager.getNotificationChannel("notify_love") != null);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(call("no_such_method").notImplemented);
    }
}
