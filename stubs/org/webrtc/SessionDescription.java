/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

import java.util.Locale;

/** An offer or an answer with its SDP text. */
public class SessionDescription {
  public enum Type {
    /**
     * Real Type also has PRANSWER, which this stub lacks.
     */
    OFFER, ANSWER;

    /** The name used on the wire: "offer" or "answer". */
    public String canonicalForm() {
      return name().toLowerCase(Locale.US);
    }

    public static Type fromCanonicalForm(String canonical) {
      return Type.valueOf(canonical.toUpperCase(Locale.US));
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
