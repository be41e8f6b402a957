/*
 * Starts one local backend server on the first pointAppAt and keeps it for the rest of the run,
 * writing its address into the app's server preference; later calls only rewrite that preference.
 */
package com.calvetec.lovebattery;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calvetec.lovebattery.util.PreferenceMgr;

import java.util.List;

import backend.BackendServer;

/** The backend replacement, started once, with the app's setting pointed at it. */
public class Backend {

    private static BackendServer server;

    public static void pointAppAt(Context context) throws Exception {
        if (server == null) {
            server = new BackendServer(0, "stubs/backend/backend-data.json");
            server.start();
        }
        new PreferenceMgr(context).put("flutter.SERVER_DOMAIN", "http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Waits for the backend to receive count calls more than before, and gives those. */
    public static List<BackendServer.Received> awaitCalls(int before, int count) {
        // With before 3 and count 2, this waits until 5 calls exist, fails if more have come, and
        // returns the calls at 3 and 4.
        Dart.idleUntil(() -> received() >= before + count);
        List<BackendServer.Received> calls = server.getReceived();
        assertEquals(before + count, calls.size());
        return calls.subList(before, calls.size());
    }

    /**
     * pointAppAt must have run first, because the server starts there.
     */
    public static int received() {
        return server.getReceived().size();
    }
}
