/*
 * Builds a loan home screen from three HTTP JSON feeds: a rotating banner, a menu of up to seven
 * labelled entries, and a paged product list that grows when the ScrollView reaches its bottom.
 * Each feed is fetched on its own background thread and parsed into parallel arrays held in
 * fields. The results reach the main thread through mHandler, whose message codes 2, 3 and 4
 * redraw the menu, the list and the banner. A scheduled executor runs from onStart to onStop and
 * posts code 0 every three seconds to advance the banner. Flags shared across these threads, such
 * as isPageAdd, isRefreshing and isLoadOver, decide when another page may be requested, and taps
 * on banners, menu slots and list rows start detail activities with an integer id taken from the
 * same arrays.
 */
package com.sydador.leopard.leopardloan.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;
import com.sydador.leopard.leopardloan.CompanyDetailInfoActivity;
import com.sydador.leopard.leopardloan.Configure;
import com.sydador.leopard.leopardloan.R;
import com.sydador.leopard.leopardloan.TopLoanActivity;
import com.sydador.leopard.leopardloan.adapter.HomeListViewAdapter;
import com.sydador.leopard.leopardloan.userInfo.User;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoanFragment extends Fragment {

    private View view;
    private LinearLayout layout;
    /**
     * Sized to imageUrls.length by creatTag; onPageSelected highlights the entry whose index
     * matches the selected page.
     */
    private ImageView[] tag;// 圆点tag
    private ImageView topSpeedLoanIm, creditLoanIm, salaryLoanIm, largeLoanIm, cardLoanIm, newIncisionIm;
    private TextView topSpeedLoanTv, creditLoanTv, salaryLoanTv, largeLoanTv, cardLoanTv, newIncisionTv;
    private RelativeLayout topSpeedLoan, creditLoan, salaryLoan, largeLoan, cardLoan, newIncision;
    private TextView hotTv;
    /**
     * Filled by abtainMenuList together with title and titleImage, so index i in all three
     * describes one menu entry. Entry 0 feeds hotTv and entries 1 to 6 feed the six menu slots,
     * which is why each click handler checks the length before reading its index.
     */
    private int[] loanId;
    private String[] title;
    private String[] titleImage;
    private ArrayList<String> arrayImageUrls;
    private ArrayList<String> arrayTitleImage;
    private LinearLayout ll_tag;
    private ListView listView;
    private Context mContext;
    /**
     * Parallel arrays holding the most recent page only; each successful list fetch replaces them,
     * while firstList keeps every row loaded so far.
     */
    private String[] loaname, loanrate, scope, listImage;
    /**
     * Grows by one User per row of every page received; the adapter is built on this list, so its
     * order matches arrayItemId.
     */
    public List<User> firstList;
    private HomeListViewAdapter adapter;
    private FrameLayout fl;
    private ViewPagerAdapter bannerAdapter;
    /**
     * Banner image addresses, index-aligned with bannerId; null until the first successful banner
     * fetch, which ViewPageTask checks before advancing.
     */
    private String[] imageUrls;
    private List<ImageView> images;
    private List<View> dots;
    private int oldPosition = 0;
    /**
     * Page index written by onPageSelected and read and incremented by MyThread, which sends it as
     * message 1.
     */
    int p = 0;
    private MyThread t;
    /**
     * Loop condition for MyThread; the thread keeps sending page changes while it is true.
     */
    private boolean isStart = false;
    private ViewPager mViewPaper;
    public ScrollView mScrollView;
    /**
     * Incremented by the scroll listener before each further fetch; abtainListViewRun reads its
     * value when it runs, not when it is scheduled.
     */
    private int page = 1; //列表的数据的初始页数
    /**
     * False for the first list fetch, so message 3 attaches the adapter; set true before paged
     * fetches, so message 3 calls updateView instead and abtainListViewRun hides the footer
     * afterwards.
     */
    private boolean isLoad = false;
    /**
     * Set after any banner request that completes without an exception; when the network is later
     * down, abtainBanner rebuilds the banner from the stored arrays instead of showing a toast.
     */
    private boolean isBannerLoad = false; //判断是否只是在Banner与菜单栏需要更新数据
    /**
     * Same role for the menu: once set, an offline abtainMenuList redraws the menu from the stored
     * arrays.
     */
    private boolean isTitleLoad = false;
    private int[] itemId;
    /**
     * Row ids of every page in arrival order, so position n from a list click matches the n-th
     * User in firstList.
     */
    private ArrayList<Integer> arrayItemId;
    private int index = 0;
    private int lastItemIndex;
    private int[] bannerId;
    /**
     * Set true when the list endpoint answers status 400, which stops the scroll listener from
     * asking for more pages.
     */
    private boolean isRefreshing = false; //判断是不是在刷新
    /**
     * Set true at the start of each list fetch and as soon as a bottom scroll schedules one, and
     * cleared only after a page with status 200 is queued, so the scroll listener does not
     * schedule another page while one is pending.
     */
    private boolean isPageAdd = false;   //container里滑动事件判断分页的标志
    /**
     * Starts at 1 and becomes 2 on the first status 400, so the end-of-data toast appears once.
     */
    int times = 1;                        // 控制显示提示信息的次数
    /**
     * Set on status 400; while it is false, every scroll event shows the footer's load_layout
     * again.
     */
    private boolean isLoadOver = false;   // 判断是不是加载已全部加载完毕
    /**
     * Written by ViewPageTask on the executor thread and by onPageSelected on the main thread;
     * message 0 moves the pager to it.
     */
    private int currentItem;
    /**
     * Created fresh in each onStart, then shut down and nulled in onStop.
     */
    private ScheduledExecutorService scheduledExecutorService; //定时轮播图片，需要和ViewPagerTask一起使用

    /**
     * Inflates the layout, starts the three feed threads and wires clicks. On API 23 and above it
     * also registers the scroll listener that drives paging; below API 23 no scroll-based paging
     * is registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_loan, container, false);
        layout = (LinearLayout) view.findViewById(R.id.sc_ll); //控制scrollView和最开始获取焦点的问题

        // Touch-mode focusability is needed for requestFocus to take effect on a touch screen, so
        // the container holds focus when the screen opens.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();

        // Both footer views are inflated without a parent; footer is attached to listView only
        // once, inside message 3.
        loadmoreView = inflater.inflate(R.layout.load_more, null);
        loadmoreView.setVisibility(View.VISIBLE);
        footer = inflater.inflate(R.layout.load_more_fragment, null);

        // Activity context kept for toasts, Glide and intents, including those posted from worker
        // threads.
        mContext = getActivity();
        mScrollView = (ScrollView) view.findViewById(R.id.loan_scroll);

        // initView must run before the threads start and before clickEvents, since it creates
        // firstList, arrayItemId and the views they touch.
        initView(view);
        // The three fetches run concurrently and finish in any order; each posts its own message,
        // so no screen section waits for another.
        new Thread(abtainBannerRun).start();
        new Thread(abtainMenuListRun).start();
        new Thread(abtainListViewRun).start();

        clickEvents();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mScrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int l, int t, int oldl, int oldt) {
                    // Every scroll event resets the footer to its loading state until status 400
                    // marks the data as finished.
                    if (!isLoadOver) {
                        footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
                        footer.findViewById(R.id.load_layout_two).setVisibility(View.GONE);
                    }
                    //ScrollView滑动到最底部，加载下一页并隐藏底部布局
                    if (mScrollView.getHeight() + mScrollView.getScrollY() >= mScrollView.getChildAt(0).getMeasuredHeight()) {
                        // Both flags must be clear: isRefreshing stops paging after the end of
                        // data, and isPageAdd blocks repeat triggers while a page is pending.
                        // Setting isPageAdd here at once keeps the many scroll events fired at the
                        // bottom from scheduling more pages.
                        if (!isRefreshing && !isPageAdd) {
                            // page is raised before the fetch so abtainListViewRun asks for the
                            // next page, e.g. 1 becomes 2.
                            page++;
                            isPageAdd = true;
                            // This Handler binds to the main looper because the listener runs on
                            // the main thread; after the 300 ms delay the fetch itself still goes
                            // to a new thread.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // isLoad must be set before the thread starts so both message
                                    // 3 and abtainListViewRun treat this fetch as a page append.
                                    isLoad = true;
                                    new Thread(abtainListViewRun).start();
                                }
                            }, 300);
                        }
                    }
                }
            });
        }
        return view;
    }

    public View loadmoreView;
    /**
     * Main-thread dispatcher for every UI change coming from the worker threads: 0 moves the
     * banner to currentItem, 1 to the page in msg.obj, 2 fills the menu from a Bundle, 3 appends
     * list rows from a Bundle, 4 builds the banner pages. The no-argument Handler binds to the
     * looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    mViewPaper.setCurrentItem(currentItem);
                    break;
                case 1:
                    // msg.obj carries a boxed Integer from MyThread's p; this local shadows the
                    // page field.
                    int page = (int) msg.obj;
                    mViewPaper.setCurrentItem(page);
                    break;
                case 2:
                    // Queues a square size of one eighth of the screen width for each of the six
                    // menu icons before their images are requested.
                    setImageViewSize(topSpeedLoanIm);
                    setImageViewSize(creditLoanIm);
                    setImageViewSize(salaryLoanIm);
                    setImageViewSize(largeLoanIm);
                    setImageViewSize(cardLoanIm);
                    setImageViewSize(newIncisionIm);

                    Bundle data = (Bundle) msg.obj;
                    String[] loan_title = data.getStringArray("title");
                    String[] title_Image = data.getStringArray("titleImage");
                    for (int i = 1; i < title_Image.length; i++) {
                        String http = "";
                        if (!("".equals(title_Image[i]))) {
                            http = title_Image[i].substring(0, 4);
                        }
                        if (!http.equals("http")) {
                            StringBuffer sb = new StringBuffer(title_Image[i]);
                            sb.insert(0, "http://");
                            title_Image[i] = sb.toString();
                        }
                    }
                    // The title count picks the case: entry 0 labels hotTv and entries 1 to 6 go
                    // in order to the top speed, credit, salary, large, card and new incision
                    // slots, each with its icon. With 4 titles, for example, hotTv and the first
                    // three slots are filled and the other three keep their layout defaults. A
                    // count of 0 or above 7 matches no case, so nothing changes.
                    switch (loan_title.length) {
                        case 1:
                            hotTv.setText(loan_title[0]);
                            break;
                        case 2:
                            hotTv.setText(loan_title[0]);
                            topSpeedLoanTv.setText(loan_title[1]);
                            // Glide requests are made only on the main thread; each bitmap is
                            // loaded at original size into a SimpleTarget and set on the icon by
                            // hand, with a tenth-size thumbnail requested first and both source
                            // and result cached on disk.
                            if (Util.isOnMainThread()) {
                                Glide.with(mContext).load(titleImage[1]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        topSpeedLoanIm.setImageBitmap(resource);
                                    }
                                });
                            }
                            break;
                        case 3:
                            hotTv.setText(loan_title[0]);
                            topSpeedLoanTv.setText(loan_title[1]);
                            creditLoanTv.setText(loan_title[2]);
                            if (Util.isOnMainThread()) {
                                Glide.with(mContext).load(titleImage[1]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        topSpeedLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[2]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        creditLoanIm.setImageBitmap(resource);
                                    }
                                });
                            }
                            break;
                        case 4:
                            hotTv.setText(loan_title[0]);
                            topSpeedLoanTv.setText(loan_title[1]);
                            creditLoanTv.setText(loan_title[2]);
                            salaryLoanTv.setText(loan_title[3]);

                            if (Util.isOnMainThread()) {
                                Glide.with(mContext).load(titleImage[1]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        topSpeedLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[2]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        creditLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[3]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        salaryLoanIm.setImageBitmap(resource);
                                    }
                                });
                            }
                            break;
                        case 5:
                            hotTv.setText(loan_title[0]);
                            topSpeedLoanTv.setText(loan_title[1]);
                            creditLoanTv.setText(loan_title[2]);
                            salaryLoanTv.setText(loan_title[3]);
                            largeLoanTv.setText(loan_title[4]);

                            if (Util.isOnMainThread()) {
                                Glide.with(mContext).load(titleImage[1]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        topSpeedLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[2]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        creditLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[3]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        salaryLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[4]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        largeLoanIm.setImageBitmap(resource);
                                    }
                                });
                            }
                            break;
                        case 6:
                            hotTv.setText(loan_title[0]);
                            topSpeedLoanTv.setText(loan_title[1]);
                            creditLoanTv.setText(loan_title[2]);
                            salaryLoanTv.setText(loan_title[3]);
                            largeLoanTv.setText(loan_title[4]);
                            cardLoanTv.setText(loan_title[5]);

                            if (Util.isOnMainThread()) {
                                Glide.with(mContext).load(titleImage[1]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        topSpeedLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[2]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        creditLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[3]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        salaryLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[4]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        largeLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[5]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        cardLoanIm.setImageBitmap(resource);
                                    }
                                });
                            }
                            break;
                        // Seven titles fill hotTv and all six slots; icon indexes 1 to 6 line up
                        // with the slot order used by the click handlers in clickEvents.
                        case 7:
                            hotTv.setText(loan_title[0]);
                            topSpeedLoanTv.setText(loan_title[1]);
                            creditLoanTv.setText(loan_title[2]);
                            salaryLoanTv.setText(loan_title[3]);
                            largeLoanTv.setText(loan_title[4]);
                            cardLoanTv.setText(loan_title[5]);
                            newIncisionTv.setText(loan_title[6]);

                            if (Util.isOnMainThread()) {
                                Glide.with(mContext).load(titleImage[1]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        topSpeedLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[2]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        creditLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[3]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        salaryLoanIm.setImageBitmap(resource);
                                    }
                                });
                                Glide.with(mContext).load(titleImage[4]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        largeLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[5]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        cardLoanIm.setImageBitmap(resource);
                                    }
                                });

                                Glide.with(mContext).load(titleImage[6]).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        newIncisionIm.setImageBitmap(resource);
                                    }
                                });
                            }
                            break;
                    }
                    break;

                case 3:
                    // Rows arrive as four parallel arrays of equal length built by abtainListView;
                    // index i of each makes one User.
                    Bundle bundle = (Bundle) msg.obj;
                    String[] loan_name = bundle.getStringArray("loanName");
                    String[] loan_rate = bundle.getStringArray("loanrate");
                    String[] loan_scope = bundle.getStringArray("scope");
                    String[] loan_list_icon = bundle.getStringArray("listImage");

                    // The second footer row is hidden for each batch; the footer is added only
                    // when the list has none, so repeated pages do not stack footers, and the
                    // false argument makes it unselectable.
                    footer.findViewById(R.id.load_layout_two).setVisibility(View.GONE);
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footer, null, false);
                    }
                    // Rows are appended to firstList, so a second page of 10 after a first of 10
                    // leaves 20 Users, matching the 20 ids collected in arrayItemId.
                    for (int i = 0; i < loan_name.length; ++i) {
                        firstList.add(new User(loan_name[i], loan_rate[i], loan_scope[i], loan_list_icon[i]));
                    }

                    // The adapter is built once over firstList; later batches reuse it.
                    if (adapter == null) {
                        adapter = new HomeListViewAdapter(mContext, firstList);
                    }
                    // A first load attaches the adapter; page loads pass the grown list to
                    // updateView instead of attaching it again.
                    if (isLoad) {
                        adapter.updateView(firstList);
                    } else {
                        listView.setAdapter(adapter);
                    }
                    // Hands the list to CompanyDetailInfoActivity's static helper after every
                    // batch, once its rows have changed.
                    CompanyDetailInfoActivity.setListViewHeightBasedOnChildren(listView);
                    break;

                case 4:
                    // Sent by getMessage once the banner arrays are filled.
                    setView();
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * Hides both footer rows after a page append; abtainListViewRun posts this only when isLoad is
     * true.
     */
    private void loadComplete() {
        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
        footer.findViewById(R.id.load_layout_two).setVisibility(View.GONE);
    }

    /**
     * These Runnable wrappers let onCreateView and the scroll listener start each fetch on a new
     * Thread; they run off the main thread, so their results reach the UI only through mHandler.
     */
    Runnable abtainBannerRun = new Runnable() {

        @Override
        public void run() {
            abtainBanner();
        }
    };

    Runnable abtainMenuListRun = new Runnable() {

        @Override
        public void run() {
            abtainMenuList();
        }
    };

    /**
     * Posted to mHandler, so the toast shows on the main thread even when a fetch fails on a
     * worker.
     */
    Runnable networkErrorRun = new Runnable() {// 请求失败时的提示

        @Override
        public void run() {
            Toast.makeText(mContext, "请检查网络连接", Toast.LENGTH_SHORT).show();
        }
    };

    Runnable abtainListViewRun = new Runnable() {

        @Override
        public void run() {
            // Asks for id 1 and reads the page field at the moment this runs.
            abtainListView(page, 1);
            // isLoad is read after the fetch returns, so for a page append the footer hides once
            // this thread is done, whatever status came back, since abtainListView catches every
            // exception.
            if (isLoad) {// 翻页加载结束
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadComplete();
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        listView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * Looks up every view by id and creates the two collections that the list fetch and message 3
     * append to; it must run before any fetch thread starts.
     */
    public void initView(View view) {
        creditLoanIm = (ImageView) view.findViewById(R.id.credit_loan_im);
        salaryLoanIm = (ImageView) view.findViewById(R.id.salary_loan_im);
        cardLoanIm = (ImageView) view.findViewById(R.id.card_loan_im);
        topSpeedLoanIm = (ImageView) view.findViewById(R.id.top_speed_loan_im);
        newIncisionIm = (ImageView) view.findViewById(R.id.new_incision_im);
        largeLoanIm = (ImageView) view.findViewById(R.id.large_loan_im);

        creditLoan = (RelativeLayout) view.findViewById(R.id.credit_loan_ll);
        salaryLoan = (RelativeLayout) view.findViewById(R.id.salary_loan_ll);
        cardLoan = (RelativeLayout) view.findViewById(R.id.card_loan_ll);
        topSpeedLoan = (RelativeLayout) view.findViewById(R.id.top_speed_loan_ll);
        newIncision = (RelativeLayout) view.findViewById(R.id.new_incision_ll);
        largeLoan = (RelativeLayout) view.findViewById(R.id.large_loan_ll);

        creditLoanTv = (TextView) view.findViewById(R.id.credit_loan_tv);
        salaryLoanTv = (TextView) view.findViewById(R.id.salary_loan_tv);
        cardLoanTv = (TextView) view.findViewById(R.id.card_loan_tv);
        topSpeedLoanTv = (TextView) view.findViewById(R.id.top_speed_loan_tv);
        newIncisionTv = (TextView) view.findViewById(R.id.new_incision_tv);
        largeLoanTv = (TextView) view.findViewById(R.id.large_loan_tv);

        hotTv = (TextView) view.findViewById(R.id.title_hot);
        ll_tag = (LinearLayout) view.findViewById(R.id.ll_tag);

        listView = (ListView) view.findViewById(R.id.listView);
        firstList = new ArrayList<User>();

        mViewPaper = (ViewPager) view.findViewById(R.id.vp);
        fl = (FrameLayout) view.findViewById(R.id.fl_vp);

        arrayItemId = new ArrayList<Integer>();
    }

    /**
     * Each menu slot opens TopLoanActivity with the id and title of one fixed menu index: top
     * speed 1, credit 2, salary 3, large 4, card 5, new incision 6. The length check guards that
     * index; with 4 menu entries, for example, the large slot needs a length above 4 and so does
     * nothing. Taps before the menu arrives find loanId null and return.
     */
    private void clickEvents() {
        creditLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (loanId == null || loanId.length <= 2) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", loanId[2]);
                bundle.putString("title", title[2]);
                intent.setClass(mContext, TopLoanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        salaryLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (loanId == null || loanId.length <= 3) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", loanId[3]);
                bundle.putString("title", title[3]);
                intent.setClass(mContext, TopLoanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        cardLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (loanId == null || loanId.length <= 5) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", loanId[5]);
                bundle.putString("title", title[5]);
                intent.setClass(mContext, TopLoanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        topSpeedLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (loanId == null || loanId.length <= 1) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", loanId[1]);
                bundle.putString("title", title[1]);
                intent.setClass(mContext, TopLoanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        newIncision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (loanId == null || loanId.length <= 6) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", loanId[6]);
                bundle.putString("title", title[6]);
                intent.setClass(mContext, TopLoanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        largeLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (loanId == null || loanId.length <= 4) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", loanId[4]);
                bundle.putString("title", title[4]);
                intent.setClass(mContext, TopLoanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        // List positions index arrayItemId, which collects ids across all pages in the same order
        // that rows are appended to firstList.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", arrayItemId.get(position));
                intent.setClass(mContext, CompanyDetailInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on the main thread from message 4. It builds one stretched ImageView per banner
     * address, fixes missing http prefixes, starts each Glide load, then installs a new adapter
     * and the dot row. DiskCacheStrategy.SOURCE keeps only the downloaded original on disk.
     */
    private void setView() {
        images = new ArrayList<ImageView>();
        for (int i = 0; i < imageUrls.length; i++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            String http = "";
            if (!("".equals(imageUrls[i]))) {
                http = imageUrls[i].substring(0, 4);
            }
            if (!http.equals("http")) {
                StringBuffer sb = new StringBuffer(imageUrls[i]);
                sb.insert(0, "http://");
                imageUrls[i] = sb.toString();
            }
            if (Util.isOnMainThread()) {
                Glide.with(mContext).load(imageUrls[i]).diskCacheStrategy(DiskCacheStrategy.SOURCE).thumbnail(0.1f).into(imageView);
            }
            images.add(imageView);
        }
        // A fresh adapter on each call, reading the images list built just above.
        bannerAdapter = new ViewPagerAdapter();
        mViewPaper.setAdapter(bannerAdapter);

        creatTag();
        mViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                p = arg0;
                int currentIndex = arg0 % imageUrls.length;
                for (int i = 0; i < tag.length; i++) {
                    if (i == currentIndex) {
                        tag[i].setBackgroundResource(R.drawable.dot_focused);
                    } else {
                        tag[i].setBackgroundResource(R.drawable.dot_normal);
                    }
                }
                oldPosition = arg0;
                currentItem = arg0;
            }
        });

    }

    @Override
    public void onStart() {
        // A new single-thread scheduler runs ViewPageTask first after 3 seconds, then 3 seconds
        // after each run ends, since scheduleWithFixedDelay measures the gap from the end of one
        // run to the start of the next.
        super.onStart();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleWithFixedDelay(new ViewPageTask(), 3, 3, TimeUnit.SECONDS);
    }

    @Override
    public void onStop() {
        // Shutting down stops further runs while the fragment is stopped; nulling lets the guard
        // skip a second shutdown, and onStart builds a new scheduler.
        super.onStop();
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }
    }

    /**
     * Runs on the executor thread, so it only updates currentItem and asks mHandler to move the
     * pager. With 3 banners the index goes 0, 1, 2, 0; it returns early until the banner list has
     * arrived.
     */
    private class ViewPageTask implements Runnable {
        @Override
        public void run() {
            if (imageUrls == null || imageUrls.length == 0) {// Banner还没有加载出来
                return;
            }
            currentItem = (currentItem + 1) % imageUrls.length;
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Serves the prepared ImageViews as pages; each page's key object is the view itself, which is
     * why isViewFromObject compares by identity.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // Only detaches the view; it stays in images and is added again when the page comes
            // back.
            view.removeView(images.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            // Inserted at index 0 of the container. The click listener captures position, so a tap
            // opens CompanyDetailInfoActivity with the bannerId at the same index as the image.
            view.addView(images.get(position), 0);
            View view0 = images.get(position);
            view0.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", bannerId[position]);
                    intent.setClass(mContext, CompanyDetailInfoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            return images.get(position);
        }
    }

    /**
     * Sends the current p as message 1 every 3 seconds while isStart holds, then advances p;
     * onPageSelected may overwrite p between rounds.
     */
    class MyThread extends Thread {
        public void run() {
            super.run();
            while (isStart) {
                Message message = new Message();
                message.what = 1;
                message.obj = p;
                mHandler.sendMessage(message);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p++;
            }
        }
    }

    /**
     * Adds one 25 by 25 pixel dot per banner to ll_tag, with the first one focused to match page
     * 0; dot indexes match imageUrls.
     */
    protected void creatTag() {
        tag = new ImageView[imageUrls.length];
        for (int i = 0; i < imageUrls.length; i++) {
            tag[i] = new ImageView(mContext);
            if (i == 0) {
                tag[i].setBackgroundResource(R.drawable.dot_focused);
            } else {
                tag[i].setBackgroundResource(R.drawable.dot_normal);
            }
            // 设置tag的间距
            tag[i].setPadding(10, 20, 10, 20);
            tag[i].setLayoutParams(new ViewGroup.LayoutParams(25, 25));
            ll_tag.addView(tag[i]);
        }
    }

    /**
     * Worker-thread fetch of the banner feed. Only HTTP 200 bodies are parsed, after their lines
     * are joined without separators. A JSON status of 200 refills imageUrls and bannerId side by
     * side and queues message 4 through getMessage, while 400 and 403 only show a toast. Any
     * exception, including a missing key or malformed JSON, shows the network toast instead.
     * Without a connection, a banner that loaded before is rebuilt from the stored arrays.
     */
    private void abtainBanner() {
        if (isNetworkAvailable(mContext)) {
            HttpClient httpCient = new DefaultHttpClient();
            StringBuilder builder = new StringBuilder();
            HttpGet httpGet = new HttpGet("http://www.loan-api.example/api/shuing");
            try {
                HttpResponse httpResponse = httpCient.execute(httpGet);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent(), "UTF-8"));
                    for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                        builder.append(s);
                    }
                    // The status inside the JSON is separate from the HTTP code; both must be 200
                    // before any data is applied.
                    JSONObject resJsonObj = new JSONObject(builder.toString());
                    int status = resJsonObj.getInt("status");
                    if (status == 200) {
                        JSONArray entiesArray = resJsonObj.getJSONArray("data");
                        // Both arrays are replaced together with the same length, so bannerId[i]
                        // is the tap target of imageUrls[i].
                        imageUrls = new String[entiesArray.length()];
                        bannerId = new int[entiesArray.length()];
                        for (int i = 0; i < entiesArray.length(); i++) {
                            JSONObject json = entiesArray.getJSONObject(i);
                            imageUrls[i] = json.getString("path");
                            // The url key is read as an int and later used as the detail id when
                            // that banner is tapped.
                            bannerId[i] = json.getInt("url");
                        }
                        getMessage();
                    } else if (status == 400) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "没有新数据了", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (status == 403) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "非法参数", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // Reached for every outcome without an exception, including a non-200 HTTP code or
                // a JSON status other than 200.
                isBannerLoad = true;
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(networkErrorRun);
            } finally {
                // Releases the client's connections on every path, success or failure.
                httpCient.getConnectionManager().shutdown();
            }
        } else {
            if (!isBannerLoad) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "请检查网络连接", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                getMessage();
            }
        }
    }

    /**
     * Sends message 4 from a short-lived thread; the handler then runs setView on the main thread.
     */
    private void getMessage() {
        new Thread() {//开启线程，整合获取的数据，并通知UI更新界面
            @Override
            public void run() {
                try {
                    mHandler.sendEmptyMessage(4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Worker-thread fetch of the menu feed, built like abtainBanner. A JSON status of 200 fills
     * title, loanId and titleImage at matching indexes and queues message 2 through updateUITitle;
     * statuses 400, 403 and 401 each show their own toast, and any exception shows the network
     * toast.
     */
    private void abtainMenuList() {
        if (isNetworkAvailable(mContext)) {
            HttpClient httpCient = new DefaultHttpClient();
            StringBuilder builder = new StringBuilder();
            HttpGet httpGet = new HttpGet("http://www.loan-api.example/api/shuing/menulist");
            try {
                HttpResponse httpResponse = httpCient.execute(httpGet);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent(), "UTF-8"));
                    for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                        builder.append(s);
                    }
                    JSONObject resJsonObj = new JSONObject(builder.toString());
                    int status = resJsonObj.getInt("status");
                    if (status == 200) {
                        JSONArray entiesArray = resJsonObj.getJSONArray("data");
                        title = new String[entiesArray.length()];
                        loanId = new int[entiesArray.length()];
                        titleImage = new String[entiesArray.length()];
                        for (int i = 0; i < entiesArray.length(); i++) {
                            JSONObject json = entiesArray.getJSONObject(i);
                            title[i] = json.getString("title");
                            loanId[i] = json.getInt("id");
                            titleImage[i] = json.getString("uploads");
                        }
                        updateUITitle();
                    } else if (status == 400) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "没有新数据了", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (status == 403) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "服务器错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (status == 401) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "数据不合法", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                isTitleLoad = true;
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(networkErrorRun);
            } finally {
                httpCient.getConnectionManager().shutdown();
            }

        } else {
            // Offline, a menu that loaded once is redrawn from the stored arrays; otherwise a
            // short toast asks for a connection.
            if (!isTitleLoad) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "请检查网络连接", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                updateUITitle();
            }
        }

    }

    /**
     * Fetches one page of products and appends it, with no connectivity check first. The path ends
     * in id, then page, then the page number, e.g. id 1 and page 2 give the suffix 1/page/2.
     * Status 200 stores the batch, appends each id to arrayItemId and queues message 3; status 400
     * marks the end of data and stops further paging; 401 and 403 only show a toast.
     */
    private void abtainListView(int page, int id) {
        // Set before the request so the scroll listener cannot queue another page; only the status
        // 200 branch clears it.
        isPageAdd = true;
        HttpClient httpCient = new DefaultHttpClient();
        StringBuilder builder = new StringBuilder();
        StringBuffer sb = new StringBuffer();

        String listUrl = "http://www.loan-api.example/api/product/index/pid/";
        sb.append(id);
        sb.append("/");
        sb.append("page");
        sb.append("/");
        sb.append(page);
        listUrl = listUrl + sb.toString();
        HttpGet httpGet = new HttpGet(listUrl);

        try {
            HttpResponse httpResponse = httpCient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = httpResponse.getEntity();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"));
                for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                    builder.append(s);
                }
                JSONObject resJsonObj = new JSONObject(builder.toString());
                int status = resJsonObj.getInt("status");
                if (status == 200) {
                    JSONArray entiesArray = resJsonObj.getJSONArray("data");
                    loaname = new String[entiesArray.length()];
                    loanrate = new String[entiesArray.length()];
                    scope = new String[entiesArray.length()];
                    itemId = new int[entiesArray.length()];
                    listImage = new String[entiesArray.length()];

                    for (int i = 0; i < entiesArray.length(); i++) {
                        JSONObject json = entiesArray.getJSONObject(i);
                        loaname[i] = json.getString("loaname");
                        loanrate[i] = json.getString("loanrate");
                        scope[i] = json.getString("scope");
                        // arrayItemId accumulates ids across pages on this worker thread, while
                        // itemId holds only this page's ids.
                        arrayItemId.add(json.getInt("id"));
                        itemId[i] = json.getInt("id");
                        listImage[i] = json.getString("upload");
                    }
                    // updateUIList sends the arrays to the main thread; isPageAdd is cleared right
                    // after queuing, before message 3 has run.
                    updateUIList();
                    isPageAdd = false;
                } else if (status == 400) {
                    // isLoadOver stops the footer reset in the scroll listener, and isRefreshing,
                    // set just below, stops further page requests.
                    isLoadOver = true;
                    if (times == 1) {
                        times++;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "没有新数据了", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    isRefreshing = true;
                } else if (status == 401) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "数据不合法", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (status == 403) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "非法参数", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.post(networkErrorRun);
        } finally {
            httpCient.getConnectionManager().shutdown();
        }
    }

    /**
     * Packs the menu arrays into a Bundle and sends it as message 2 from a new thread; the key
     * names must match those read in message 2.
     */
    private void updateUITitle() {
        new Thread() {//开启线程，整合获取的数据，并通知UI更新界面
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("title", title);
                    bundle.putStringArray("titleImage", titleImage);
                    bundle.putStringArrayList("arrayTitleImage", arrayTitleImage);
                    message.what = 2;
                    message.obj = bundle;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Sends the latest page's arrays as message 3; message 3 reads loanName, loanrate, scope and
     * listImage, so these key names must stay in step with those reads.
     */
    private void updateUIList() {
        new Thread() {//开启线程，整合获取的数据，并通知UI更新界面
            @Override
            public void run() {
                try {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("loanName", loaname);
                    bundle.putStringArray("loanrate", loanrate);
                    bundle.putStringArray("scope", scope);
                    bundle.putStringArray("listImage", listImage);
                    bundle.putIntArray("itemId", itemId);
                    message.what = 3;
                    message.obj = bundle;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Returns true at the first network entry in CONNECTED state, logging each entry's state and
     * type to standard output while scanning. A missing service, a null array or an empty array
     * yields false.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    System.out.println(i + "===状态===" + networkInfo[i].getState());
                    System.out.println(i + "===类型===" + networkInfo[i].getTypeName());
                    // 判断当前网络状态是否为连接状态
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                        return true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Util.isOnMainThread()) {
            Glide.with(mContext.getApplicationContext()).pauseRequests();
        }
    }


    /**
     * Sets the icon to a square one eighth of the screen width, e.g. a width of 1080 pixels gives
     * 135 by 135, and integer division drops remainders. The params object changes at once, but
     * setLayoutParams runs on the next global layout pass, and the listener removes itself so it
     * applies once per call. The local p shadows the field p.
     */
    private void setImageViewSize(final ImageView imv) {
        int screenWidth = Configure.getScreenWidth(getActivity());
        final ViewGroup.LayoutParams p = imv.getLayoutParams();
        p.width = 1 * screenWidth / 8;
        p.height = 1 * screenWidth / 8;
        imv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imv.setLayoutParams(p);
                imv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });
    }

    /**
     * Footer row appended to listView. It holds load_layout and load_layout_two, which the scroll
     * listener, message 3 and loadComplete show or hide.
     */
    View footer;
}
