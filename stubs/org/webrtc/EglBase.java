/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which can't run here: only the members
 * that the app calls, with plain behaviour computed from their own state.
 */
package org.webrtc;

/** The EGL context that the renderers share; nothing is drawn here, so it only has a handle. */
public class EglBase {
  /** The handle of a shared context. */
  public static class Context {
  }

  private Context context = new Context();

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    context = null;
  }
}
