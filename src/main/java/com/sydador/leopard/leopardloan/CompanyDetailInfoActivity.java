/*
 * Shows one loan product's details and lets the user apply for it. In onCreate a background thread
 * reads the product id from the launching intent and fetches the product JSON over HTTP. The
 * product's fields are stored on the activity, and a second thread packs them into a Bundle that
 * mHandler writes into the views on the main thread. The term picker builds its popup list from
 * loanLimitArr, whose last element is a suffix added to each other element. Submitting opens the
 * login screen or, when login is not needed, posts the application on a worker thread and opens
 * the next screen with the product's url and name.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.util.Util;
import com.sydador.leopard.leopardloan.adapter.TermListAdapter;
import com.sydador.leopard.leopardloan.userInfo.StyleItem;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyDetailInfoActivity extends Activity {

	private ImageView imgView;
	private EditText amountEdt; // 申请额度
	private EditText termEdt; // 贷款期限
	private ImageButton selectTermBtn; // 选择贷款是限
	private TextView nameTv;
	private TextView scopeTv;
	private TextView rateTv;
	private TextView limitsTv;
	private TextView loanTimeTv;
	private TextView applyTv;
	private TextView informationTv;
	private Button subBtn;
	private ImageView logoImg;
	private ImageView img_iv;
	private RelativeLayout rl;
	private String mobile;
	private String uID;

	private String loanName;
	private String scope;
	private String loanrate;
	private String limits;
	private String loantime;
	private String apply;
	private String information;
	private String amount;
	/**
	 * Raw comma-separated term string from the server; it is split into loanLimitArr, where the
	 * last piece is a suffix and the earlier pieces are the selectable values.
	 */
	private String loanlimit;
	private String pid;
	private String loanIcon;
	// 保存贷款期限数组
	private String[] loanLimitArr;

	private AlertDialog dlg = null;
	TextView mCancleBtn = null;

	/**
	 * Address returned for the product, passed on to CompanyInfoActivity under the key "url" when
	 * the user applies.
	 */
	private String url;
	private SharePreference sp;
	private boolean needLogin;
	private ListView lv;
	private ListView lv_limit;
	private TextView time_tv;

	private ArrayList<StyleItem> arrayList;
	private TermListAdapter adapter;
	/**
	 * 创建一个显示列表的popupwindow对象
	 */
	private Fragment_dialog menuWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_detail_info);
		imgView = (ImageView) findViewById(R.id.loan_list_back_btn);
		amountEdt = (EditText) findViewById(R.id.com_detail_money); // 申请额度
		termEdt = (EditText) findViewById(R.id.com_detail_time);
		selectTermBtn = (ImageButton) findViewById(R.id.select_time_range);
		subBtn = (Button) findViewById(R.id.submit_application);
		rl = (RelativeLayout) findViewById(R.id.layout1);
		time_tv = (TextView) findViewById(R.id.time_tv);
		logoImg = (ImageView) findViewById(R.id.com_detail_logo);
		nameTv = (TextView) findViewById(R.id.com_detail_name);
		scopeTv = (TextView) findViewById(R.id.detail_money_range);
		rateTv = (TextView) findViewById(R.id.detail_rate);
		limitsTv = (TextView) findViewById(R.id.detail_time_range);
		loanTimeTv = (TextView) findViewById(R.id.detail_lastest_time);
		applyTv = (TextView) findViewById(R.id.apply_con);
		informationTv = (TextView) findViewById(R.id.some_thing);
		img_iv = (ImageView) findViewById(R.id.img_iv);

		int screenWidth = Configure.getScreenWidth(CompanyDetailInfoActivity.this);
		ViewGroup.LayoutParams p = amountEdt.getLayoutParams();
		// Both input boxes are sized from the screen width with integer division. For example, a
		// width of 1080 gives 360 wide and 83 high (1080/13 = 83.07, truncated). The same params
		// object is applied to both boxes.
		p.width = screenWidth * 1 / 3;
		p.height = screenWidth * 1 / 13;
		amountEdt.setLayoutParams(p);
		termEdt.setLayoutParams(p);

		img_iv.setOnClickListener(new View.OnClickListener() {

			private String[] s;
			private ListView listView;

			@Override
			public void onClick(View view) {
				arrayList = new ArrayList<StyleItem>();


				// With no fetched terms the click does nothing, because there is nothing to list.
				if (loanLimitArr == null || loanLimitArr.length == 0) {

				} else {

					// Only the first length-1 elements become items, because the last element is
					// the suffix. For example, "3,6,12,月" gives the items "3月", "6月" and "12月".
					// The inner loop gives the item the same name on every pass.
					for (int i = 0; i < loanLimitArr.length - 1; i++) {
						StyleItem styleItem = new StyleItem();
						StringBuffer s1 = new StringBuffer(loanLimitArr[i]);
						StringBuffer s2 = new StringBuffer(loanLimitArr[loanLimitArr.length - 1]);
						s1.append(s2);
						s = new String[loanLimitArr.length - 1];
						for (int j = 0; j < loanLimitArr.length - 1; j++) {
							s[j] = s1.toString();
							styleItem.mName = s[j];
						}
						arrayList.add(styleItem);
					}

					// 实例化弹出窗口
					menuWindow = new Fragment_dialog(CompanyDetailInfoActivity.this, arrayList, itemsOnClick);
					// The list view is taken from the popup's own content, so the item listener
					// below is attached to the list the popup shows.
					listView = (ListView) menuWindow.getContentView().findViewById(R.id.loan_term_list);
					// 显示窗口
					menuWindow.showAtLocation((View) findViewById(R.id.detail_rl),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					//设置颜色
					setBackgrroud(0.3f);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
							// List position i matches loanLimitArr[i] because the list was built
							// from indices 0 to length-2. The chosen term is written with the
							// suffix, as in the list.
							termEdt.setText(loanLimitArr[position]+loanLimitArr[loanLimitArr.length-1]);
							menuWindow.dismiss();
							setBackgrroud(1.0F);
						}
					});


					menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							setBackgrroud(1.0f);
						}

					});

				}

			}
		});
		amountEdt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				amountEdt.setFocusable(true);
				amountEdt.setFocusableInTouchMode(true);
				amountEdt.requestFocus();
				amountEdt.setCursorVisible(true);

			}
		});
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);//强制隐藏键盘

		// The fetch runs off the main thread because productDetailView makes a blocking HTTP call.
		// The views are filled later through mHandler.
		new Thread(abtainDetailRun).start();

		imgView.setOnClickListener(mGoBack);

		subBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("url", url);
				b.putString("loanName",loanName);
				sp = new SharePreference(CompanyDetailInfoActivity.this);
				// A true state sends the user to login, and nothing is submitted in that case.
				// Only the other branch attaches the url and name extras.
				needLogin = sp.getState();
				if (needLogin == true) {
					intent.setClass(CompanyDetailInfoActivity.this, LoginActivity.class);
				} else {
					// The application post runs on its own thread, while CompanyInfoActivity
					// starts at once without waiting for the result.
					new Thread(applyRun).start();
					intent.setClass(CompanyDetailInfoActivity.this, CompanyInfoActivity.class);
					intent.putExtras(b);
				}
				startActivity(intent);
			}
		});
		// Runs during onCreate, before the fetched amount is written. It places the cursor at the
		// end of whatever text the layout holds at that point.
		setSelectionEnd(amountEdt);
	}

	/**
	 * Passed to Fragment_dialog for its buttons. Any button dismisses the popup and restores full
	 * opacity, whatever its id.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.anim_cancel:
				setBackgrroud(1.0f);
				break;
			default:
				setBackgrroud(1.0f);
				break;
			}

		}

	};

	/*屏幕除了popwindow位置之外点击监听事件*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("==","点击了！！！！！！！");
		// Touches that reach the activity, rather than a child view, restore full opacity, which
		// undoes the dimming if the popup closes that way.
		setBackgrroud(1.0f);
		return super.onTouchEvent(event);
	};

	public void setBackgrroud(float bg) {
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bg;
		// FLAG_DIM_BEHIND is added on every call, including calls that restore the value to 1.0,
		// and the new alpha only takes effect once the attributes are set back on the window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setAttributes(lp);
	}
	/**
	 * 友盟统计分析
	 */
	public void onResume() {
		super.onResume();
		// Session tracking for analytics; each onResume is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public static void setSelectionEnd(EditText editText) {
		Editable etable = editText.getText();
		int position = etable.length();
		Selection.setSelection(etable, position);
	}


	public View.OnClickListener mGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};


	/**
	 * 子线程访问的Run
	 */
	Runnable abtainDetailRun = new Runnable() {
		@Override
		public void run() {
			int id;
			Intent intent = getIntent();//获取数据
			Bundle bundle = intent.getExtras();//根据传过来的keyName取出数据
			// The launching intent must carry an int extra "id", because getExtras is dereferenced
			// with no null check.
			id = bundle.getInt("id");
			productDetailView(id);
		}
	};



	private Handler mHandler = new Handler() {
		// 在主线程中用子线程取得的数据更新界面
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					Bundle bd = (Bundle) msg.obj;
					// Each value falls back to the activity field of the same name, which holds
					// the same data the Bundle was built from.
					String loan_name = bd.getString("loanName", loanName);
					String loan_scope = bd.getString("scope", scope);
					String loan_rate = bd.getString("loanrate", loanrate);
					String loan_limits = bd.getString("limits", limits);
					String loan_time = bd.getString("loantime", loantime);
					String loan_apply = bd.getString("apply", apply);
					String loan_information = bd.getString("information", information);
					String loan_amount = bd.getString("amount", amount);
					String loan_icon = bd.getString("loanIcon",loanIcon);
					String[] loan_limit_arr = bd.getStringArray("loanLimitArr");
					String subStr = "";
					if (!"".equals(loan_icon)) {
						subStr = loan_icon.substring(0,4);
					}
					//判断返回的图片地址是否http开开头
					if (!subStr.equals("http")) {
						StringBuffer sb = new StringBuffer(loan_icon);
						sb.insert(0,"http://");
						loan_icon = sb.toString();
					}

					// Glide is started only from the main thread. Here it loads the icon with
					// corners rounded by 5 and caches the source image on disk.
					if(Util.isOnMainThread()){
						Glide.with(CompanyDetailInfoActivity.this).load(loan_icon)
								.transform(new GlideRoundTransform(CompanyDetailInfoActivity.this,5))
								.diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(logoImg);
					}

					nameTv.setText(loan_name);
					scopeTv.setText("额度范围: "+loan_scope);
					rateTv.setText("参考利率: "+loan_rate);
					limitsTv.setText("期限范围: "+loan_limits);
					loanTimeTv.setText("放款时间: "+loan_time);
					applyTv.setText(loan_apply);
					informationTv.setText(loan_information);
					amountEdt.setText(loan_amount);
					// The default term shown is the first value plus the suffix. For example,
					// "3,6,月" shows "3月".
					StringBuffer sb1 = new StringBuffer(loan_limit_arr[0]);
					StringBuffer sb2 = new StringBuffer(loan_limit_arr[loan_limit_arr.length-1]);
					sb1.append(sb2);
					String sb = sb1.toString();
					termEdt.setText(sb);

					break;
			}
		}
	};

	/**
	 * 产品详情页数据
	 */
	private void productDetailView(int id) {

		String detailUrl = "http://www.lender.example/api/product/details/id";
		HttpClient httpCient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		StringBuilder result = new StringBuilder();

		StringBuffer sb = new StringBuffer();
		sb.append("/");
		sb.append(id);
		// The product id is added as the last path segment. For example, id 42 gives
		// ".../details/id/42".
		detailUrl = detailUrl + sb.toString();

		final HttpGet httpGet = new HttpGet(detailUrl);

		try {
			httpResponse = httpCient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = httpResponse.getEntity();
				String line = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent(), "UTF-8"));
				for (line = reader.readLine(); line != null; line = reader.readLine()) {
					result.append(line);
				}
				JSONObject resJsonObj = new JSONObject(result.toString());
				// The JSON "status" field is checked separately from the HTTP code. The code 200
				// leads to parsing; 400, 401 and 403 show a toast; any other value does nothing.
				int status = resJsonObj.getInt("status");
				if (status == 200) {
					JSONArray entiesArray = resJsonObj.getJSONArray("data");
					for (int i = 0; i < entiesArray.length(); i++) {
						// Each array element overwrites the same fields, so when there are several
						// elements the last one wins.
						JSONObject json = entiesArray.getJSONObject(i);

						loanName = json.getString("loaname");//获取名字
						amount = json.getString("amount");//获取申请额度
						loanrate = json.getString("loanrate");//获取参考利率
						scope = json.getString("scope");//获取额度范围
						loanlimit = json.getString("loanlimit");//获取贷款期限
						loanLimitArr = loanlimit.split(",");
						limits = json.getString("limits");//获取期限范围
						loantime = json.getString("loantime");//获取放款时间
						apply = json.getString("apply");//获取申请条件
						information = json.getString("information");//获取其它信息
						url = json.getString("url");// 点击跳转的网址
						pid = json.getString("id");
						loanIcon = json.getString("upload");
					}
					// updateUI是我自己的自定义方法，该方法的作用讲在下面说
					updateUI();
				} else if (status == 400) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CompanyDetailInfoActivity.this, "没有新数据了", Toast.LENGTH_SHORT).show();
						}
					});
				} else if (status == 401) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CompanyDetailInfoActivity.this, "数据不合法", Toast.LENGTH_SHORT).show();
						}
					});
				} else if (status == 403) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CompanyDetailInfoActivity.this, "非法参数", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} catch (Exception e) {
			// Any failure, whether network, non-UTF-8 content or missing JSON keys, ends up in the
			// same network toast, posted to the UI thread.
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CompanyDetailInfoActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			// Each call builds its own client, which is shut down here whether or not the request
			// succeeded.
			httpCient.getConnectionManager().shutdown();
		}
	}

	// 点击立即申请的子线程
	Runnable applyRun = new Runnable() {

		@Override
		public void run() {

			SharedPreferences mSharedPreferences = getSharedPreferences(
					"borrowdata", MODE_PRIVATE);
			// Reads the stored identity, using placeholder defaults when nothing is saved. pid,
			// loanName and loantime come from the detail fetch and stay null until it has
			// finished.
			mobile = mSharedPreferences.getString("mobile", "defaultmobile");
			uID = mSharedPreferences.getString("uID", "defaultuID");
			String limit_time = termEdt.getText().toString();
			// The amount and term are taken as currently typed or picked in the two input boxes.
			applyRequest(uID, pid, mobile, loanName, amountEdt.getText().toString(), limit_time, loantime);
		}
	};




	/**
	 * 自己的自定义方法，该方法的作用是为了让我在子线程里给UI布局中控件重新赋值
	 */
	private void updateUI() {

		// Another thread is started only to post a Message. mHandler was created with the activity
		// on the main thread, so handleMessage runs there and can touch the views.
		new Thread() {
			public void run() {
				try {
					Message message = new Message();
					Bundle b = new Bundle();
					b.putString("loanName",loanName);
					b.putString("scope",scope);
					b.putString("loanrate",loanrate);
					b.putString("limits", limits);
					b.putString("loantime", loantime);
					b.putString("apply", apply);
					b.putString("information", information);
					b.putString("amount", amount);
					b.putStringArray("loanLimitArr", loanLimitArr);
					b.putString("loanIcon", loanIcon);
					message.what = 0;
					message.obj = b;
					mHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * 立即申请请求
	 */
	//立即申请 请求
	private boolean applyRequest(String uid, String pid, String mobile,
								 String loaname, String amuont, String loanlimit, String loantime) {

		// The result is true only when both the HTTP code and the JSON "status" are 200. Every
		// other outcome, including an exception, returns false.
		boolean isReceiveSucceed = false;

		/* 第一步:创建HttpPost对象 */
		String httpUrl = "https://www.lender.example/api/user/apption";
		final HttpPost httpRequest = new HttpPost(httpUrl);
		HttpClient httpClient = new DefaultHttpClient();

		// 设置请求参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("pid", pid));
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("loaname", loaname));
		params.add(new BasicNameValuePair("aumont", amuont));
		params.add(new BasicNameValuePair("loanlimit", loanlimit));
		params.add(new BasicNameValuePair("loantime", loantime));

		try {
			// 设置请求参数项
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// 第二步:使用execute方法发送HTTP post请求，并返回HttpResponse 对象
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 第三步:判断请求是否成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				// 第四步:获取返回的数据
				String str = EntityUtils.toString(httpResponse.getEntity());

				JSONObject jObject = new JSONObject(str);

				int status = jObject.getInt("status");
				if (status == 200) {//申请成功
					System.out.print("成功");
					isReceiveSucceed = true;
				} else if (status == 400) {//申请失败
					Log.v("==", "申请失败");
				} else if (status == 40001) {//你已经申请过了就
					Log.v("==", "你已经申请过了");
				} else if (status == 401) {//数据不合法
					Log.v("==", "数据不合法");
				} else if (status == 403) {//参数不合法
					Log.v("==", "非法参数");
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			// The client belongs to this one call and is closed here on every path.
			httpClient.getConnectionManager().shutdown();
		}

		return isReceiveSucceed;
	}

	//require listView height
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes an unspecified spec for both dimensions, so each row reports
			// the height it wants.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The height is the sum of the rows plus one divider between each pair of rows. For
		// example, 3 rows of 50 with a divider of 2 give 150 + 2×2 = 154.
		params.height = totalHeight + listView.getDividerHeight()
				* (listAdapter.getCount() - 1);// listView.getDividerHeight()获取子项间分隔符占用的高度
		// listView.getDividerHeight()*(listAdapter.getCount()-1):考虑去掉ListView中每一项之间的横线高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 暂停Glide的图片请求
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pauses image requests made through the application context when the screen is destroyed.
		Glide.with(getApplicationContext()).pauseRequests();
	}
}
