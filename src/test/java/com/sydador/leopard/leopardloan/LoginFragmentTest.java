/*
 * Exercises MainActivity's personal tab. While SharePreference.getState is true it shows
 * LoginFragment's phone, code and login controls. Once a login succeeds it shows PersonalFragment
 * with the mobile number, and later launches do the same. The tests cover tab switching and its
 * highlighting, the code request and its countdown, login with the code the server reports as
 * sent, a wrong code, and isMobileNO. Before each test the device is given an id, which the code
 * request sends as regcode.
 */
package com.sydador.leopard.leopardloan;

import static com.sydador.leopard.leopardloan.Stand.stub;
import static com.sydador.leopard.leopardloan.Stand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The personal tab: LoginFragment while logged out, PersonalFragment once logged in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Before
    public void phone() {
        Stand.giveDeviceId();
    }

    /**
     * findViewById returns null once a fragment's views are gone, so that check comes before
     * isShown.
     */
    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    /** Launches the app and taps the personal tab. */
    private static MainActivity personalTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.bottom_personal).performClick();
        // The tab switch commits a fragment transaction, which only runs when the main looper
        // idles.
        Stand.waitForMain();
        return activity;
    }

    @Test
    public void personalTabShowsLoginWhenLoggedOutAndLoanTabComesBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView loan = (TextView) activity.findViewById(R.id.bottom_loan);
        TextView personal = (TextView) activity.findViewById(R.id.bottom_personal);

        personal.performClick();
        Stand.waitForMain();
        assertTrue(shows(activity, R.id.login_btn));
        assertFalse(shows(activity, R.id.listView));
        // Selection shows in two ways, the text colour and the top compound drawable, index 1.
        // Drawables are compared by constant state because each getDrawable call returns a new
        // object.
        assertEquals(activity.getColor(R.color.bottom_bar_textcolor_selected), personal.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.bottom_bar_textcolor_normal), loan.getCurrentTextColor());
        assertSame(activity.getDrawable(R.drawable.personal_selected).getConstantState(),
                personal.getCompoundDrawables()[1].getConstantState());
        assertSame(activity.getDrawable(R.drawable.loan).getConstantState(), loan.getCompoundDrawables()[1].getConstantState());

        loan.performClick();
        Stand.waitForMain();
        assertTrue(shows(activity, R.id.listView));
        assertFalse(shows(activity, R.id.login_btn));
        assertEquals(activity.getColor(R.color.bottom_bar_textcolor_selected), loan.getCurrentTextColor());
    }

    @Test
    public void newIntentShowsTheLoanTabAndThePersonalTabStillOpens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.bottom_personal).performClick();
        Stand.waitForMain();
        // A new intent to the running activity must switch it back to the loan tab.
        controller.newIntent(new Intent(activity, MainActivity.class));
        Stand.waitForMain();
        assertTrue(shows(activity, R.id.listView));
        assertEquals(activity.getColor(R.color.bottom_bar_textcolor_selected),
                ((TextView) activity.findViewById(R.id.bottom_loan)).getCurrentTextColor());
        activity.findViewById(R.id.bottom_personal).performClick();
        Stand.waitForMain();
        assertTrue(shows(activity, R.id.login_btn));
    }

    @Test
    public void codeAndLoginCheckTheNumberThenTheCodeIsSentAndCountsDown() throws Exception {
        MainActivity activity = personalTab();
        EditText phone = (EditText) activity.findViewById(R.id.et_phone);
        final Button send = (Button) activity.findViewById(R.id.ver_btn);

        // An empty number and a seven-digit number each get their own toast.
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("1380000");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // Gives any request wrongly sent for the short number time to arrive; status 400 for that
        // number means no code was sent.
        Thread.sleep(300);
        assertEquals(400, stub("/stub/sms/1380000").getInt("status"));
        ((EditText) activity.findViewById(R.id.et_verification_code)).setText("123456");
        // Login checks the number as well, and a failed check saves no mobile.
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSharedPreferences("borrowdata", Context.MODE_PRIVATE).getString("mobile", null));

        phone.setText("13800000002");
        send.performClick();
        // The button text shows the countdown starting at 59.
        waitFor("the countdown", () -> send.getText().toString().equals("59后重新获取"));
        JSONObject sms = stub("/stub/sms/13800000002").getJSONObject("data");
        // The server recorded the device id given before the test as regcode.
        assertEquals(Stand.DEVICE_ID, sms.getString("regcode"));
        send.performClick();
        // A second tap during the countdown is refused with a toast.
        assertEquals("请1分钟之后再发送", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithTheSentCodeShowsPersonalTabFromThenOn() throws Exception {
        MainActivity activity = personalTab();
        Stand.logIn(activity, "13800000003");
        final MainActivity shown = activity;
        waitFor("the personal tab", () -> shows(shown, R.id.personal_mobile));
        assertFalse(shows(activity, R.id.login_btn));
        assertEquals("13800000003", ((TextView) activity.findViewById(R.id.personal_mobile)).getText().toString());
        SharedPreferences borrowdata = activity.getSharedPreferences("borrowdata", Context.MODE_PRIVATE);
        assertEquals("13800000003", borrowdata.getString("mobile", null));
        // The saved uID must be all digits.
        assertTrue(borrowdata.getString("uID", "").matches("\\d+"));

        // A fresh launch reads the saved login, so the tab opens straight on PersonalFragment and
        // no login button exists.
        activity = personalTab();
        assertTrue(shows(activity, R.id.personal_mobile));
        assertNull(activity.findViewById(R.id.login_btn));
    }

    @Test
    public void wrongCodeSaysSoAndStaysLoggedOut() throws Exception {
        MainActivity activity = personalTab();
        String code = Stand.requestCode(activity, "13800000004");
        ((EditText) activity.findViewById(R.id.et_verification_code)).setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.login_btn).performClick();
        waitFor("the wrong-code note", () -> ShadowToast.showedToast("验证码错误"));
        // Waits for LoginRequest's thread to end, so the state checked next cannot still change.
        Stand.waitForThreadsToLeave(LoginFragment.class, "LoginRequest");
        // getState true is the logged-out state.
        assertTrue(new SharePreference(activity).getState());
        assertNull(activity.findViewById(R.id.personal_mobile));
    }

    @Test
    public void isMobileNOTellsMainlandMobileNumbers() {
        // Accepts an 11-digit number and the same number with a leading 86; rejects one starting
        // 12 and one of ten digits.
        assertTrue(LoginFragment.isMobileNO("13812345678"));
        assertTrue(LoginFragment.isMobileNO("8613812345678"));
        assertFalse(LoginFragment.isMobileNO("12345678901"));
        assertFalse(LoginFragment.isMobileNO("1381234567"));
    }
}
