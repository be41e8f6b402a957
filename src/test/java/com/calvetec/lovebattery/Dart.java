/*
 * Lets tests act as the Dart side of a method channel. call sends a method with named arguments
 * and returns a Reply that fills in when the app answers. listen records what the app sends toward
 * Dart. idleUntil turns the main looper until an awaited answer or state appears.
 */
package com.calvetec.lovebattery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side of the app's channels through the Flutter stand-in's messenger. */
public class Dart {

    /** What the app answered to one call. */
    public static class Reply implements MethodChannel.Result {
        /**
         * These fields are volatile because the app may answer from another thread while a test
         * polls, and every callback sets answered last, after the value.
         */
        public volatile Object value;
        public volatile boolean answered;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // An error keeps only its code, so tests compare that code against value.
            value = errorCode;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }

    public static Reply call(BinaryMessenger messenger, String channel, String method, Object... keyValues) {
        Reply reply = new Reply();
        messenger.callFromDart(channel, new MethodCall(method, args(keyValues)), reply);
        // The reply may still be unanswered here, so callers check answered or wait with
        // idleUntil.
        return reply;
    }

    /** Records what the app invokes on a channel, answering each with success. */
    public static List<MethodCall> listen(BinaryMessenger messenger, String channel) {
        List<MethodCall> calls = new ArrayList<>();
        messenger.setDartHandler(channel, (call, result) -> {
            calls.add(call);
            result.success(null);
        });
        return calls;
    }

    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads the arguments in key and value pairs: an odd count runs past the end on the last
        // key, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper until the condition holds, while other threads do their part. */
    public static void idleUntil(BooleanSupplier condition) {
        // 15 s of real time, not looper time, bounds the wait.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping 20 ms between idles gives other threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the main looper received at the moment the condition turned
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
