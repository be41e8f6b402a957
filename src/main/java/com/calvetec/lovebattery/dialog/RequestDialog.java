/*
 * Shows an incoming audio or video chat request full-screen and lets the user answer it within a
 * short countdown. onCreate reads the caller's and the local user's details from the launching
 * intent, starts looping sound and vibration if the stored settings allow, fills the views and
 * starts the countdown. Accepting, refusing (button or back) or letting the countdown run out each
 * report the outcome through HttpService and end in close(), which clears the static instance,
 * cancels the timer and finishes. A successful accept also opens MainActivity with the peer's
 * details and a new socket id. onDestroy releases the sound and vibration.
 */
package com.calvetec.lovebattery.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calvetec.lovebattery.MainActivity;
import com.calvetec.lovebattery.R;
import com.calvetec.lovebattery.util.CustomCallback;
import com.calvetec.lovebattery.util.HttpService;
import com.bumptech.glide.Glide;
import com.bravevio.apprtc.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

public class RequestDialog extends FragmentActivity implements View.OnClickListener {
  String gUserInfo_age;
  String gUserInfo_imgConfirm;
  String gUserInfo_nickname;
  String gUserInfo_point;
  String gUserInfo_profileImgUrl;
  String gUserInfo_sex;
  ImageView ivLevel;
  CircleImageView ivProfile;
  ImageView ivSex;
  MediaPlayer mPlayer;
  private String p_age;
  private String p_imgconfirm;
  private String p_imgurl;
  private String p_my_id;
  private String p_nicname;
  private String p_peer_id;
  private String p_sex;
  private String p_type;
  private TimerTask secondTimer;
  private Timer timer;
  TextView tvAge;
  TextView tvNickname;
  TextView tvTime;
  Vibrator v;
  private boolean isPush = false;
  private final Handler handler = new Handler();
  /**
   * Seconds left. The first tick runs at once and decrements before the check, so the text starts
   * at 19 and the timeout fires when it reaches 0, about 19 seconds later.
   */
  private int nCount = 20;
  // Fired when the countdown runs out without an answer: the request is auto-cancelled as busy.
  Handler closeHandler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      // The no-argument Handler binds to the looper of the thread that built the activity, the
      // main thread, so the Toast and onBusy run on the UI thread.
      Toast.makeText(RequestDialog.this, "수락을 하지않아 자동으로 취소되었습니다.", Toast.LENGTH_SHORT).show();
      RequestDialog.this.onBusy();
    }
  };

  /**
   * Set in onCreate and cleared in close(), so getInstance returns null whenever no request screen
   * is active.
   */
  private static RequestDialog instance;
  public static RequestDialog getInstance() {
    return instance;
  }

  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.dlg_request);
    // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    instance = this;
    this.mPlayer = MediaPlayer.create(this, R.raw.video_call_sound);
    SharedPreferences sharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    // The settings are stored as strings. A missing key yields "" and so counts as off.
    if (sharedPreferences.getString("flutter.SETTING_SOUND", "").equals("true")) {
      this.mPlayer.setLooping(true);
      this.mPlayer.start();
    }
    if (sharedPreferences.getString("flutter.SETTING_VIBRATE", "").equals("true")) {
      this.v = ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE));
      // Waits 0 ms, vibrates 1000 ms, pauses 1000 ms. Repeat index 0 loops the pattern until
      // onDestroy calls cancel.
      long[] pattern = { 0L, 1000L, 1000L };
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        this.v.vibrate(VibrationEffect.createWaveform(pattern, 0));
      } else {
        this.v.vibrate(pattern, 0);
      }
    }
    findViewById(R.id.tv_refuse).setOnClickListener(this);
    findViewById(R.id.tv_accept).setOnClickListener(this);
    this.ivProfile = findViewById(R.id.iv_profile);
    this.tvNickname = findViewById(R.id.tv_nickname);
    this.tvAge = findViewById(R.id.tv_age);
    this.ivSex = findViewById(R.id.iv_sex);
    this.ivLevel = findViewById(R.id.iv_level);
    this.tvTime = findViewById(R.id.tv_time);
    // updateUI calls equals on p_sex, p_type and p_imgconfirm, so the launching intent must supply
    // those extras.
    Intent intent = getIntent();
    this.p_type = intent.getStringExtra("p_type");
    this.p_my_id = intent.getStringExtra("id");
    this.p_peer_id = intent.getStringExtra("peer_id");
    this.p_nicname = intent.getStringExtra("nicname");
    this.p_age = intent.getStringExtra("age");
    this.p_sex = intent.getStringExtra("sex");
    this.p_imgurl = intent.getStringExtra("imgurl");
    this.p_imgconfirm = intent.getStringExtra("img_confirm");
    this.isPush = intent.getBooleanExtra("push", false);
    this.gUserInfo_profileImgUrl = intent.getStringExtra("myProfileImgUrl");
    this.gUserInfo_nickname = intent.getStringExtra("myNickname");
    this.gUserInfo_sex = intent.getStringExtra("mySex");
    this.gUserInfo_age = intent.getStringExtra("myAge");
    this.gUserInfo_point = intent.getStringExtra("myPoint");
    this.gUserInfo_imgConfirm = intent.getStringExtra("myImgConfirm");
    // updateUI ends by starting the countdown, so the timer only runs once the views are filled.
    updateUI();
  }

  protected void onDestroy() {
    super.onDestroy();
    // The player is released on every destroy, but it is only stopped when it was started, which
    // depends on the sound setting.
    if (this.mPlayer.isPlaying()) {
      this.mPlayer.stop();
    }
    this.mPlayer.release();
    if (this.v != null) {
      this.v.cancel();
    }
    // If the activity is destroyed without close(), for example by the system, the timers are
    // still cancelled here. After close(), instance is already null and this is skipped.
    if (instance != null) {
      close();
    }
  }

  private void updateUI() {
    this.tvNickname.setText(this.p_nicname + " ");
    this.tvAge.setText(this.p_age + "세");
    String str;
    // Only the exact value "f" gets the pink age colour, the girl icon and the girl default
    // picture. Any other value gets the male styling.
    if (this.p_sex.equals("f")) {
      str = "#FF777A";
    } else {
      str = "#8981FE";
    }
    this.tvAge.setTextColor(Color.parseColor(str));
    int sexIcon;
    if (this.p_sex.equals("f")) {
      sexIcon = R.drawable.ic_main_girl;
    } else {
      sexIcon = R.drawable.ic_main_man;
    }
    this.ivSex.setImageResource(sexIcon);
    this.ivLevel.setVisibility(View.GONE);
    // An empty URL shows the default picture for the sex. An img_confirm of "0" shows the status
    // placeholder. Otherwise Glide loads the URL, centre-cropped.
    if (TextUtils.isEmpty(this.p_imgurl)) {
      if (this.p_sex.equals("f")) {
        this.ivProfile.setImageResource(R.drawable.bg_profile_girl_default);
      } else {
        this.ivProfile.setImageResource(R.drawable.bg_profile_man_default);
      }
    } else if (this.p_imgconfirm.equals("0")) {
      this.ivProfile.setImageResource(R.drawable.bg_image_status);
    } else {
      Glide.with(this).load(Uri.parse(this.p_imgurl)).centerCrop().into(this.ivProfile);
    }
    TextView acceptView = findViewById(R.id.tv_accept);
    // Only "request_video_chat" is labelled as a video request. Every other type is labelled as
    // audio.
    if (this.p_type.equals("request_video_chat")) {
      str = "영상요청 수락";
    } else {
      str = "음성 요청수락";
    }
    acceptView.setText(str);
    setTimer();
  }

  public void onBackPressed() {
    onClickRefuse();
  }

  public void onClick(View view) {
    int id = view.getId();
    // iv_close and tv_refuse both reach onClickRefuse, tv_accept accepts, and any other id is
    // ignored.
    if (id != R.id.iv_close)
    {
      if (id == R.id.tv_accept)
      {
        onClickAccept();
        return;
      }
      if (id != R.id.tv_refuse) {
        return;
      }
    }
    onClickRefuse();
  }

  private void onBusy() {
    // Tells the peer the request went unanswered, sending the local user's profile fields. The
    // screen closes once a response arrives, whether or not it succeeded.
    new HttpService(this)
      .fcmProc("busy_video_audio_chat", this.p_peer_id, this.p_my_id, this.gUserInfo_nickname, this.gUserInfo_sex, this.gUserInfo_age, this.gUserInfo_profileImgUrl, this.gUserInfo_point, new CustomCallback() {
        public void onResponseResult(boolean isSuccess, String response)
        {
          RequestDialog.this.runOnUiThread(new Runnable() {
            public void run() {
              RequestDialog.this.close();
            }
          });
        }
      });
  }
  private void onClickRefuse() {
    // Cancelling first stops the countdown from also sending a busy notice while the refusal is
    // pending.
    this.secondTimer.cancel();
    new HttpService(this)
      .fcmProc("refuse_video_audio_chat", this.p_peer_id, this.p_my_id, this.gUserInfo_nickname, this.gUserInfo_sex, this.gUserInfo_age, this.gUserInfo_profileImgUrl, this.gUserInfo_point, new CustomCallback() {
        public void onResponseResult(boolean isSuccess, String response)
        {
          RequestDialog.this.runOnUiThread(new Runnable() {
            public void run() {
              RequestDialog.this.close();
            }
          });
        }
      });
  }

  private void onClickAccept() {
    this.secondTimer.cancel();
    // Builds the socket id from the own id and the current milliseconds, with '-' and '.' removed.
    // For example, "u-1" and 1234 give "u11234".
    final String newVideoSockId = (this.p_my_id + System.currentTimeMillis()).replace("-", "").replace(".", "");
    String toType;
    // Only "request_audio_chat" maps to audio. Any other type is accepted as video.
    if (this.p_type.equals("request_audio_chat")) {
      toType = "audio";
    } else {
      toType = "video";
    }
    new HttpService(this)
      .acceptVideoAudioRequest(this.p_peer_id, toType, newVideoSockId, this.p_my_id, this.gUserInfo_nickname, new CustomCallback() {
        public void onResponseResult(final boolean isSuccess, String response) {
          runOnUiThread(new Runnable() {
            public void run() {
              if (isSuccess) {
                SharedPreferences.Editor editor = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
                // commit writes synchronously, so the zero splash delay is stored before
                // MainActivity starts.
                editor.putString("flutter.SPLASH_DELAY", "0").commit();
                Intent intent = new Intent(RequestDialog.this, MainActivity.class);
                intent.putExtra("push", true);
                intent.putExtra("peer_id", p_peer_id);
                intent.putExtra("sex", p_sex);
                intent.putExtra("age", p_age);
                intent.putExtra("profileimgurl", p_imgurl);
                intent.putExtra("img_confirm", p_imgconfirm);
                intent.putExtra("peer_nic", p_nicname);
                intent.putExtra("pushtype", p_type);
                intent.putExtra("videoSockId", newVideoSockId);
                startActivity(intent);
              }
              // Runs on failure too, so a failed accept just dismisses the request without opening
              // the call.
              close();
            }
          });
        }
      });
  }

  public void close() {
    // Clearing instance before finish() makes onDestroy skip its own close() call, so the timers
    // are not cancelled twice through that path.
    instance = null;
    this.secondTimer.cancel();
    this.timer.cancel();
    finish();
  }

  private void setTimer() {
    // Timer runs the task on its own background thread every 1000 ms from time 0. UI work is
    // handed to handler and closeHandler.
    this.secondTimer = new TimerTask() {
      public void run() {
        RequestDialog.this.nCount -= 1;
        if (RequestDialog.this.nCount > 0) {
          RequestDialog.this.updateTimerUI();
        } else if (RequestDialog.this.nCount == 0) {
          RequestDialog.this.stopTimer();
        }
      }
    };
    this.timer = new Timer();
    this.timer.schedule(this.secondTimer, 0L, 1000L);
  }

  private void updateTimerUI() {
    // Views may only be touched on the UI thread, so the text update is posted. nCount is read
    // when the post runs.
    this.handler.post(new Runnable() {
      public void run() {
        String header;
        if (RequestDialog.this.p_type.equals("request_video_chat")) {
          header = "영상채팅 신청이 도착했습니다.";
        } else {
          header = "음성채팅 신청이 도착했습니다.";
        }
        RequestDialog.this.tvTime.setText(header + "\n" + nCount + "초동안 상대방이 응답이 없으면 요청 취소됩니다.");
      }
    });
  }

  private void stopTimer() {
    // The message content is ignored. Its arrival alone triggers the auto-cancel.
    this.closeHandler.sendEmptyMessage(0);
  }
}
