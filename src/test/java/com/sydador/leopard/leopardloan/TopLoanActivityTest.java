/*
 * Checks TopLoanActivity, the product list of one category. It is opened through the intent
 * recorded when a home tile is clicked, and its rows are compared with that category's pages read
 * from the server through Stand.stub. Paging is driven by scrolling the list and handing its
 * scroll listener SCROLL_STATE_IDLE directly. The footer view shows loading while a page is
 * fetched, and a toast reports when no page is left.
 */
package com.sydador.leopard.leopardloan;

import static com.sydador.leopard.leopardloan.Stand.stub;
import static com.sydador.leopard.leopardloan.Stand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** A category's list, reached from its home tile on a phone-sized screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TopLoanActivityTest {

    @Test
    public void categoryListPagesOpensRowsAndGoesBack() throws Exception {
        MainActivity home = Stand.startHome();
        // The first tile maps to menu entry 1, since entry 0 titles the hot list on the home tab.
        home.findViewById(R.id.top_speed_loan_ll).performClick();
        Intent tile = shadowOf(home).getNextStartedActivity();
        final TopLoanActivity activity = Robolectric.buildActivity(TopLoanActivity.class, tile).setup().get();
        JSONObject category = stub("/api/shuing/menulist").getJSONArray("data").getJSONObject(1);
        JSONArray first = stub("/api/product/index/pid/" + category.getInt("id") + "/page/1").getJSONArray("data");
        final int total = first.length()
                + stub("/api/product/index/pid/" + category.getInt("id") + "/page/2").getJSONArray("data").length();
        final ListView list = (ListView) activity.findViewById(R.id.loan_list);

        // rows leaves out the footer, so this compares product rows alone.
        waitFor("the first page", () -> rows(list) == first.length());
        TextView title = (TextView) activity.findViewById(R.id.list_title_name);
        assertEquals(category.getString("title"), title.getText().toString());
        int[] titleAt = new int[2];
        title.getLocationInWindow(titleAt);
        // The title must sit below the action bar, not under it.
        assertTrue(titleAt[1] >= activity.getActionBar().getHeight());
        scrollDown(list);
        Stand.tap(list, activity.footer);
        // Tapping the footer must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        scrollToEnd(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 300 ms of main-looper time lets the footer switch to loading before the second page has
        // arrived.
        shadowOf(activity.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        final View loading = activity.footer.findViewById(R.id.load_layout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The second page has arrived once the rows reach both pages' total and the loading view
        // is hidden again.
        waitFor("the second page", () -> rows(list) == total && loading.getVisibility() == View.GONE);
        // No abtainListView thread may remain before the toast count is checked.
        Stand.waitForThreadsToLeave(TopLoanActivity.class, "abtainListView");
        Stand.waitForMain();
        // The category has two pages, so the no-data toast must not have shown yet.
        assertFalse(ShadowToast.showedToast("没有新数据了"));
        scrollToEnd(list);
        // A third scroll to the end finds no page and toasts. A fourth must add no toast and no
        // rows, and must leave a single footer.
        waitFor("the last page's note", () -> ShadowToast.showedToast("没有新数据了"));
        int toasts = ShadowToast.shownToastCount();
        scrollToEnd(list);
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(total, rows(list));
        assertEquals(1, list.getFooterViewsCount());
        Stand.waitForThreadsToLeave(TopLoanActivity.class, "abtainListView");

        list.setSelection(0);
        shadowOf(activity.getMainLooper()).idle();
        // After returning to the top, child 1 is row 1, so its intent must carry the id of the
        // first page's second product.
        Stand.tap(list, list.getChildAt(1));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.getJSONObject(1).getInt("id"), detail.getIntExtra("id", -1));

        activity.findViewById(R.id.loan_list_back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrollComingToRestBeforeTheFirstPageStillLoadsIt() throws Exception {
        Intent tile = new Intent().putExtra("id", 2).putExtra("title", "极速贷");
        // Only create runs, so the idle scroll state arrives before the rest of setup's lifecycle;
        // the first page must load anyway.
        TopLoanActivity activity = Robolectric.buildActivity(TopLoanActivity.class, tile).create().get();
        ListView list = (ListView) activity.findViewById(R.id.loan_list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the first page", () -> rows(list) > 0);
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    /** A finger's scroll down to the list's end, where the footer shows. */
    private static void scrollDown(ListView list) {
        shadowOf(list.getContext().getMainLooper()).idle();
        // Scrolls by the list's height once per item, which reaches the end whenever no row is
        // taller than the list.
        for (int i = 0; i < list.getCount(); i++) {
            list.scrollListBy(list.getHeight());
        }
    }

    /** A fling to the list's end: the footer shows, and scrolling comes to rest. */
    private static void scrollToEnd(ListView list) {
        scrollDown(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
