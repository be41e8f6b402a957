/*
 * Adapts a CountDownLatch to the Result callback of a Flutter method call, and getResult hands out
 * the one Result made in the constructor.
 */
package com.calvetec.lovebattery.firebase;

import java.util.concurrent.CountDownLatch;

import io.flutter.plugin.common.MethodChannel;

/**
 * A MethodChannel.Result that counts the latch down when Dart answers, whatever the answer, so the
 * thread waiting on the latch goes on.
 */
public class LatchResult {

    /**
     * Each callback ignores its arguments and counts down once, so a latch of count one opens on
     * the first answer, and any further answer leaves it at zero.
     */
    private final MethodChannel.Result result;

    public LatchResult(final CountDownLatch latch) {
        result = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                latch.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                latch.countDown();
            }

            @Override
            public void notImplemented() {
                latch.countDown();
            }
        };
    }

    public MethodChannel.Result getResult() {
        return result;
    }
}
