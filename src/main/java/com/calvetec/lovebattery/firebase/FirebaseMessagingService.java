/*
 * Routes incoming push messages for the app: it hands them to the UI by local broadcast, to a
 * background Flutter engine over a method channel, or to system notifications, and incoming call
 * requests may open the call dialog. Whether the app is in the foreground picks the path. In the
 * foreground, messages go out as local broadcasts. Otherwise, call requests become a notification
 * (Android 10 and later), a relaunch of the main screen, or a chain of server requests that may
 * start the call dialog. Other messages go to the Dart isolate, or wait in a static queue until
 * onInitialized drains it.
 */
package com.calvetec.lovebattery.firebase;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvetec.lovebattery.MainActivity;
import com.calvetec.lovebattery.R;
import com.calvetec.lovebattery.dialog.RequestDialog;
import com.calvetec.lovebattery.util.CustomCallback;
import com.calvetec.lovebattery.util.HttpService;
import com.calvetec.lovebattery.util.PowerWakeLock;
import com.calvetec.lovebattery.util.PreferenceMgr;
import com.google.firebase.messaging.RemoteMessage;
import com.bravevio.flutter_apprtc.FlutterApprtcPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Action strings for the local broadcasts; receivers must register with LocalBroadcastManager
     * in the same process to get these intents.
     */
    public static final String ACTION_TOKEN = "firebase.message.TOKEN";
    public static final String EXTRA_TOKEN = "token";
    public static final String ACTION_REMOTE_MESSAGE = "firebase.message.NOTIFICATION";
    public static final String EXTRA_REMOTE_MESSAGE = "notification";
    /**
     * Name of the preferences file that holds both callback handles; the setters and
     * getBackgroundMessageHandle must all use it.
     */
    private static final String SHARED_PREFERENCES_KEY = "io.flutter.android_fcm_plugin";
    private static final String BACKGROUND_MESSAGE_CALLBACK_HANDLE_KEY = "background_message_callback";
    private static final String BACKGROUND_SETUP_CALLBACK_HANDLE_KEY = "background_setup_callback";

    /**
     * Static, so every instance of the service in the process shares one engine and one channel;
     * startBackgroundIsolate creates the engine only while this is null.
     */
    private static FlutterEngine backgroundEngine;
    private static MethodChannel backgroundChannel;
    private static Long backgroundMessageHandle;
    private static Context backgroundContext;
    /**
     * Stays false until onInitialized runs, and onMessageReceived reads it to choose between
     * queueing a message and sending it to Dart straight away.
     */
    private static AtomicBoolean isIsolateRunning = new AtomicBoolean(false);
    /**
     * Each call on the list is synchronized, but checking the flag and then adding is not one
     * call, so callers also lock on the list object itself.
     */
    private static List<RemoteMessage> backgroundMessageQueue = Collections.synchronizedList(new LinkedList<RemoteMessage>());

    /**
     * Marks the isolate as running, then sends every queued message to Dart in arrival order and
     * empties the queue while it still holds the lock.
     */
    public static void onInitialized(){
        isIsolateRunning.set(true);
        synchronized (backgroundMessageQueue) {
            Iterator<RemoteMessage> it = backgroundMessageQueue.iterator();
            // 큐에 저장해 둔 background message 처리
            while(it.hasNext()) {
                // The latch is null, so nothing waits for these results; the context is the one
                // stored by onCreate, which runs before any message arrives.
                executeDartCallbackInBackgroundIsolate(backgroundContext, it.next(), null);
            }
            backgroundMessageQueue.clear();
        }
    }

    /**
     * Does nothing if an engine already exists, so repeated onCreate calls start at most one
     * engine per process. The loader must finish initializing before the engine is built.
     */
    public static void startBackgroundIsolate(Context context, long callbackHandle) {
        if (backgroundEngine != null)
            return;

        FlutterLoader flutterLoader = new FlutterLoader();
        flutterLoader.startInitialization(context);
        flutterLoader.ensureInitializationComplete(context, null);
        backgroundEngine = new FlutterEngine(context.getApplicationContext());

        GeneratedPluginRegistrant.registerWith(backgroundEngine);

        // The registrant adds every plugin, and this one is then taken off again, so it never runs
        // in the background engine.
        backgroundEngine.getPlugins().remove(FlutterApprtcPlugin.class);

        // Runs the Dart "main" entrypoint from the app bundle in the new engine.
        DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(flutterLoader.findAppBundlePath(), "main");
        backgroundEngine.getDartExecutor().executeDartEntrypoint(entrypoint);

    }

    /**
     * Passes a refreshed token to any in-process receiver listening for ACTION_TOKEN.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Intent intent = new Intent(ACTION_TOKEN);
        intent.putExtra(EXTRA_TOKEN, s);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Firebase calls this on a worker thread, not the main thread, which is why the Dart hand-off
     * further down posts to the main looper and blocks until it returns.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String pushtype = "";

        // A locked keyguard counts as background even if the app's process has foreground
        // importance.
        if(isApplicationForeground(this)) {
            try {
                // A message without "type" keeps the empty type.
                if (remoteMessage.getData().get("type") != null)
                    pushtype = remoteMessage.getData().get("type");
            }catch (Exception e){
                e.printStackTrace();
            }

            // Read receipts are dropped without a broadcast or a notification.
            if(pushtype.equals("peer_read_chat")){
                return;
            }else if(pushtype.equals("refuse_video_audio_chat") && RequestDialog.getInstance() != null){
                RequestDialog.getInstance().finish();
                return;
            }else if((pushtype.equals("request_audio_chat") || pushtype.equals("request_video_chat")) && RequestDialog.getInstance() != null) {
                return;
            }

            // Any message not handled above reaches the UI as a parcelable extra under
            // EXTRA_REMOTE_MESSAGE.
            Intent intent = new Intent(ACTION_REMOTE_MESSAGE);
            intent.putExtra(EXTRA_REMOTE_MESSAGE, remoteMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            try {
                Map<String, String> dataMap = remoteMessage.getData();
                if (dataMap.get("type") != null)
                    pushtype = dataMap.get("type");
            }catch (Exception e){
                e.printStackTrace();
            }

            if(pushtype.equals("peer_read_chat")){
                return;
            }else if(pushtype.equals("request_video_chat") || pushtype.equals("request_audio_chat")){
                if(RequestDialog.getInstance() != null)
                    return;

                // On API 29 and later the call is shown as a notification instead of an activity
                // start. Its details are stored first, so the app can read them later under the
                // "flutter." keys.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Map<String, String> dataMap = remoteMessage.getData();
                    String p_type = dataMap.get("type");

                    PreferenceMgr manager = new PreferenceMgr(getApplicationContext());
                    // The receive time is stored in milliseconds as a string, because
                    // PreferenceMgr is given only string values here.
                    manager.put("RECV_TIME", "" + System.currentTimeMillis());
                    manager.put("flutter.PUSH_TYPE", p_type);
                    manager.put("flutter.CALLUSERID", dataMap.get("calluserid"));
                    manager.put("flutter.NICKNAME", dataMap.get("callnickname"));
                    manager.put("flutter.AGE", dataMap.get("age"));
                    manager.put("flutter.SEX", dataMap.get("sex"));
                    manager.put("flutter.IMG_CONFIRM", dataMap.get("img_confirm"));
                    manager.put("flutter.PROFILE_IMG_URL", dataMap.get("profile_img_url"));

                    setNotification(pushtype, dataMap);
                } else {
                    // Below API 29, if a main activity instance exists, it is brought to the front
                    // through a one-shot pending intent, and the message is also broadcast to it.
                    if(MainActivity.Companion.getInstance() != null) {
                        Intent i = new Intent(this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // CLEAR_TOP with SINGLE_TOP reuses the running activity instead of
                        // stacking a new copy on top of it.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(ACTION_REMOTE_MESSAGE);
                        intent.putExtra(EXTRA_REMOTE_MESSAGE, remoteMessage);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else {
                        Map<String, String> data = remoteMessage.getData();
                        // With no activity alive, the user's profile and point balance are fetched
                        // first, and the call dialog may be started only after both requests
                        // succeed.
                        getUserInfo(data);
                    }
                }
                return;
            }

            // The check and the add hold the queue's lock, which onInitialized holds while it drains
            // the queue, so a queued message is never left behind after the drain.
            boolean queued;
            synchronized (backgroundMessageQueue) {
                queued = !isIsolateRunning.get();
                if(queued){
                    // Background isolate is not running yet. Put the message into a queue.
                    backgroundMessageQueue.add(remoteMessage);
                }
            }
            if(!queued){
                // Background isolate is already running. Send the message directly via
                // invokeMethod and wait for the result.
                final CountDownLatch latch = new CountDownLatch(1);
                // The method channel is invoked on the main thread, while this thread waits on the
                // latch for the Dart side to answer.
                Handler mainHandler = new Handler(getMainLooper());
                final RemoteMessage message = remoteMessage;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        executeDartCallbackInBackgroundIsolate(FirebaseMessagingService.this, message, latch);
                    }
                });

                try
                {
                    // There is no timeout: this service thread stays blocked until the latch is
                    // counted down.
                    latch.await();
                } catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            // These four types also get a system notification, after the message has been queued
            // or answered by Dart.
            if(pushtype.equals("admin_msg") || pushtype.equals("admin_push") || pushtype.equals("chat_msg") || pushtype.equals("send_chat_contents")) {
                Map<String, String> dataMap = remoteMessage.getData();
                setNotification(pushtype, dataMap);
            }
        }
    }

    /**
     * Must be set before the first message reaches executeDartCallbackInBackgroundIsolate, which
     * throws otherwise.
     */
    public static void setBackgroundChannel(MethodChannel channel) {
        backgroundChannel = channel;
    }

    /**
     * Keeps the handle in memory and also stores it, so a later process can reload it lazily when
     * the static field is null.
     */
    public static void setBackgroundMessageHandle(Context context, Long handle) {
        backgroundMessageHandle = handle;
        // Store background message handle in shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putLong(BACKGROUND_MESSAGE_CALLBACK_HANDLE_KEY, handle).apply();
    }

    /**
     * Only stores the setup handle. onCreate reads it and passes it to startBackgroundIsolate.
     */
    public static void setBackgroundSetupHandle(Context context, long setupBackgroundHandle) {
        // Store background setup handle in shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().putLong(BACKGROUND_SETUP_CALLBACK_HANDLE_KEY, setupBackgroundHandle).apply();
    }

    /**
     * Stores the application context for onInitialized. It starts the isolate on every service
     * creation until the running flag is set, and startBackgroundIsolate's null check keeps this
     * to a single engine.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        backgroundContext = getApplicationContext();
        if (!isIsolateRunning.get()) {
            SharedPreferences p = backgroundContext.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
            long callbackHandle = p.getLong(BACKGROUND_SETUP_CALLBACK_HANDLE_KEY, 0);
            startBackgroundIsolate(backgroundContext, callbackHandle);
        }
    }

    /**
     * Builds the arguments for the "handleBackgroundMessage" call: "handle" holds the stored
     * callback handle, and "message" holds the data and notification parts when they are present.
     * When a latch is given, the call's result is tied to it.
     */
    private static void executeDartCallbackInBackgroundIsolate(Context context, RemoteMessage remoteMessage, final CountDownLatch latch) {
        // Fails fast, because without a channel the message could not be delivered and a waiting
        // caller would never be released.
        if (backgroundChannel == null) {
            throw new RuntimeException("setBackgroundChannel was not called before messages came in, exiting.");
        }

        // If another thread is waiting, then wake that thread when the callback returns a result.
        MethodChannel.Result result = null;
        if (latch != null) {
            result = new LatchResult(latch).getResult();
        }

        Map<String, Object> args = new HashMap<>();
        Map<String, Object> messageObject = new HashMap<>();
        //add the callback handle to the arguments list
        if (backgroundMessageHandle == null)
            backgroundMessageHandle = getBackgroundMessageHandle(context);
        // If no handle was ever stored, getBackgroundMessageHandle returns 0, and 0 is what gets
        // sent.
        args.put("handle", backgroundMessageHandle);
        // A message with only a data part produces a map with just "data"; one with both parts
        // gets both keys.
        if (remoteMessage.getData() != null) {
            messageObject.put("data", remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            messageObject.put("notification",remoteMessage.getNotification());
        }
        args.put("message", messageObject);
        //pass the message to the Dart side.
        backgroundChannel.invokeMethod("handleBackgroundMessage", args, result);
    }

    /**
     * Returns 0 when no handle has been saved under BACKGROUND_MESSAGE_CALLBACK_HANDLE_KEY.
     */
    public static Long getBackgroundMessageHandle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return prefs.getLong(BACKGROUND_MESSAGE_CALLBACK_HANDLE_KEY, 0);
    }

    /**
     * Finds this process in the running-process list by pid and reports foreground only for
     * IMPORTANCE_FOREGROUND; a null list or no matching pid gives false.
     */
    private boolean isApplicationForeground(Context context) {

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        
        if (keyguardManager.isKeyguardLocked()) {
            return false;
        }


        int myPid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        List< ActivityManager.RunningAppProcessInfo > runningAppProcesses = activityManager.getRunningAppProcesses();

        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                if (runningAppProcess.pid == myPid) {
                    return runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }

        return false;


    }


    /**
     * Builds and posts one high-priority notification whose text depends on the push type. Tapping
     * it opens MainActivity with the type, caller id and foreground state as extras. The sound and
     * vibration settings are read from the Flutter shared preferences.
     */
    private void setNotification(String pushtype, Map<String, String> dataMap){
        SharedPreferences preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String sound = preferences.getString("flutter.SETTING_SOUND", "");
        // Only the exact string "true" turns a setting on; a missing key reads as "" and counts as
        // off.
        boolean issound = sound.equals("true") ? true : false;

        String vibrate = preferences.getString("flutter.SETTING_VIBRATE", "");
        boolean isvibrate = vibrate.equals("true") ? true : false;


        String nickname = "";
        String calluserid = "";
        try {
            // The caller id is assigned before decoding, so it survives even if decoding fails. A
            // missing nickname makes decode throw, and the nickname stays "".
            calluserid = dataMap.get("calluserid");
            // URL decoding turns, for example, "a%20b" or "a+b" into "a b".
            nickname = URLDecoder.decode(dataMap.get("callnickname"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Admin types show the server-sent "adminmsg" text as it is; types without their own
        // string fall back to recv_message.
        String msg = "";
        if ("send_chat_contents".equals(pushtype)) {
            msg = getResources().getString(R.string.send_request_msg_chat_nick, nickname);
        } else if ("admin_msg".equals(pushtype) || "admin_push".equals(pushtype)) {
            msg = dataMap.get("adminmsg");
        } else {
            if ("request_audio_chat".equals(pushtype)) {
                msg = getResources().getString(R.string.send_request_audio_chat_nick, nickname);
            } else if ("request_video_chat".equals(pushtype)) {
                msg = getResources().getString(R.string.send_request_video_chat_nick, nickname);
            } else if ("send_chat_contents".equals(pushtype)) {
                msg = getResources().getString(R.string.send_request_msg_chat_nick, nickname);

            } else {
                msg = getResources().getString(R.string.recv_message);
            }
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("pushtype", pushtype);
        intent.putExtra("isnoti", true);
        intent.putExtra("calluserid", calluserid);
        intent.putExtra("istop", isApplicationForeground(this));
        // The nickname's hash is the request code, so notifications from different callers keep
        // separate pending intents; an empty nickname gives request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), nickname.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Everything between this acquire and the release at the end runs while the CPU wake lock
        // is held.
        PowerWakeLock.acquireCpuWakeLock(getApplicationContext());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("러브밧데리")
                .setContentTitle("러브밧데리")
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, sound is set on the channel. For example, a sound setting of "true"
        // selects channel "push_sound", and "false" selects "push_silent".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // A channel's sound is fixed once it is made, so there is one channel for each sound setting.
            String channelId = issound ? "push_sound" : "push_silent";
            NotificationChannel mChannel = new NotificationChannel(channelId, "your channel name", NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId(channelId);
            // Vibration is turned off on the channel and done directly below, so the vibrate
            // setting can change without needing a new channel.
            mChannel.enableVibration(false);

            if(isvibrate){
                Vibrator v = null; // 진동 관련 객체 선언
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    v = vibratorManager.getDefaultVibrator();
                } else
                    v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                if (v.hasVibrator()) {
                    // A single 1000 ms pulse with alarm usage, run only when the device reports a
                    // vibrator.
                    v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE),
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());
                }
            }

            if(issound){
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
            }else{
                mChannel.setSound(null, null);
            }

            notificationManager.createNotificationChannel(mChannel);
            // The id is always 0, so each new notification replaces the one before it.
            notificationManager.notify(0, builder.build());
        } else {
            // Before API 26 the pattern {10, 1000} waits 10 ms and then vibrates for 1000 ms, and
            // the sound is set on the notification itself.
            if(isvibrate)
                builder.setVibrate(new long[]{10, 1000});
            if(issound)
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            else
                builder.setSound(null);
            notificationManager.notify(0, builder.build());

        }

        PowerWakeLock.releaseCpuLock();
    }

    /**
     * The "id" field of the push is used as this user's own id for the profile lookup.
     */
    private void getUserInfo(Map<String, String> data){
        String myId = data.get("id");

        new HttpService(this)
                .getUserInfo(myId, new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String result) {
                        try{
                            // The isSuccess flag is not checked: the body is parsed either way,
                            // and a bad body or a missing field ends in the JSONException handler
                            // with no dialog shown.
                            JSONObject jsonObject = new JSONObject(result);
                            if("success".equals(jsonObject.getString("result"))) {
                                // Only the profile image URL is optional and defaults to ""; every
                                // other field must be present.
                                String myProfileImgUrl = jsonObject.optString("profile_img_url", "");
                                String myNickname = jsonObject.getString("nickname");
                                String mySex = jsonObject.getString("sex");
                                String myAge = jsonObject.getString("age");
                                String myPoint = jsonObject.getString("point");
                                String myImgConfirm = jsonObject.getString("img_confirm");
                                getSystemPoint(data, myId, myProfileImgUrl, myNickname, mySex, myAge, myPoint, myImgConfirm);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches the current call prices. When the caller's "sex" field is "f" and the price is
     * higher than this user's points, it refuses the call and sends a text reply. Otherwise it
     * opens the call dialog with both sides' details.
     */
    private void getSystemPoint(Map<String, String> data, String myId, String myProfileImgUrl, String myNickname, String mySex, String myAge, String myPoint, String myImgConfirm){
        new HttpService(this)
                .systemPoint(new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if ("success".equals(jsonObject.getString("result"))) {

                                String priceAudio = jsonObject.getString("price_audio");
                                String priceVideo = jsonObject.getString("price_video");
                                String type = data.get("type");
                                // For example, a price_audio of "300" with myPoint "200" gives 300
                                // > 200, so an audio request is refused. A non-numeric value makes
                                // parseInt throw, and that exception is not a JSONException.
                                if (type.equals("request_audio_chat") && data.get("sex").equals("f") && Integer.parseInt(priceAudio) > Integer.parseInt(myPoint)) {
                                    notEnoughPoint(data.get("calluserid"), myId, myProfileImgUrl, myNickname, mySex, myAge, myPoint, myImgConfirm);
                                    textChat(myId, mySex, data.get("calluserid"), data.get("callnickname"), "죄송합니다. 지금은 음성채팅를 할 수 없습니다.");
                                    return;
                                } else if (type.equals("request_video_chat") && data.get("sex").equals("f") && Integer.parseInt(priceVideo) > Integer.parseInt(myPoint)) {
                                    notEnoughPoint(data.get("calluserid"), myId, myProfileImgUrl, myNickname, mySex, myAge, myPoint, myImgConfirm);
                                    textChat(myId, mySex, data.get("calluserid"), data.get("callnickname"), "죄송합니다. 지금은 영상채팅를 할 수 없습니다.");
                                    return;
                                }

                                // Caller details come from the push data and this user's details
                                // from the profile request. The extra keys, "nicname" included,
                                // are what RequestDialog reads back.
                                Intent i2 = new Intent(getApplicationContext(), RequestDialog.class);
                                // NEW_TASK is needed to start an activity from a service context;
                                // EXCLUDE_FROM_RECENTS keeps the dialog out of the recent-apps
                                // list.
                                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                i2.putExtra("peer_id", data.get("calluserid"));
                                i2.putExtra("id", data.get("id"));
                                i2.putExtra("p_type", type);
                                i2.putExtra("nicname", data.get("callnickname"));
                                i2.putExtra("age", data.get("age"));
                                i2.putExtra("sex", data.get("sex"));
                                i2.putExtra("imgurl", data.get("profile_img_url"));
                                i2.putExtra("img_confirm", data.get("img_confirm"));

                                i2.putExtra("push", true);
                                i2.putExtra("myProfileImgUrl", myProfileImgUrl);
                                i2.putExtra("myNickname", myNickname);
                                i2.putExtra("mySex", mySex);
                                i2.putExtra("myAge", myAge);
                                i2.putExtra("myPoint", myPoint);
                                i2.putExtra("myImgConfirm", myImgConfirm);

                                FirebaseMessagingService.this.startActivity(i2);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends the server a "refuse_video_audio_chat_notenough" event along with this user's profile
     * and points; the callback ignores the response.
     */
    private void notEnoughPoint(String peerId, String myId, String myProfileImgUrl, String myNickname, String mySex, String myAge, String myPoint, String myImgConfirm){
        new HttpService(this)
                .fcmProc("refuse_video_audio_chat_notenough", peerId, myId, myNickname, mySex, myAge, myProfileImgUrl, myPoint, new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String result) {
                    }
                });
    }

    private void textChat(String myId, String mySex, String callUserId, String callNickname, String msg){
        // Sends a text message back to the caller; the third argument is "no" when this user's sex
        // is "f" and "wait" otherwise, and the response is ignored.
        new HttpService(this)
                .sendChat( myId, "text", mySex.equals("f") ? "no" : "wait", msg, callUserId, callNickname, new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String result) {
                    }
                });
    }

}
