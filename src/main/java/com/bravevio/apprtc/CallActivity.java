/*
 * Runs one audio or video call screen. onCreate reads the peer profile, gift and timing values
 * from the launching intent and builds the UI. connectToRoom then creates the renderers, the
 * WebSocket signaling client and the peer connection factory, and startCall joins the room.
 * Signaling and peer connection callbacks are mostly posted to the UI thread with runOnUiThread,
 * where they drive the offer/answer and ICE exchange and switch to the connected layout once ICE
 * connects. Three main-thread handlers share the isEnd and iceConnected flags: a one-second call
 * clock and connect timeout, a 30-second "calcPoint" tick and a 60-second "calcScore" tick. Events
 * leave through local broadcasts on ACTION_UPDATE, and disconnect tears everything down once.
 */
package com.bravevio.apprtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.bravevio.apprtc.AppRTCClient.RoomConnectionParameters;
import com.bravevio.apprtc.PeerConnectionClient.PeerConnectionParameters;
import com.bravevio.apprtc.util.LooperExecutor;
import com.bravevio.flutter_apprtc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class CallActivity extends Activity implements AppRTCClient.SignalingEvents,
                                                      PeerConnectionClient.PeerConnectionEvents {

  /**
   * Action of every local broadcast sent here; EXTRA_UPDATE carries the command ("start", "end",
   * "calcPoint", "calcScore" or the EXTRA_CANDY value) and the other keys carry its details.
   */
  public static final String ACTION_UPDATE = "io.flutter.plugins.apprtc.update";
  public static final String EXTRA_UPDATE = "update";
  public static final String EXTRA_CANDY = "candy";
  public static final String EXTRA_KIND = "kind";
  public static final String EXTRA_TYPE = "type";
  public static final String EXTRA_TIME = "time";

  /**
   * Intent extra holding the room id, passed to RoomConnectionParameters together with the
   * intent's data URI.
   */
  public static final String EXTRA_ROOMID = "com.bravevio.apprtc.ROOMID";

  private static final String TAG = CallActivity.class.getSimpleName();

  // Local preview screen position before call is connected.
  private static final int LOCAL_X_CONNECTING = 0;
  private static final int LOCAL_Y_CONNECTING = 0;
  private static final int LOCAL_WIDTH_CONNECTING = 100;
  private static final int LOCAL_HEIGHT_CONNECTING = 100;
  // Local preview screen position after call is connected.
  private static final int LOCAL_X_CONNECTED = 70;
  private static final int LOCAL_Y_CONNECTED = 4;
  private static final int LOCAL_WIDTH_CONNECTED = 25;
  private static final int LOCAL_HEIGHT_CONNECTED = 25;
  // Remote video screen position
  private static final int REMOTE_X = 0;
  private static final int REMOTE_Y = 0;
  private static final int REMOTE_WIDTH = 100;
  private static final int REMOTE_HEIGHT = 100;

  /**
   * Message codes of the three handlers: the one-second clock, the 30-second point tick and the
   * 60-second score tick.
   */
  private static final int WHAT_CODE_PROC = 999;
  private static final int WHAT_CODE_PROC30 = 998;
  private static final int WHAT_CODE_PROC60 = 997;

  private PeerConnectionClient peerConnectionClient = null;
  private AppRTCClient appRtcClient = null;
  private AppRTCAudioManager audioManager = null;
  private SurfaceViewRenderer localRender;
  private SurfaceViewRenderer remoteRender;
  private PercentFrameLayout localRenderLayout;
  private PercentFrameLayout remoteRenderLayout;
  private final List<VideoRenderer.Callbacks> remoteRenderers = new ArrayList<>();
  private ScalingType scalingType;
  private PeerConnectionParameters peerConnectionParameters;
  private RoomConnectionParameters roomConnectionParameters;
  /**
   * Set only in onIceConnected and cleared in connectToRoom and disconnect; the handlers and
   * updateVideoView branch on it.
   */
  private boolean iceConnected = false;
  /**
   * Set by the first reported error, so later errors open no second dialog; callConnected also
   * stops once it is set.
   */
  private boolean isError;
  /**
   * Wall-clock start time set in startCall; the clock handler measures the connect timeout from
   * it.
   */
  private long callStartedTimeMs = 0;
  private boolean screencaptureEnabled = false;
  // Peer connection statistics callback period in ms.
  private static final int STAT_CALLBACK_PERIOD = 1000;

  /**
   * Shared EGL context for both renderers and the peer connection; it is released in onDestroy
   * only after disconnect has released the renderers that use it.
   */
  private EglBase rootEglBase;
  private Toast logToast;
  private boolean isEnableMic = true;
  private boolean isEnableSpeaker = true;
  /**
   * Created in onCreate with no looper argument, so they run on the main thread; each one
   * reschedules itself on every handled message until isEnd is set.
   */
  private Handler mHandler = null;
  private Handler mHandler30 = null;
  private Handler mHandler60 = null;

  /**
   * True while the remote video fills the screen and the local preview is the small view; flipped
   * by the small-view click listener.
   */
  private boolean m_bIsRemoteFullScreen = true;
  private boolean isFrontCamera = true;
  /**
   * Set by disconnect and reset by connectToRoom; it makes teardown run once and stops every
   * handler loop.
   */
  private boolean isEnd = false;

  /**
   * Seconds of connected call time: the clock handler increments it once per tick only after ICE
   * connects, and sendBroadCast reports it as EXTRA_TIME.
   */
  private int mProgressTime = 0;
  public String mTimePaycall = "0";
  /**
   * Colon-separated gift counts; onCreate and onClickSendCandy read its first six entries, so the
   * value must hold at least six integers.
   */
  public String mBalloonList = "1:2:3:5:10:20";
  /**
   * Colon-separated; only the first entry, the points per gift, is read.
   */
  public String mBalloonPoint = "0:0";
  /**
   * Connect timeout in seconds, parsed on every clock tick until ICE connects.
   */
  public String mVideoMaxDelay = "0";
  public String mPeerUserID = "";
  private String mPeerNickName = "";
  private String mPeerProfileImgUrl = "";
  private String mPeerImgConfirm = "";
  private String mPeerSex = "";
  private String mPeerAge = "";
  private String mPeerNoti = "";
  private String mKind;
  private String mType;

  private TextView tvCandy1;
  private TextView tvCandy2;
  private TextView tvCandy3;
  private TextView tvCandy4;
  private TextView tvCandy5;
  private TextView tvCandy6;

  public static String response_audio_video_chat[] = new String[4];
  public static boolean isNewRoom;

  /**
   * Static handle to the running call, set in onCreate and cleared by disconnect, so getInstance
   * returns null once the call has ended.
   */
  private static CallActivity instance = null;
  public static  CallActivity getInstance()
  {
    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the call screen turn the display on, show over the lock screen and stay on while the
    // call runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
    CallActivity.instance = this;
    setContentView(R.layout.activity_call);
    // mBalloonList, mBalloonPoint, mType and mTimePaycall are later split, compared or parsed
    // without null checks, so the launching intent must provide them.
    mTimePaycall = getIntent().getStringExtra("timePaycall");
    mBalloonList = getIntent().getStringExtra("balloon_list");
    mBalloonPoint = getIntent().getStringExtra("balloon_point");
    mVideoMaxDelay = getIntent().getStringExtra("video_max_delay");
    // The intent value read just above is replaced, so the clock handler's connect timeout is 30
    // seconds.
    mVideoMaxDelay = "30";
    mPeerUserID = getIntent().getStringExtra("peerid");
    mPeerNickName = getIntent().getStringExtra("peernickname");
    mPeerSex = getIntent().getStringExtra("peersex");
    mPeerAge = getIntent().getStringExtra("peerage");
    mPeerProfileImgUrl = getIntent().getStringExtra("p_profile_img_url");
    mPeerImgConfirm = getIntent().getStringExtra("img_confirm");
    mKind = getIntent().getStringExtra("kind");
    mType = getIntent().getStringExtra("type");
    mProgressTime = 0;

    // One-second clock. startCall sends the first tick, and each tick reschedules the next before
    // checking state, so the loop only stops when isEnd is set or disconnect removes the pending
    // message.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if(isEnd)
          return;

        // Whole seconds since startCall; for example 31500 ms gives 31, which exceeds 30 and ends
        // the call if ICE has still not connected.
        int connected_delay = (int)((System.currentTimeMillis() - callStartedTimeMs) / 1000);
        mHandler.sendEmptyMessageDelayed(WHAT_CODE_PROC, 1000);
        // Before connection a tick only checks the timeout; the clock text and mProgressTime stay
        // untouched.
        if (!iceConnected) {
          if((connected_delay > Integer.parseInt(mVideoMaxDelay)))
          {
            Toast.makeText(CallActivity.this, "상대방과 연결할 수 없습니다.", Toast.LENGTH_SHORT)
                    .show();
            disconnect();
            return;
          }
          else
            return;
        }
        if (msg.what == WHAT_CODE_PROC) {
          TextView tv = findViewById(R.id.tv_chat_time);
          // Shows connected minutes and seconds; for example mProgressTime 125 gives "02 : 05".
          // The video and audio layouts each have a clock view, and both are updated.
          tv.setText(String.format("%02d : %02d", mProgressTime / 60, mProgressTime % 60));
          tv = findViewById(R.id.tv_chat_time1);
          tv.setText(String.format("%02d : %02d", mProgressTime / 60, mProgressTime % 60));
          mProgressTime++;
        }
      }
    };
    mHandler30 = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Once the call has ended, a tick that the delayed start still sends stops the loop.
        if(isEnd)
          return;

        // Rescheduling happens before the other checks, so ticks repeat every 30 s even while not
        // connected. Only connected ticks broadcast "calcPoint".
        mHandler30.sendEmptyMessageDelayed(WHAT_CODE_PROC30, 30000);
        if (msg.what == WHAT_CODE_PROC30) {
          if(!iceConnected)
            return;
          // disconnect clears the static instance, so a null here means the call has already
          // ended.
          if(CallActivity.getInstance() == null)
          {
            finish();
            return;
          }

          sendBroadCast("calcPoint");
        }
      }
    };

    // Same pattern as mHandler30, with a 60-second period and the "calcScore" command;
    // onIceConnected posts its first message 60 s after connection.
    mHandler60 = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // A first tick posted by onIceConnected can still arrive after the call ended; returning
        // here before rescheduling ends the loop.
        if(isEnd)
          return;
        mHandler60.sendEmptyMessageDelayed(WHAT_CODE_PROC60, 60000);
        if (msg.what == WHAT_CODE_PROC60) {
          if(!iceConnected)
            return;
          if(CallActivity.getInstance() == null)
          {
            finish();
            return;
          }

          sendBroadCast("calcScore");
        }
      }
    };


    tvCandy1 = this.findViewById(R.id.txv_gift1_count);
    tvCandy2 = this.findViewById(R.id.txv_gift2_count);
    tvCandy3 = this.findViewById(R.id.txv_gift3_count);
    tvCandy4 = this.findViewById(R.id.txv_gift4_count);
    tvCandy5 = this.findViewById(R.id.txv_gift5_count);
    tvCandy6 = this.findViewById(R.id.txv_gift6_count);
    // Selects the first gift before the labels are filled in, so onClickSendCandy has a valid
    // candyIndex even if no gift is tapped.
    initCandy(1);

    // Labels each of the six gift buttons with its count from mBalloonList.
    String list_ballooncount[] = mBalloonList.split(":");
    tvCandy1.setText(list_ballooncount[0] + "개");
    tvCandy2.setText(list_ballooncount[1] + "개");
    tvCandy3.setText(list_ballooncount[2] + "개");
    tvCandy4.setText(list_ballooncount[3] + "개");
    tvCandy5.setText(list_ballooncount[4] + "개");
    tvCandy6.setText(list_ballooncount[5] + "개");

    String balloon_point[] = mBalloonPoint.split(":");
    int one_balloon_point = Integer.parseInt(balloon_point[0]);
    TextView txv_gift1_point = findViewById(R.id.txv_gift1_point);
    // Each button's price is its count times the points per gift; for example count 5 with balloon
    // point "10:0" shows 50P.
    txv_gift1_point.setText((Integer.parseInt(list_ballooncount[0]) * one_balloon_point) + "P");
    TextView txv_gift2_point = findViewById(R.id.txv_gift2_point);
    txv_gift2_point.setText((Integer.parseInt(list_ballooncount[1]) * one_balloon_point) + "P");
    TextView txv_gift3_point = findViewById(R.id.txv_gift3_point);
    txv_gift3_point.setText((Integer.parseInt(list_ballooncount[2]) * one_balloon_point) + "P");
    TextView txv_gift4_point = findViewById(R.id.txv_gift4_point);
    txv_gift4_point.setText((Integer.parseInt(list_ballooncount[3]) * one_balloon_point) + "P");
    TextView txv_gift5_point = findViewById(R.id.txv_gift5_point);
    txv_gift5_point.setText((Integer.parseInt(list_ballooncount[4]) * one_balloon_point) + "P");
    TextView txv_gift6_point = findViewById(R.id.txv_gift6_point);
    txv_gift6_point.setText((Integer.parseInt(list_ballooncount[5]) * one_balloon_point) + "P");

    TextView tv_hint = findViewById(R.id.tv_video_hint);

    CircleImageView civ_profile_img = findViewById(R.id.iv_profile);
    TextView tv_nickname = findViewById(R.id.tv_nick);

    // Only "audio" selects the audio layout; every other type value gets the video one.
    if (mType.equals("audio")) {
      findViewById(R.id.v_audio_bg).setVisibility(View.VISIBLE);
      findViewById(R.id.v_video_bg).setVisibility(View.GONE);
      tv_hint.setVisibility(View.GONE);
      ((TextView) findViewById(R.id.tv_connect_status)).setText("연결중입니다.");
      ((TextView) findViewById(R.id.tv_connect_status)).setTextColor(Color.parseColor("#828282"));
      tv_nickname.setTextColor(Color.parseColor("#474747"));
      findViewById(R.id.iv_rotate_camera).setVisibility(View.GONE);
      findViewById(R.id.iv_mic).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.v_audio_bg).setVisibility(View.GONE);
      findViewById(R.id.v_video_bg).setVisibility(View.VISIBLE);
      tv_hint.setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.tv_connect_status)).setText("잠시만 기다려주세요.");
      ((TextView) findViewById(R.id.tv_connect_status)).setTextColor(Color.parseColor("#ffffff"));
      tv_nickname.setTextColor(Color.parseColor("#ffffff"));
    }

    // The profile URL is loaded only when img_confirm is not "0". With "0" a review placeholder is
    // shown, and without a URL a default picture is chosen from the peer's sex.
    if (mPeerProfileImgUrl != null && !mPeerProfileImgUrl.isEmpty()) {
      if (mPeerImgConfirm.equals("0")) {
        civ_profile_img.setImageResource(R.drawable.ic_profile_review);
      } else {
        Picasso.with(this)
                .load(Uri.parse(mPeerProfileImgUrl))
                .into(civ_profile_img);
      }
    } else {
      if (mPeerSex.equals("f"))
        civ_profile_img.setImageResource(R.drawable.ic_def_woman);
      else
        civ_profile_img.setImageResource(R.drawable.ic_def_man);
    }
    tv_nickname.setText(mPeerNickName);
    connectToRoom();
  }

  /**
   * Resets per-call state and prepares both renderers and the swap listener. It then builds the
   * signaling and peer connection clients and starts the call. If the intent has no room URI, it
   * returns early with RESULT_CANCELED.
   */
  private void connectToRoom() {
    isEnd = false;
    final boolean isVideoCall = mType.equals("video");

    iceConnected = false;
    signalingParameters = null;
    scalingType = ScalingType.SCALE_ASPECT_FILL;

    // Create UI controls.
    localRender = findViewById(R.id.local_video_view);
    remoteRender = findViewById(R.id.remote_video_view);
    localRenderLayout = findViewById(R.id.local_video_layout);
    remoteRenderLayout = findViewById(R.id.remote_video_layout);
    remoteRenderers.add(remoteRender);

    // Tapping the small view swaps it with the full-screen view.
    m_smallVideoRenderViewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(localRender == null) {
          return;
        }
        if(remoteRender == null) {
          return;
        }

        // The flag is flipped first, so the branch below builds the layout for the new state.
        m_bIsRemoteFullScreen = !m_bIsRemoteFullScreen;
        if(m_bIsRemoteFullScreen) {
          localRender.setOnClickListener(m_smallVideoRenderViewClickListener);
          remoteRender.setOnClickListener(null);

          // SurfaceView stacking set by setZOrderMediaOverlay takes effect when the view is
          // attached. Both views are therefore detached, given their new order and re-added; the
          // small view gets the overlay and is the only one that reacts to taps.
          localRenderLayout.bringToFront();
          localRender.setVisibility(View.GONE);
          remoteRender.setVisibility(View.GONE);
          localRenderLayout.removeView(localRender);
          remoteRenderLayout.removeView(remoteRender);
          localRender.setZOrderMediaOverlay(true);
          remoteRender.setZOrderMediaOverlay(false);
          localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
          remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
          localRender.setVisibility(View.VISIBLE);
          remoteRender.setVisibility(View.VISIBLE);
        }
        else {
          localRender.setOnClickListener(null);
          remoteRender.setOnClickListener(m_smallVideoRenderViewClickListener);

          remoteRenderLayout.bringToFront();
          localRender.setVisibility(View.GONE);
          remoteRender.setVisibility(View.GONE);
          localRenderLayout.removeView(localRender);
          remoteRenderLayout.removeView(remoteRender);
          localRender.setZOrderMediaOverlay(false);
          remoteRender.setZOrderMediaOverlay(true);
          localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
          remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
          localRender.setVisibility(View.VISIBLE);
          remoteRender.setVisibility(View.VISIBLE);
        }

        // Moves both layouts to the positions of the new state, since they keep their old ones
        // until setPosition is called.
        updateVideoView();
      }
    };
    // At start the local preview is the small, tappable view.
    localRender.setOnClickListener(m_smallVideoRenderViewClickListener);

    // Create video renderers.
    rootEglBase = EglBase.create();
    localRender.init(rootEglBase.getEglBaseContext(), null);
    remoteRender.init(rootEglBase.getEglBaseContext(), null);
    localRender.setZOrderMediaOverlay(true);
    remoteRender.setZOrderMediaOverlay(false);
    // iceConnected is false here, so the local preview fills the screen until the call connects.
    updateVideoView();

    Uri roomUri = getIntent().getData();
    // Without a room URI the activity cancels, disconnects and finishes before any signaling or
    // peer connection client exists.
    if (roomUri == null) {
      setResult(RESULT_CANCELED);
      disconnect();
      finish();
      return;
    }

    // Video is enabled only for the "video" type; the remaining arguments are the same for every
    // call.
    peerConnectionParameters = new PeerConnectionParameters(isVideoCall, false, false,
            0, 0, 0,
            1700, "VP8", true  , false, 32, "OPUS", false, false, false);


    Log.d(TAG, "VIDEO_FILE: '" + "false" + "'");

    appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());
    String roomId = getIntent().getStringExtra(EXTRA_ROOMID);
    roomConnectionParameters =
              new RoomConnectionParameters(roomUri.toString(), roomId, false/* loopback */);

    // The factory is created now; the peer connection itself is built only after the room is
    // joined, in onConnectedToRoomInternal.
    peerConnectionClient = PeerConnectionClient.getInstance();
    peerConnectionClient.createPeerConnectionFactory(
        CallActivity.this, peerConnectionParameters, this);

    startCall();
  }

  // Should be called from UI thread
  private void callConnected() {
    // Connect delay is measured from startCall and used only for the log.
    final long delta = System.currentTimeMillis() - callStartedTimeMs;
    Log.i(TAG, "Call connected: delay=" + delta + "ms");
    // Ignores a connect that arrives after disconnect cleared the client or after an error.
    if (peerConnectionClient == null || isError) {
      Log.w(TAG, "Call is connected in closed or error state");
      return;
    }
    // Update video view.
    updateVideoView();
    // Enable statistics callback.
    peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
  }

  /**
   * Positions both layouts from m_bIsRemoteFullScreen and iceConnected; the full view uses
   * 0,0,100,100 and the small view 70,4,25,25. With the remote full screen, the local preview
   * fills the screen until ICE connects and then shrinks to the corner. With the views swapped,
   * the remote takes the small position and the local fills the screen.
   */
  private void updateVideoView() {
    if(m_bIsRemoteFullScreen) {
      remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
      remoteRender.setScalingType(scalingType);
      remoteRender.setMirror(false);

      if (iceConnected) {
        localRenderLayout.setPosition(
                LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
        localRender.setScalingType(ScalingType.SCALE_ASPECT_FILL);
      } else {
        localRenderLayout.setPosition(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        localRender.setScalingType(scalingType);
      }
    }
    else {
      remoteRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
      remoteRender.setScalingType(ScalingType.SCALE_ASPECT_FILL);
      remoteRender.setMirror(false);

      if (iceConnected) {
        localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        localRender.setScalingType(scalingType);
      } else {
        localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
        localRender.setScalingType(scalingType);
      }

    }

    // Only the front camera preview is mirrored; onClickSwitchCamera flips isFrontCamera before
    // calling here.
    if(isFrontCamera){
      localRender.setMirror(true);
    }else{
      localRender.setMirror(false);
    }

    localRender.requestLayout();
    remoteRender.requestLayout();
  }

  // Activity interfaces
  @Override
  public void onPause() {
    super.onPause();
    // Stops camera capture while the activity is in the background and restarts it in onResume,
    // unless screen capture is enabled.
    if (peerConnectionClient != null && !screencaptureEnabled) {
      peerConnectionClient.stopVideoSource();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (peerConnectionClient != null && !screencaptureEnabled) {
      peerConnectionClient.startVideoSource();
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back does not call finish itself; it only runs the one-time disconnect.
    disconnect();
  }

  @Override
  public void onDestroy() {
    // disconnect releases the renderers before the EGL base they use is released below; if the
    // call already ended, it returns at once.
    disconnect();
    try {
      if (logToast != null) {
        logToast.cancel();
      }
      if (rootEglBase != null)
        rootEglBase.release();
    }catch (Exception e){ }
    super.onDestroy();
  }

  /**
   * Requires connectToRoom to have created appRtcClient.
   */
  private void startCall() {
    if (appRtcClient == null) {
      Log.e(TAG, "AppRTC client is not allocated for a call.");
      disconnect();
      return;
    }
    // The first clock message is queued on this main thread and is handled only after this method
    // returns, so callStartedTimeMs is already set when the timeout is first checked.
    mHandler.sendEmptyMessage(WHAT_CODE_PROC);

    callStartedTimeMs = System.currentTimeMillis();
    // Start room connection.
    appRtcClient.connectToRoom(roomConnectionParameters);

    // Create and audio manager that will take care of audio routing,
    // audio modes, audio device enumeration etc.
    audioManager = AppRTCAudioManager.create(this);

    // The device-change callback is empty, so audio routing is left to the manager.
    audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
      // This method will be called each time the number of available audio
      // devices has changed.
      @Override
      public void onAudioDeviceChanged(
          AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
      }
    });
  }

  private void onAudioManagerChangedState() {
  }

  // Disconnect from remote resources and dispose of local resources.
  private void disconnect() {
    disconnect(false);
  }

  /**
   * Shows a non-cancelable dialog whose only button runs disconnect, so the call ends only after
   * the user confirms; an empty message is replaced with a fixed placeholder.
   */
  private void disconnectWithErrorMessage(final String errorMessage) {

    Log.e(TAG, "Critical error: " + errorMessage);
    String msg = errorMessage;
    if (TextUtils.isEmpty(errorMessage)) {
      msg = "KKK UNKNOWN";
    }
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    alertDialogBuilder.setTitle("Connection error")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        disconnect();
      }
    }).create().show();

  }

  // Log |msg| and Toast about it.
  private void logAndToast(String msg) {
    Log.d(TAG, msg);
    if (logToast != null) {
      logToast.cancel();
    }
    logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    logToast.show();
  }

  /**
   * Can be called from any thread; the work is posted to the UI thread, and isError lets only the
   * first error open a dialog.
   */
  private void reportError(final String description) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isError) {
          isError = true;
          disconnectWithErrorMessage(description);
        }
      }
    });
  }

  @Override
  public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
    // Sets up the peer connection on the UI thread, then broadcasts "start".
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onConnectedToRoomInternal(params);
        startVideoLog();
      }
    });
  }

  private AppRTCClient.SignalingParameters signalingParameters;
  // Connects to room.
  private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
    // Stored for onRemoteDescription and onLocalDescription, which both branch on initiator.
    signalingParameters = params;
    // Needs the factory created in connectToRoom, and the renderers and EGL context must not have
    // been released yet.
    peerConnectionClient.createPeerConnection(
            rootEglBase.getEglBaseContext(), localRender, remoteRender, signalingParameters);

    // The initiator creates the offer and waits for an answer. The other side applies the offer
    // carried with the room parameters, answers it, and then adds any candidates that came with
    // them.
    if (signalingParameters.initiator) {
      // Create offer. Offer SDP will be sent to answering client in
      // PeerConnectionEvents.onLocalDescription event.
      peerConnectionClient.createOffer();
    } else {
      if (params.offerSdp != null) {
        // The remote offer must be set before createAnswer, since the answer is made for it.
        peerConnectionClient.setRemoteDescription(params.offerSdp);
        // Create answer. Answer SDP will be sent to offering client in
        // PeerConnectionEvents.onLocalDescription event.
        peerConnectionClient.createAnswer();
      }
      if (params.iceCandidates != null) {
        // Add remote ICE candidates from room.
        for (IceCandidate iceCandidate : params.iceCandidates) {
          peerConnectionClient.addRemoteIceCandidate(iceCandidate);
        }
      }
    }
  }

  @Override
  public void onRemoteDescription(final SessionDescription sdp) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (peerConnectionClient == null) {
          Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
          return;
        }
        // For the initiator this is the peer's answer; for the other side it is an offer, which is
        // answered below.
        peerConnectionClient.setRemoteDescription(sdp);
        if (!signalingParameters.initiator) {
          // Create answer. Answer SDP will be sent to offering client in
          // PeerConnectionEvents.onLocalDescription event.
          peerConnectionClient.createAnswer();
        }
      }
    });
  }

  @Override
  public void onRemoteIceCandidate(final IceCandidate candidate) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (peerConnectionClient == null) {
          Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
          return;
        }
        peerConnectionClient.addRemoteIceCandidate(candidate);
      }
    });
  }

  @Override
  public void onChannelClose() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        disconnect();
      }
    });
  }

  @Override
  public void onChannelError(final String description) {
    reportError(description);
  }

  // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
  // Send local peer connection SDP and ICE candidates to remote party.
  // Callbacks are routed to UI thread.
  @Override
  public void onLocalDescription(final SessionDescription sdp) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The local SDP goes out as an offer on the initiator and as an answer otherwise; nothing
        // is sent after disconnect has cleared appRtcClient.
        if (appRtcClient != null) {
          if (signalingParameters.initiator) {
            appRtcClient.sendOfferSdp(sdp);
          } else {
            appRtcClient.sendAnswerSdp(sdp);
          }
        }
      }
    });
  }

  @Override
  public void onIceCandidate(final IceCandidate candidate) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (appRtcClient != null) {
          appRtcClient.sendLocalIceCandidate(candidate);
        }
      }
    });
  }

  @Override
  public void onIceConnected() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Switches to the connected layout: video calls hide the peer card and show the video and
        // its controls, while audio calls show the clock and the audio controls.
        if(mType.equals("video")) {
          findViewById(R.id.lly_peer_info).setVisibility(View.GONE);
          findViewById(R.id.tv_chat_time1).setVisibility(View.VISIBLE);
          findViewById(R.id.rl_video_container).setVisibility(View.VISIBLE);
          findViewById(R.id.rly_control_left).setVisibility(View.VISIBLE);
          findViewById(R.id.rly_control_right).setVisibility(View.VISIBLE);
          findViewById(R.id.rly_audio_control).setVisibility(View.GONE);
        }
        else
        {
          findViewById(R.id.tv_connect_status).setVisibility(View.GONE);
          findViewById(R.id.tv_chat_time).setVisibility(View.VISIBLE);
          findViewById(R.id.tv_chat_time1).setVisibility(View.GONE);
          findViewById(R.id.rly_control_left).setVisibility(View.GONE);
          findViewById(R.id.rly_control_right).setVisibility(View.GONE);
          findViewById(R.id.rly_audio_control).setVisibility(View.VISIBLE);
        }

        // The first "calcPoint" tick comes mTimePaycall seconds after connection; for example "10"
        // gives 10000 ms. mHandler30 then repeats every 30 s.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            mHandler30.sendEmptyMessage(WHAT_CODE_PROC30);
          }
        }, (Integer.parseInt(mTimePaycall) * 1000));

        // The first "calcScore" tick comes 60 s after connection.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            mHandler60.sendEmptyMessage(WHAT_CODE_PROC60);
          }
        }, (60000));

        // Set after scheduling but before either posted runnable can run on this thread, so their
        // first ticks already see a connected call. callConnected then moves the local preview to
        // the corner.
        iceConnected = true;
        callConnected();
      }
    });
  }

  @Override
  public void onIceDisconnected() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        disconnect();
      }
    });
  }

  @Override
  public void onPeerConnectionClosed() {
    // Finishes the activity directly, without posting to the UI thread.
    cmdFinish();
  }

  @Override
  public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isError && iceConnected ) {
        }
      }
    });
  }

  @Override
  public void onPeerConnectionError(final String description) {
    reportError(description);
  }

  private void cmdFinish() {
    finish();
  }

  // Disconnect from remote resources and dispose of local resources.
  private void disconnect(Boolean terminate) {
    // Later calls return at once, so back, onDestroy, errors and the timeout can each call this
    // without repeating teardown.
    if(isEnd)
      return;
    isEnd = true;
    iceConnected = false;
    // Clearing instance makes getInstance return null for outside callers and for the 30 s and 60
    // s handlers.
    instance = null;
    // Pending ticks are dropped; a tick that still arrives returns on isEnd.
    mHandler.removeMessages(WHAT_CODE_PROC);
    mHandler30.removeMessages(WHAT_CODE_PROC30);
    mHandler60.removeMessages(WHAT_CODE_PROC60);

    // Each resource is released in its own try block, so one failing release does not skip the
    // rest. Fields are set to null so later callbacks see the clients as gone.
    try {
      if (localRender != null) {
        localRender.release();
        localRender = null;
      }
    }catch (Exception e) {}
    try {
      if (remoteRender != null) {
        remoteRender.release();
        remoteRender = null;
      }
    }catch (Exception e) {}

    try {
      if (audioManager != null) {
        audioManager.stop();
        audioManager = null;
      }
    }catch (Exception e) {}

    try {
      if (appRtcClient != null) {
        appRtcClient.disconnectFromRoom();
        appRtcClient = null;
      }
    }catch (Exception e) {}
    try {
      if (peerConnectionClient != null) {
        peerConnectionClient.close();
        peerConnectionClient = null;
      }
    }catch (Exception e) {}
    // The final broadcast reports "end" with the connected seconds in mProgressTime.
    endVideoLog();
  }

  /**
   * Shows a toast with the received count, then plays a slide-up and fade-out on the gift image
   * and clears the image when the animation ends.
   */
  public void receiveBalloon(String count) {
    Toast.makeText(this, "별풍선 " + count + "개를 받았습니다.", Toast.LENGTH_SHORT).show();
    int resSource = R.drawable.ic_popup_balloon;
    final ImageView imgViewChild = findViewById(R.id.iv_bubble);
    imgViewChild.setImageResource(resSource);

    Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
    Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

    // With false, each animation keeps its own interpolator while both run together.
    AnimationSet animationSet = new AnimationSet(false);
    animationSet.addAnimation(animation1);
    animationSet.addAnimation(animation2);
    animationSet.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        imgViewChild.setImageDrawable(null);
      }
    });

    imgViewChild.startAnimation(animationSet);
  }

  public void closeConnect() {
    disconnect();
  }

  public void onClickCallEnd(View view) {
    disconnect();
  }

  /**
   * The mute state flips only when the audio manager exists, but the icons always follow the flag;
   * both the video and audio control sets are updated.
   */
  public void onClickMic(View view) {
    if (audioManager != null){
      isEnableMic = !isEnableMic;

      audioManager.setMicrophoneMute(!isEnableMic);
    }
    if (isEnableMic) {
      ((ImageView)findViewById(R.id.iv_mic)).setImageResource(R.drawable.ic_call_voice_on);
      ((ImageView)findViewById(R.id.iv_mic1)).setImageResource(R.drawable.ic_audio_voice_on);
    }
    else {
      ((ImageView)findViewById(R.id.iv_mic)).setImageResource(R.drawable.ic_call_voice_off);
      ((ImageView)findViewById(R.id.iv_mic1)).setImageResource(R.drawable.ic_audio_voice_off);
    }
  }

  /**
   * The speaker state flips only when the peer connection client exists; both icon sets always
   * follow isEnableSpeaker.
   */
  public void onClickSound(View view) {
    if (peerConnectionClient != null) {
      isEnableSpeaker = !isEnableSpeaker;
      peerConnectionClient.setSpeakerEnabled(isEnableSpeaker);
    }
    if (isEnableSpeaker) {
      ((ImageView)findViewById(R.id.iv_speaker)).setImageResource(R.drawable.ic_call_sound_on);
      ((ImageView)findViewById(R.id.iv_speaker1)).setImageResource(R.drawable.ic_audio_sound_on);
    }
    else {
      ((ImageView)findViewById(R.id.iv_speaker)).setImageResource(R.drawable.ic_call_sound_off);
      ((ImageView)findViewById(R.id.iv_speaker1)).setImageResource(R.drawable.ic_audio_sound_off);
    }
  }

  public void onClickSwitchCamera(View view) {
    if (peerConnectionClient != null) {
      // The flag is flipped with the switch, and updateVideoView mirrors the preview by it.
      isFrontCamera = !isFrontCamera;
      peerConnectionClient.switchCamera();
      updateVideoView();
    }
  }

  public void onClickGift(View view) {
    // Opening the popup resets the selection to the first gift.
    findViewById(R.id.lly_candy_popup).setVisibility(View.VISIBLE);
    initCandy(1);
  }

  public void onClickClosePopup(View view) {
    findViewById(R.id.lly_candy_popup).setVisibility(View.GONE);
  }

  /**
   * Sends the count of the selected gift as an int in EXTRA_CANDY, then closes the popup; for
   * example index 4 with list "1:2:3:5:10:20" sends 5.
   */
  public void onClickSendCandy(View view) {

    String list_ballooncount[] = mBalloonList.split(":");
    int send_ballooncount = Integer.parseInt(list_ballooncount[0]);
    if(candyIndex == 1 ) {
      send_ballooncount = Integer.parseInt(list_ballooncount[0]);
    }
    else if(candyIndex == 2 ) {
      send_ballooncount = Integer.parseInt(list_ballooncount[1]);
    }
    else if(candyIndex == 3 ) {
      send_ballooncount = Integer.parseInt(list_ballooncount[2]);
    }
    else if(candyIndex == 4 ) {
      send_ballooncount = Integer.parseInt(list_ballooncount[3]);
    }
    else if(candyIndex == 5 ) {
      send_ballooncount = Integer.parseInt(list_ballooncount[4]);
    }
    else if(candyIndex == 6 ) {
      send_ballooncount = Integer.parseInt(list_ballooncount[5]);
    }

    Intent intent = new Intent(ACTION_UPDATE);
    intent.putExtra(EXTRA_UPDATE, EXTRA_CANDY);
    intent.putExtra(EXTRA_CANDY, send_ballooncount);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    findViewById(R.id.lly_candy_popup).setVisibility(View.GONE);
  }

  private int candyIndex = 1;
  /**
   * Records the index for onClickSendCandy and marks only the matching count view as selected; an
   * index outside 1 to 6 selects none.
   */
  private void initCandy(int selIndex) {
    candyIndex = selIndex;
    tvCandy1.setSelected(selIndex == 1);
    tvCandy2.setSelected(selIndex == 2);
    tvCandy3.setSelected(selIndex == 3);
    tvCandy4.setSelected(selIndex == 4);
    tvCandy5.setSelected(selIndex == 5);
    tvCandy6.setSelected(selIndex == 6);
  }

  public void onClickCandy1(View view) {
    initCandy(1);
  }
  public void onClickCandy2(View view) {
    initCandy(2);
  }
  public void onClickCandy3(View view) {
    initCandy(3);
  }
  public void onClickCandy4(View view) {
    initCandy(4);
  }
  public void onClickCandy5(View view) {
    initCandy(5);
  }
  public void onClickCandy6(View view) {
    initCandy(6);
  }

  private View.OnClickListener m_smallVideoRenderViewClickListener = null;
  /**
   * Reports a call event with the call kind and type and the connected seconds so far; receivers
   * tell events apart by the EXTRA_UPDATE command.
   */
  void sendBroadCast(String command)
  {
    Intent intent = new Intent(ACTION_UPDATE);
    intent.putExtra(EXTRA_UPDATE, command);
    intent.putExtra(EXTRA_KIND, mKind);
    intent.putExtra(EXTRA_TYPE, mType);
    intent.putExtra(EXTRA_TIME, mProgressTime);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
  void startVideoLog(){
    sendBroadCast("start");
  }

  void endVideoLog(){
    Log.e("endVideoLog", "endVideoLog");
    sendBroadCast("end");
  }
}
