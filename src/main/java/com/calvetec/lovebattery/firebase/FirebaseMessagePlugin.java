/*
 * Bridges the messaging service and the Dart side in both directions. Attaching to the engine
 * opens the foreground channel and hands a second channel to the service for background delivery.
 * It also listens for the service's local broadcasts of a new token or an incoming message, and
 * turns each broadcast into an onToken or onMessage call to Dart. Dart in turn calls in to store
 * the two background callback handles and to report that it is initialised. Detaching stops both
 * the broadcasts and the incoming calls.
 */
package com.calvetec.lovebattery.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Joins the push service to Dart: passes the service's token and foreground messages to Dart on
 * "firebase_message", gives the service the background channel, and takes Dart's calls that set up
 * the background side.
 */
public class FirebaseMessagePlugin extends BroadcastReceiver implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String CHANNEL = "firebase_message";
    private static final String BACKGROUND_CHANNEL = "firebase_message_background";

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context outlives the binding; it is also what the service's handle
        // setters receive.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        // This is set on every attach, so the service holds the channel of the most recently
        // attached engine.
        FirebaseMessagingService.setBackgroundChannel(new MethodChannel(binding.getBinaryMessenger(), BACKGROUND_CHANNEL));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FirebaseMessagingService.ACTION_TOKEN);
        intentFilter.addAction(FirebaseMessagingService.ACTION_REMOTE_MESSAGE);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Uses the same application context the receiver was registered with.
        LocalBroadcastManager.getInstance(binding.getApplicationContext()).unregisterReceiver(this);
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("setBackgroundSetupHandle".equals(call.method)) {
            // The handle arrives as whatever Number Dart sent, Integer or Long, so it is widened
            // through Number rather than cast to Long.
            FirebaseMessagingService.setBackgroundSetupHandle(context, ((Number) call.argument("handle")).longValue());
            result.success(true);
        } else if ("setBackgroundMessageHandle".equals(call.method)) {
            FirebaseMessagingService.setBackgroundMessageHandle(context, ((Number) call.argument("handle")).longValue());
            result.success(true);
        } else if ("onInitialized".equals(call.method)) {
            // The reply goes back to Dart only after the service has been told.
            FirebaseMessagingService.onInitialized();
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (FirebaseMessagingService.ACTION_TOKEN.equals(action)) {
            // The token goes to Dart as a bare string argument.
            channel.invokeMethod("onToken", intent.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN));
        } else if (FirebaseMessagingService.ACTION_REMOTE_MESSAGE.equals(action)) {
            RemoteMessage message = intent.getParcelableExtra(FirebaseMessagingService.EXTRA_REMOTE_MESSAGE);
            // The message becomes a map Dart can decode: data is always included, and notification
            // with its title and body only when the message has one.
            Map<String, Object> content = new HashMap<>();
            content.put("data", message.getData());
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                Map<String, Object> notificationMap = new HashMap<>();
                notificationMap.put("title", notification.getTitle());
                notificationMap.put("body", notification.getBody());
                content.put("notification", notificationMap);
            }
            channel.invokeMethod("onMessage", content);
        }
    }
}
