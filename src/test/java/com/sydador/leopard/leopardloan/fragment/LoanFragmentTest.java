/*
 * Checks the home tab, LoanFragment inside MainActivity: the banner pager and its dots, the
 * category tiles, the first page of products, paging driven by the enclosing ScrollView, and
 * behaviour without a network. Each test launches the home through Stand.startHome or Robolectric
 * and compares the screen with the server's JSON read through Stand.stub, so the assertions follow
 * whatever data the server holds. Product counts leave out the list's one loading footer.
 */
package com.sydador.leopard.leopardloan.fragment;

import static com.sydador.leopard.leopardloan.Stand.startHome;
import static com.sydador.leopard.leopardloan.Stand.stub;
import static com.sydador.leopard.leopardloan.Stand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sydador.leopard.leopardloan.CompanyDetailInfoActivity;
import com.sydador.leopard.leopardloan.MainActivity;
import com.sydador.leopard.leopardloan.R;
import com.sydador.leopard.leopardloan.Stand;
import com.sydador.leopard.leopardloan.TopLoanActivity;

import org.json.JSONArray;

import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home tab, LoanFragment as MainActivity hosts it on a phone-sized screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LoanFragmentTest {

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    private static ViewPager banner(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.vp);
    }

    /**
     * getCount includes footers, so the footer count is subtracted.
     */
    private static int productRows(MainActivity activity) {
        ListView list = list(activity);
        return list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void bannerShowsEachBannerWithDotsMovesAndOpensItsProduct() throws Exception {
        final MainActivity activity = startHome();
        JSONArray banners = stub("/api/shuing").getJSONArray("data");
        final ViewPager pager = banner(activity);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.ll_tag);
        assertEquals(banners.length(), pager.getAdapter().getCount());
        assertEquals(banners.length(), dots.getChildCount());
        // The first dot starts focused. Constant states are compared because each getDrawable call
        // returns a new drawable.
        assertSame(activity.getDrawable(R.drawable.dot_focused).getConstantState(),
                dots.getChildAt(0).getBackground().getConstantState());

        View first = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page at left 0 is the one on screen, since the pager also lays out neighbouring
            // pages beside it.
            if (pager.getChildAt(i).getLeft() == 0) {
                first = pager.getChildAt(i);
            }
        }
        first.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyDetailInfoActivity.class.getName(), detail.getComponent().getClassName());
        // A banner's url field holds the product id that its click passes as the id extra.
        assertEquals(banners.getJSONObject(0).getInt("url"), detail.getIntExtra("id", -1));

        // The carousel moves by itself, so main-looper time runs until page 1 shows, and then the
        // second dot must be focused.
        waitFor("the carousel's next banner", () -> pager.getCurrentItem() == 1);
        assertSame(activity.getDrawable(R.drawable.dot_focused).getConstantState(),
                dots.getChildAt(1).getBackground().getConstantState());
    }

    @Test
    public void categoryTilesShowMenuAndOpenTheirList() throws Exception {
        final MainActivity activity = startHome();
        JSONArray menu = stub("/api/shuing/menulist").getJSONArray("data");
        int[] tiles = {R.id.top_speed_loan_tv, R.id.credit_loan_tv, R.id.salary_loan_tv, R.id.large_loan_tv,
                R.id.card_loan_tv, R.id.new_incision_tv};
        // Menu entry 0 titles the hot list, and entries 1 to 6 title the six tiles in the order of
        // tiles.
        assertEquals(menu.getJSONObject(0).getString("title"),
                ((TextView) activity.findViewById(R.id.title_hot)).getText().toString());
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(menu.getJSONObject(i + 1).getString("title"),
                    ((TextView) activity.findViewById(tiles[i])).getText().toString());
        }
        // Tile icons load after the titles, so they are waited for.
        waitFor("tile icons", () -> ((ImageView) activity.findViewById(R.id.new_incision_im)).getDrawable() != null
                && ((ImageView) activity.findViewById(R.id.top_speed_loan_im)).getDrawable() != null);

        activity.findViewById(R.id.salary_loan_ll).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopLoanActivity.class.getName(), intent.getComponent().getClassName());
        // The salary tile is the third tile, so menu entry 3 supplies its id and title.
        assertEquals(menu.getJSONObject(3).getInt("id"), intent.getIntExtra("id", -1));
        assertEquals(menu.getJSONObject(3).getString("title"), intent.getStringExtra("title"));
    }

    @Test
    public void productListShowsFirstPageAndOpensARow() throws Exception {
        MainActivity activity = startHome();
        JSONArray page = stub("/api/product/index/pid/1/page/1").getJSONArray("data");
        ListView list = list(activity);
        assertEquals(page.length(), productRows(activity));
        View row = list.getAdapter().getView(2, null, list);
        String rate = page.getJSONObject(2).getString("loanrate");
        assertEquals(page.getJSONObject(2).getString("loaname"), ((TextView) row.findViewById(R.id.tv1)).getText().toString());
        // tv2 is rebuilt from loanrate split at the first %: the part after it, the rate label,
        // then the part before it with % added back. For "0.5%X" that is "X", the label, "0.5%".
        assertEquals(rate.substring(rate.indexOf('%') + 1) + "利率:" + rate.substring(0, rate.indexOf('%')) + "%",
                ((TextView) row.findViewById(R.id.tv2)).getText().toString());
        assertEquals("可贷: " + page.getJSONObject(2).getString("scope"),
                ((TextView) row.findViewById(R.id.tv3)).getText().toString());

        // The footer is the last laid-out child and holds load_layout.
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertNotNull(footer.findViewById(R.id.load_layout));
        Stand.tap(list, footer);
        // Tapping the footer starts nothing; tapping row 2 opens that product.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Stand.tap(list, list.getChildAt(2));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyDetailInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page.getJSONObject(2).getInt("id"), intent.getIntExtra("id", -1));
    }

    /** The row views that the list has laid out, footers left aside. */
    private static int laidOutRows(MainActivity activity) {
        ListView list = list(activity);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Counts the children that have a tv1, leaving the footer aside.
            if (list.getChildAt(i).findViewById(R.id.tv1) != null) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void scrollingToTheBottomLoadsNextPagesThenSaysNoMoreOnce() throws Exception {
        final MainActivity activity = startHome();
        final int first = stub("/api/product/index/pid/1/page/1").getJSONArray("data").length();
        final int total = first + stub("/api/product/index/pid/1/page/2").getJSONArray("data").length();
        final ScrollView scroll = (ScrollView) activity.findViewById(R.id.loan_scroll);
        shadowOf(activity.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // After 100 ms every first-page row has been laid out as a child.
        assertEquals(first, laidOutRows(activity));

        // 100000 is beyond the content height, so ScrollView clamps the value and this reaches the
        // bottom. The page scrolls to the bottom twice, with a return to the top in between.
        scroll.scrollTo(0, 100000);
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        shadowOf(activity.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // The loading view lives in the footer, the last child.
        final View loading = list(activity).getChildAt(list(activity).getChildCount() - 1).findViewById(R.id.load_layout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor("the second page", () -> productRows(activity) == total && loading.getVisibility() == View.GONE);

        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // The third trip to the bottom finds no page and toasts once. The fourth must add no
        // toast, keep the row total and leave one footer.
        waitFor("the last page's note", () -> ShadowToast.showedToast("没有新数据了"));
        int toasts = ShadowToast.shownToastCount();
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(total, productRows(activity));
        assertEquals(1, list(activity).getFooterViewsCount());
        // No abtainListView thread may outlive the test.
        Stand.waitForThreadsToLeave(LoanFragment.class, "abtainListView");
    }

    @Test
    public void withoutNetworkSaysCheckConnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active default network, the app toasts its connection message and the tab must
        // still be built, with the activity left open.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor("the network note", () -> ShadowToast.showedToast("请检查网络连接"));
        assertNotNull(activity.findViewById(R.id.title_hot));
        assertTrue(!activity.isFinishing());
        activity.findViewById(R.id.top_speed_loan_ll).performClick();
        // A tile click without a loaded menu starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Stand.waitForThreadsToLeave(LoanFragment.class, "abtainMenuList");
    }

    @Test
    public void scrollingBeforeTheFirstPageStillLoadsIt() throws Exception {
        // Runs create and start only, without resume, so the scroll comes before the launch has
        // finished.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        // onScrollChanged is protected, so it is called by reflection as a one-pixel scroll down
        // from the top.
        ReflectionHelpers.callInstanceMethod(View.class, activity.findViewById(R.id.loan_scroll), "onScrollChanged",
                from(int.class, 0), from(int.class, 1), from(int.class, 0), from(int.class, 0));
        waitFor("the first page", () -> productRows(activity) > 0);
    }
}
