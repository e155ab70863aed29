package com.sydador.leopard.leopardloan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sydador.leopard.leopardloan.util.HttpUtils;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test support: waits for the app's background requests, reads the stand-in server's stub-only paths. */
public final class Stand {
    private Stand() {
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds, as the device would. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** GET of one of the stand-in server's paths, parsed. */
    public static JSONObject stub(String path) throws Exception {
        return new JSONObject(HttpUtils.invokeGet("http://www.loan-api.example" + path));
    }
}
