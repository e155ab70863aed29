package com.sydador.leopard.leopardloan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydador.leopard.leopardloan.util.HttpUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test support: waits for the app's background requests, reads the stand-in server's stub-only paths. */
public final class Stand {
    /**
     * TelephonyManager hands this out, and the code request sends it back as regcode.
     */
    public static final String DEVICE_ID = "867530012345678";

    private Stand() {
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds, as the device would. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Fails after 15 s of real time. Each round moves the main looper's clock 20 ms so posted
        // delays fire, then sleeps 20 ms so background requests can progress.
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

    /** Runs until no thread is left inside the type's method, as a request that has ended leaves none. */
    public static void waitForThreadsToLeave(Class<?> type, String method) throws Exception {
        // Only frames of the type itself count. A frame in one of its inner or anonymous classes,
        // whose names carry a $ suffix, does not.
        waitFor("the threads in " + method + " to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.stream(stack).anyMatch(frame ->
                        frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method))));
    }

    /** Launches the app's start, MainActivity, and runs until its home tab has loaded from the server. */
    public static MainActivity startHome() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The list, the banner and the last tile's text each arrive by their own request, so all
        // three are checked.
        waitFor("the home tab", () -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null
                && ((ViewPager) activity.findViewById(R.id.vp)).getAdapter() != null
                && ((TextView) activity.findViewById(R.id.new_incision_tv)).length() > 0);
        return activity;
    }

    /** Runs what is due on the main looper now, such as a fragment transaction just committed. */
    public static void waitForMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on one of the list's children, through the list's own touch handling, as a user taps it. */
    public static void tap(ListView list, View child) {
        // The child must be a direct child that is already laid out; the tap lands at its center.
        assertTrue(child.getParent() == list && child.getHeight() > 0);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart make a tap, not a long press. The list runs the
        // click from posted callbacks, so the looper is moved on a second.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** The device's phone: an id, which the app may read. */
    public static void giveDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission comes first, because reading the id needs it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    /** Logs in on the login screen shown in the activity, as a user would, with the code the stand-in sent. */
    public static void logIn(Activity activity, String mobile) throws Exception {
        ((EditText) activity.findViewById(R.id.et_verification_code)).setText(requestCode(activity, mobile));
        activity.findViewById(R.id.login_btn).performClick();
        // getState turns false once logged in.
        waitFor("the login", () -> !new SharePreference(activity).getState());
    }

    /** Asks for a code on the login screen shown in the activity; returns the code that reached the phone. */
    public static String requestCode(Activity activity, String mobile) throws Exception {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(mobile);
        activity.findViewById(R.id.ver_btn).performClick();
        // The server reports 200 for a number only once a code has gone to it.
        waitFor("the code sent to " + mobile, () -> stub("/stub/sms/" + mobile).getInt("status") == 200);
        return stub("/stub/sms/" + mobile).getJSONObject("data").getString("code");
    }

    /** GET of one of the stand-in server's paths, parsed. */
    public static JSONObject stub(String path) throws Exception {
        // Throws if the answer is not a JSON object.
        return new JSONObject(HttpUtils.invokeGet("http://www.loan-api.example" + path));
    }
}
