/*
 * Shows a paged list of loan products for the category id and title passed in the launching
 * intent's extras, loading one page per background request and appending it as rows. A worker
 * thread builds the request from the id and page number and parses the JSON reply into per-page
 * arrays. It also collects every product id, then hands the arrays through a second thread and a
 * message to mHandler, which turns them into User rows and binds or refreshes the adapter on the
 * main thread. Scrolling to the end while idle and not already loading raises isLoad and shows the
 * footer's loading row, and after 300 ms bumps page and runs the same Runnable again. The arrays,
 * page, isLoadOver and titleName are written on worker threads and read on the main thread through
 * these handoffs.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydador.leopard.leopardloan.adapter.TopLoanListAdapter;
import com.sydador.leopard.leopardloan.userInfo.User;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopLoanActivity extends Activity {


    /**
     * One-based page number sent in the request path; it is raised before each extra load and
     * lowered again when a request throws, so a failed page is retried on the next scroll.
     */
    private int page = 1;
    private ListView listView;
    /**
     * True from the moment a scroll-triggered load starts until the worker's completion callback
     * runs on the main thread; while true, no second load is started.
     */
    private boolean isLoad = false;
    private int lastItemIndex;
    /**
     * Row added below the list once data arrives; it holds a loading row (load_layout) and a
     * second row (load_layout_two), toggled by the scroll listener, loadComplete and mHandler.
     */
    View footer;

    private LayoutInflater inflater;
    private TopLoanListAdapter adapter;

    /**
     * These five arrays are rebuilt for each page and hold only that page's items, with index i of
     * each describing the same product.
     */
    private String[] loaname;// 借款方式名字
    private String[] loanrate;// 借款利率
    private String[] scope;// 能借的上限值
    private String[] listImage;// 显示图片
    private int loanId[];// 借款的id值

    /**
     * Product ids of every row loaded so far, across all pages and in row order; used to map a
     * clicked position to an id and to decide whether to keep the loading row.
     */
    private ArrayList<Integer> arrayItemId;
    /**
     * Rows shown by the adapter; this same list object is handed to the adapter and each page's
     * items are appended to it.
     */
    private List<User> list;

    private int mPosition = 0;
    private TextView titleTv;// 标题
    private String titleName;
    private ImageView imgView;// 返回键
    /**
     * Lets the no-more-data toast show only on the first 400 reply.
     */
    private int times = 1;
    /**
     * Set once the server answers 400; after that, reaching the end no longer shows the loading
     * row.
     */
    private boolean isLoadOver = false;

    public View.OnClickListener mGoBack = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_speed_loan);

        inflater = LayoutInflater.from(TopLoanActivity.this);// 获得加载布局的工具
        listView = (ListView) findViewById(R.id.loan_list);
        imgView = (ImageView) findViewById(R.id.loan_list_back_btn);
        titleTv = (TextView) findViewById(R.id.list_title_name);
        footer = inflater.inflate(R.layout.load_more, null);// 获得layout

        arrayItemId = new ArrayList<Integer>();
        list = new ArrayList<User>();

        // The first fetch runs on a worker thread with page 1, since Android does not allow
        // network access on the main thread.
        new Thread(abtainListViewRun).start();
        clickEvents();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                synchronized (this) {

                    // Loads only when scrolling has stopped, the last position (the footer once
                    // added) is visible and no load is running. Example: with 10 rows plus the
                    // footer, getCount() is 11, so getLastVisiblePosition() must be 10.
                    if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !isLoad) {
                        // Raised at once on the main thread so further idle events cannot queue
                        // more loads during the 300 ms delay and the fetch.
                        isLoad = true;
                        if (!isLoadOver) {// 没加载完时的视图
                            footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
                            footer.findViewById(R.id.load_layout_two).setVisibility(View.GONE);
                        }
                        // The delayed Runnable runs on the main thread after 300 ms, increments
                        // page and starts a new worker thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                page++;
                                new Thread(abtainListViewRun).start();
                            }
                        }, 300);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the second-to-last visible position: firstVisibleItem 3 and
                // visibleItemCount 5 give 3 + 5 - 2 = 6.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });

    }

    /**
     * Worker task shared by the first load and every page load. Each run rereads the category id
     * and title from the extras, fetches the current page, then posts to the main thread to clear
     * isLoad and hide the footer rows.
     */
    Runnable abtainListViewRun = new Runnable() {
        public void run() {
            // Expects extras holding an int "id" and a String "title"; getInt gives 0 when "id" is
            // absent.
            Bundle bundle = getIntent().getExtras();
            int id = bundle.getInt("id");
            titleName = bundle.getString("title");
            abtainListView(page, id);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first load runs with isLoad false, so only scroll-triggered loads reach
                    // loadComplete.
                    if (isLoad) {// 翻页加载结束
                        isLoad = false;
                        loadComplete();
                    }
                }
            });
        }
    };

    /**
     * Hides both footer rows; the footer itself stays attached to the list.
     */
    private void loadComplete() {
        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
        footer.findViewById(R.id.load_layout_two).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent can time how long this screen is
        // in front.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    private void clickEvents() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Positions line up with arrayItemId because ids are appended in the same order as
                // rows; the footer is added as not selectable, so it does not raise item clicks.
                bundle.putInt("id", arrayItemId.get(position));
                intent.setClass(TopLoanActivity.this, CompanyDetailInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        imgView.setOnClickListener(mGoBack);
    }


    /**
     * Runs on a worker thread and reads the whole body as UTF-8, then branches on the JSON
     * "status" field. 200 fills the arrays and calls updateUI, 400 marks the end of data, and 401
     * or 403 show a toast. A non-200 HTTP code does nothing, and any exception shows a network
     * toast and lowers page.
     */
    private void abtainListView(int page, int id) {

        HttpClient httpCient = new DefaultHttpClient();
        StringBuilder builder = new StringBuilder();

        StringBuffer sb = new StringBuffer();
        String listUrl = "http://www.loanapi.example/api/product/index/pid/";
        sb.append(id);
        sb.append("/");
        sb.append("page");
        sb.append("/");
        sb.append(page);
        // The path ends in "<id>/page/<page>"; id 3 and page 2 give the suffix "3/page/2".
        String strUrl = listUrl + sb.toString();
        HttpGet httpGet = new HttpGet(strUrl);

        try {
            HttpResponse httpResponse = httpCient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {

                HttpEntity entity = httpResponse.getEntity();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"));
                // Lines are joined without separators, which JSON tolerates since line breaks
                // between tokens are only whitespace.
                String line = reader.readLine();

                while (line != null) {
                    builder.append(line);
                    line = reader.readLine();
                }

                JSONObject resJsonObj = new JSONObject(builder.toString());
                int status = resJsonObj.getInt("status");

                if (status == 200) {// 已经查询出数据了
                    JSONArray entiesArray = resJsonObj.getJSONArray("data");
                    // Arrays are replaced, not extended, so they only hold this page; the running
                    // totals live in arrayItemId and list.
                    loaname = new String[entiesArray.length()];
                    loanrate = new String[entiesArray.length()];
                    scope = new String[entiesArray.length()];
                    loanId = new int[entiesArray.length()];
                    listImage = new String[entiesArray.length()];
                    for (int i = 0; i < entiesArray.length(); i++) {
                        JSONObject json = entiesArray.getJSONObject(i);
                        loaname[i] = json.getString("loaname");
                        loanrate[i] = json.getString("loanrate");
                        scope[i] = json.getString("scope");
                        loanId[i] = json.getInt("id");
                        // Unlike loanId, this list keeps ids from every page.
                        arrayItemId.add(json.getInt("id"));// 用来传递数据
                        listImage[i] = json.getString("upload");
                    }
                    updateUI();
                } else if (status == 400) {
                    isLoadOver = true;
                    // times moves from 1 to 2 on the first 400, so later 400 replies stay silent.
                    if (times == 1) {
                        times++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TopLoanActivity.this, "没有新数据了", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } else if (status == 401) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopLoanActivity.this, "数据不合法", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (status == 403) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopLoanActivity.this, "非法参数", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The parameter page shadows the field, hence this.page; page 3 failing drops it to 2,
            // so the next scroll increments back to 3.
            this.page--;// 这一页没有加载出来，下次还加载这一页
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TopLoanActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // Releases the connections in both success and failure; a new client is created on
            // every call.
            httpCient.getConnectionManager().shutdown();
        }
    }

    /**
     * Wraps the current page's arrays in a Bundle and sends it as message 0 to mHandler, which
     * unpacks it on the main thread.
     */
    private void updateUI() {
        new Thread() {
            public void run() {
                try {

                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putStringArray("loanName", loaname);
                    bundle.putStringArray("loanrate", loanrate);
                    bundle.putStringArray("scope", scope);
                    bundle.putStringArray("listImage", listImage);
                    message.what = 0;
                    message.obj = bundle;
                    mHandler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }.start();
    }

    /**
     * Created as a field while the activity is built on the main thread, so its messages run on
     * the main looper where views may be changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Bundle bundle = (Bundle) msg.obj;
                    String[] loanName = bundle.getStringArray("loanName");
                    String[] loanrate = bundle.getStringArray("loanrate");
                    String[] scope = bundle.getStringArray("scope");
                    String listImage[] = bundle.getStringArray("listImage");

                    titleTv.setText(titleName);


                    // arrayItemId counts rows from every page loaded so far; a first page of 8
                    // items hides the loading row, while a first page of 10 leaves it as the
                    // scroll listener set it.
                    if (arrayItemId.size() <= 9) {// 没有更多的数据了
                        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
                    }

                    footer.findViewById(R.id.load_layout_two).setVisibility(View.GONE);
                    // The count check adds the footer only once; passing false keeps it out of
                    // item clicks.
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footer, null, false);// 添加底部提示布局
                    }

                    // Appends this page's rows after earlier ones, pairing index i of each array
                    // into one User.
                    for (int i = 0; i < loanName.length; i++) {
                        list.add(new User(loanName[i], loanrate[i], scope[i], listImage[i]));
                    }

                     // The adapter is built on the first page; later pages pass the same list to
                     // updateView, which redraws through notifyDataSetChanged.
                     if(adapter == null){
                         adapter = new TopLoanListAdapter(TopLoanActivity.this, list);
                         listView.setAdapter(adapter);
                     }else{
                         adapter.updateView(list);
                     }

                    break;

                default:
                    break;

            }
        }
    };

}
