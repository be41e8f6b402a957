/*
 * Puts the device's audio into voice-call shape for one call and puts it back afterwards. start()
 * first records the current mode, speakerphone and microphone-mute state. It then takes transient
 * audio focus for the voice-call stream, switches to communication mode with the speakerphone on
 * and the microphone live, and reports the available devices once. stop() writes the three saved
 * values back and drops the focus, so it belongs after a start(). setMicrophoneMute can be used
 * between the two.
 */
package com.bravevio.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * The audio of a call: voice-call mode, audio focus and speakerphone while the call runs, and the
 * device's state as it was before, restored when the call stops.
 */
public class AppRTCAudioManager {
  private static final String TAG = "AppRTCAudioManager";

  /** Where the call's audio can play. */
  public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

  /** Reports the selected device and the available ones. */
  public interface AudioManagerEvents {
    void onAudioDeviceChanged(
        AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
  }

  private final Context context;
  private final AudioManager audioManager;
  /**
   * The listener only logs; it is kept in a field so that stop() abandons focus with the same
   * object that start() requested it with.
   */
  private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
      focusChange -> Log.d(TAG, "Audio focus change: " + focusChange);
  private int savedAudioMode;
  private boolean savedIsSpeakerPhoneOn;
  private boolean savedIsMicrophoneMute;

  public static AppRTCAudioManager create(Context context) {
    return new AppRTCAudioManager(context);
  }

  private AppRTCAudioManager(Context context) {
    this.context = context;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /** Saves the device's audio state and sets it up for the call. */
  public void start(AudioManagerEvents audioManagerEvents) {
    // These are read before any of the changes below, so stop() returns the device to its state
    // from before the call.
    savedAudioMode = audioManager.getMode();
    savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
    savedIsMicrophoneMute = audioManager.isMicrophoneMute();
    audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setSpeakerphoneOn(true);
    audioManager.setMicrophoneMute(false);

    // The speakerphone is always listed and always the selected device. A wired headset and the
    // earpiece are added when present, so a phone with a headset plugged in reports all three.
    Set<AudioDevice> audioDevices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
    if (audioManager.isWiredHeadsetOn()) {
      audioDevices.add(AudioDevice.WIRED_HEADSET);
    }
    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      audioDevices.add(AudioDevice.EARPIECE);
    }
    audioManagerEvents.onAudioDeviceChanged(AudioDevice.SPEAKER_PHONE, audioDevices);
  }

  /** Restores what start changed. */
  public void stop() {
    audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
    audioManager.setMicrophoneMute(savedIsMicrophoneMute);
    audioManager.setMode(savedAudioMode);
    audioManager.abandonAudioFocus(audioFocusChangeListener);
  }

  public void setMicrophoneMute(boolean on) {
    audioManager.setMicrophoneMute(on);
  }
}
