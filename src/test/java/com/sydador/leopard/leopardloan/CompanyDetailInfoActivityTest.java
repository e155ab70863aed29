/*
 * Drives a product's detail screen the way a user reaches it and compares what it shows with the
 * server's own JSON. openFromHomeRow starts the home tab, clicks a list row and builds
 * CompanyDetailInfoActivity from the intent that click recorded. details reads the same product
 * back through Stand.stub. The tests cover the shown fields and layout, the term popup, an unknown
 * id, and applying: logged out it goes through LoginActivity, and logged in the application is
 * recorded and the lender page opens. Tests that start requests end by waiting for those request
 * threads to leave.
 */
package com.sydador.leopard.leopardloan;

import static com.sydador.leopard.leopardloan.Stand.stub;
import static com.sydador.leopard.leopardloan.Stand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A product's detail screen and its term picker, reached from a home list row on a phone-sized screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CompanyDetailInfoActivityTest {

    /**
     * Returns only once the name field has text, that is, once the detail request has been
     * answered; the position must be the same index later passed to details.
     */
    static CompanyDetailInfoActivity openFromHomeRow(int position) throws Exception {
        MainActivity home = Stand.startHome();
        ListView list = (ListView) home.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Robolectric records the started intent instead of launching it, so it is replayed with
        // its extras into buildActivity.
        Intent row = shadowOf(home).getNextStartedActivity();
        final CompanyDetailInfoActivity detail = Robolectric.buildActivity(CompanyDetailInfoActivity.class, row).setup().get();
        waitFor("the product's details", () -> text(detail, R.id.com_detail_name).length() > 0);
        return detail;
    }

    static String text(CompanyDetailInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Makes two server reads: the row's product id from the first page of the pid 1 list, then
     * that id's details, where the product is element 0 of data. This assumes the home rows come
     * in that page's order.
     */
    static JSONObject details(int position) throws Exception {
        int id = stub("/api/product/index/pid/1/page/1").getJSONArray("data").getJSONObject(position).getInt("id");
        return stub("/api/product/details/id/" + id).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void showsTheProductsDetails() throws Exception {
        final CompanyDetailInfoActivity activity = openFromHomeRow(0);
        JSONObject product = details(0);
        // loanlimit is a comma list whose last element is the unit and whose others are term
        // values. For "3,6,12,X" the terms are 3, 6 and 12, and the term field starts as "3X".
        String[] terms = product.getString("loanlimit").split(",");
        assertEquals(product.getString("loaname"), text(activity, R.id.com_detail_name));
        assertEquals("额度范围: " + product.getString("scope"), text(activity, R.id.detail_money_range));
        assertEquals("参考利率: " + product.getString("loanrate"), text(activity, R.id.detail_rate));
        assertEquals("期限范围: " + product.getString("limits"), text(activity, R.id.detail_time_range));
        assertEquals("放款时间: " + product.getString("loantime"), text(activity, R.id.detail_lastest_time));
        assertEquals(product.getString("apply"), text(activity, R.id.apply_con));
        assertEquals(product.getString("information"), text(activity, R.id.some_thing));
        assertEquals(product.getString("amount"), text(activity, R.id.com_detail_money));
        assertEquals(terms[0] + terms[terms.length - 1], text(activity, R.id.com_detail_time));
        int[] money = new int[2];
        int[] term = new int[2];
        activity.findViewById(R.id.com_detail_money).getLocationInWindow(money);
        activity.findViewById(R.id.com_detail_time).getLocationInWindow(term);
        // The term field must lie wholly below the amount field in the window, not beside or over
        // it, on this phone-sized screen.
        assertTrue(term[1] >= money[1] + activity.findViewById(R.id.com_detail_money).getHeight());
        // The logo arrives after the text, so it is waited for rather than asserted at once.
        waitFor("the rounded logo", () -> ((ImageView) activity.findViewById(R.id.com_detail_logo)).getDrawable() != null);
    }

    @Test
    public void termPickerListsEveryTermPicksOneAndCancels() throws Exception {
        CompanyDetailInfoActivity activity = openFromHomeRow(2);
        String[] terms = details(2).getString("loanlimit").split(",");
        String unit = terms[terms.length - 1];

        activity.findViewById(R.id.img_iv).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView termList = (ListView) popup.getContentView().findViewById(R.id.loan_term_list);
        // The popup has one row per term, with the unit left out, hence length minus one.
        assertEquals(terms.length - 1, termList.getAdapter().getCount());
        for (int i = 0; i < terms.length - 1; i++) {
            assertEquals(terms[i] + unit, ((TextView) termList.getAdapter().getView(i, null, termList)).getText().toString());
        }
        // Picking row 1 writes the second term plus the unit into the term field and must close
        // the popup.
        termList.performItemClick(termList.getAdapter().getView(1, null, termList), 1, 1);
        assertEquals(terms[1] + unit, ((EditText) activity.findViewById(R.id.com_detail_time)).getText().toString());
        assertFalse(popup.isShowing());

        // Opening the popup again and cancelling must close it and keep the earlier pick.
        activity.findViewById(R.id.img_iv).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.anim_cancel).performClick();
        assertFalse(popup.isShowing());
        assertEquals(terms[1] + unit, text(activity, R.id.com_detail_time));
    }

    @Test
    public void unknownProductSaysNoDataWithoutCrashing() throws Exception {
        // Opens directly, without the home screen, with an id the server has no product for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyDetailInfoActivity.class).putExtra("id", 999999);
        CompanyDetailInfoActivity activity = Robolectric.buildActivity(CompanyDetailInfoActivity.class, intent).setup().get();
        waitFor("the no-data note", () -> ShadowToast.showedToast("没有新数据了"));
        // No thread may stay inside productDetailView, so the failed request cannot run on into
        // the next test.
        Stand.waitForThreadsToLeave(CompanyDetailInfoActivity.class, "productDetailView");
        // With no product loaded, tapping the term picker must not crash or close the screen, and
        // the name stays empty.
        activity.findViewById(R.id.img_iv).performClick();
        assertEquals("", text(activity, R.id.com_detail_name));
        assertFalse(activity.isFinishing());
    }

    /** Applying logged out: submit opens LoginActivity, whose login closes it, back to the product. */
    static void logInFromDetail(CompanyDetailInfoActivity detail, String mobile) throws Exception {
        // While logged out, submit starts LoginActivity instead of applying.
        detail.findViewById(R.id.submit_application).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Stand.logIn(login, mobile);
        // A successful login shows as the login screen finishing itself.
        waitFor("the login screen to close", login::isFinishing);
    }

    @Test
    public void applyingLoggedOutLogsInAndReturnsToTheProduct() throws Exception {
        Stand.giveDeviceId();
        CompanyDetailInfoActivity activity = openFromHomeRow(1);
        logInFromDetail(activity, "13800000005");
        // After the login the detail screen is still open and still shows the same product.
        assertFalse(activity.isFinishing());
        assertEquals(details(1).getString("loaname"), text(activity, R.id.com_detail_name));
    }

    @Test
    public void applyingLoggedInSendsTheApplicationAndOpensTheLendersPage() throws Exception {
        Stand.giveDeviceId();
        final CompanyDetailInfoActivity activity = openFromHomeRow(3);
        JSONObject product = details(3);
        String[] terms = product.getString("loanlimit").split(",");
        logInFromDetail(activity, "13800000006");
        // Picks the second term before applying, so the recorded loanlimit is terms[1] followed by
        // the unit.
        activity.findViewById(R.id.img_iv).performClick();
        ListView termList = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.loan_term_list);
        termList.performItemClick(termList.getAdapter().getView(1, null, termList), 1, 1);
        ((EditText) activity.findViewById(R.id.com_detail_money)).setText("12345");

        // Logged in, submit starts CompanyInfoActivity at once while the application reaches the
        // server later, hence the wait on applicationOf.
        activity.findViewById(R.id.submit_application).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The login saved uID in borrowdata, and the server's application record is found by that
        // uid.
        final String uid = activity.getSharedPreferences("borrowdata", Context.MODE_PRIVATE).getString("uID", null);
        waitFor("the recorded application", () -> applicationOf(uid) != null);
        JSONObject application = applicationOf(uid);
        assertEquals(product.getString("id"), application.getString("pid"));
        assertEquals("13800000006", application.getString("mobile"));
        assertEquals(product.getString("loaname"), application.getString("loaname"));
        // The server stores the amount under aumont.
        assertEquals("12345", application.getString("aumont"));
        assertEquals(terms[1] + terms[terms.length - 1], application.getString("loanlimit"));
        assertEquals(product.getString("loantime"), application.getString("loantime"));
        // A second submit for the same product gets the already-applied answer, which the app logs
        // under tag "==".
        activity.findViewById(R.id.submit_application).performClick();
        waitFor("the already-applied answer", () -> ShadowLog.getLogsForTag("==").stream()
                .anyMatch(log -> log.msg.equals("你已经申请过了")));
        Stand.waitForThreadsToLeave(CompanyDetailInfoActivity.class, "applyRequest");

        // The lender page, built from the recorded intent, shows the product name and loads the
        // product's url into its WebView.
        CompanyInfoActivity page = Robolectric.buildActivity(CompanyInfoActivity.class, intent).setup().get();
        assertEquals(product.getString("loaname"), ((TextView) page.findViewById(R.id.list_title_name)).getText().toString());
        assertEquals(product.getString("url"), shadowOf((WebView) page.findViewById(R.id.company_web)).getLastLoadedUrl());
    }

    /**
     * Returns the first /stub/applications record with this uid, or null while none has arrived,
     * which is the value waitFor polls on.
     */
    private static JSONObject applicationOf(String uid) throws Exception {
        JSONArray applications = stub("/stub/applications").getJSONArray("data");
        for (int i = 0; i < applications.length(); i++) {
            if (applications.getJSONObject(i).getString("uid").equals(uid)) {
                return applications.getJSONObject(i);
            }
        }
        return null;
    }
}
