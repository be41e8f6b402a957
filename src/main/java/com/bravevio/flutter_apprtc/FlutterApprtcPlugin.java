/*
 * Bridges a Flutter method channel named "flutter_apprtc" to CallActivity in both directions. Dart
 * calls start a call by launching CallActivity, or end a call and pass balloons to its running
 * instance. Local broadcasts with the update action flow back to Dart as "onVideoAudioListener"
 * calls carrying a string map. Attaching to the engine sets the context and channel and registers
 * the receiver, so it must happen before any method call or broadcast can be handled.
 */
package com.bravevio.flutter_apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravevio.apprtc.CallActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** FlutterApprtcPlugin */
public class FlutterApprtcPlugin extends BroadcastReceiver implements MethodChannel.MethodCallHandler, FlutterPlugin {

  private static final String TAG = "FlutterApprtcPlugin";
  private MethodChannel channel;
  /**
   * Application context from the engine binding, used both to register the receiver and to start
   * CallActivity.
   */
  private Context mContext;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    onAttachedToEngine( flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Removes the registration made on attach, so update broadcasts stop reaching this instance.
    LocalBroadcastManager.getInstance(binding.getApplicationContext()).unregisterReceiver(this);
    Log.d(TAG, "BroadcastReceiver unregistered");
  }

  private void onAttachedToEngine(Context context,  BinaryMessenger messenger) {
    mContext = context;
    // The channel name must match the one used on the Dart side.
    channel = new MethodChannel(messenger, "flutter_apprtc");
    channel.setMethodCallHandler(this);
    IntentFilter  intentFilter = new IntentFilter();
    intentFilter.addAction("io.flutter.plugins.apprtc.update");
    // A local broadcast registration only receives intents sent within this app's process.
    LocalBroadcastManager.getInstance(mContext).registerReceiver(this, intentFilter);
    Log.d(TAG, "BroadcastReceiver registered");


  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (action == null) {
      return;
    }

    if (action.equals("io.flutter.plugins.apprtc.update")) {
      // The "update" extra is sent to Dart under the key "result"; when it is absent, nothing is
      // sent.
      String result = intent.getStringExtra("update");
      Log.d(TAG, "result: " + result);
      if (result == null) {
        return;
      }
      Map<String , String > infoMap = new HashMap<>();
      infoMap.put("result", result);
      // A "candy" result carries only its count, while any other result carries kind, type and
      // time. Missing int extras default to 0 and are sent as decimal strings, so a time of 42
      // arrives as "42". Missing kind or type values are sent as null.
      if(!"candy".equals(result)){
        infoMap.put("kind",intent.getStringExtra("kind"));
        infoMap.put("type",intent.getStringExtra("type"));
        infoMap.put("time", "" + intent.getIntExtra("time", 0));
      }else {
        infoMap.put("candy", "" + intent.getIntExtra("candy", 0));
      }
      // Guards against broadcasts that arrive before the channel exists.
      if(channel != null){
        channel.invokeMethod("onVideoAudioListener", infoMap);
      }
    }
  }




  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Every handled method replies success(null), and unknown methods reply notImplemented.
    if (call.method.equals("startRoom")) {
      // Absent arguments come back as null and are passed through unchanged to the intent extras.
      String roomID      = call.argument("room");
      String server    = call.argument("server_address");
      String peerId      = call.argument("p_userid");
      String peerNickname     = call.argument("p_nickname");
      String type    = call.argument("type");
      String kind      = call.argument("callkind");
      String age      = call.argument("p_age");
      String  userSex     = call.argument("p_sex");
      String profileURL = call.argument("p_profile_img_url");
      String imgConfirm = call.argument("p_img_confirm");
      String balloonList  = call.argument("balloon_list");
      String balloonPoint = call.argument("balloon_point");
      String videoMaxDelay = call.argument("video_max_delay");
      String timePaycall = call.argument("timePaycall");

      connectToRoom(timePaycall,server,roomID, peerId, peerNickname,type, kind,age, userSex,profileURL,imgConfirm,balloonList,balloonPoint,videoMaxDelay);
      // Replies as soon as the activity start is requested, not when the call connects.
      result.success(null);
    } else if (call.method.equals("endRoom")) {
      // When no CallActivity instance exists, endRoom and receiveBalloon only reply.
      if(CallActivity.getInstance()!=null){
        CallActivity.getInstance().closeConnect();
      }
      result.success(null);
    } else if (call.method.equals("receiveBalloon")) {
      String candy = call.argument("candy");
      if(CallActivity.getInstance()!=null) {
        CallActivity.getInstance().receiveBalloon(candy);
      }
      result.success(null);
    } else {
      result.notImplemented();
    }

  }


  /**
   * Packs the call arguments into an intent for CallActivity. The server address becomes the
   * intent's data URI, and the room goes under "com.bravevio.apprtc.ROOMID". Several keys are
   * renamed on the way, so p_userid becomes "peerid".
   */
  private void connectToRoom(
          String timePaycall,
          String server_address,
          String room,
          String p_userid,
          String p_nickname,
          String type,
          String callkind,
          String p_age,
          String p_sex,
          String p_profile_img_url,
          String p_img_confirm,
          String balloon_list,
          String balloon_point,
          String video_max_delay
  ) {
    Uri url = Uri.parse(server_address);
    final Intent intent = new Intent(mContext,CallActivity.class);
    intent.setData(url);
    intent.putExtra("com.bravevio.apprtc.ROOMID", room);

    intent.putExtra("timePaycall",timePaycall);
    intent.putExtra("peerid",p_userid);
    intent.putExtra("peernickname",p_nickname);
    intent.putExtra("type", type);
    intent.putExtra("kind", callkind);
    intent.putExtra("peerage",p_age);
    intent.putExtra("peersex",p_sex);
    intent.putExtra("p_profile_img_url",p_profile_img_url);
    intent.putExtra("img_confirm",p_img_confirm);
    intent.putExtra("balloon_list",balloon_list);
    intent.putExtra("balloon_point",balloon_point);
    intent.putExtra("video_max_delay",video_max_delay);

    // NEW_TASK is needed to start an activity from an application context. With SINGLE_TOP and
    // CLEAR_TOP, an existing CallActivity in the task has the activities above it cleared and
    // receives this intent instead of a new instance being created.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    mContext.startActivity(intent);
  }

}
