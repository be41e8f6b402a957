/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import java.util.LinkedList;

/** A labelled group of audio and video tracks. */
public class MediaStream {
  public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
  public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
  final String label;

  MediaStream(String label) {
    this.label = label;
  }

  public boolean addTrack(AudioTrack track) {
    return audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    return videoTracks.add(track);
  }
}
