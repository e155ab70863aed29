/*
 * Runs a phone-number login screen that uses an SMS verification code. The send-code button reads
 * the number and the device ID and checks the number's length. It then posts both values to the
 * code endpoint on a background thread, and a status of 200 starts a 60-second countdown on the
 * button. The login button saves the number to the "borrowdata" preferences and posts the number,
 * device ID and code on another thread. On status 200 it stores the returned user ID and calls the
 * registered listener. Other listed statuses, and any exception, become toasts posted back to the
 * UI thread.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sydador.leopard.leopardloan.listener.LoginSuccessListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	public static Map<String, Long> map;

	private Button verBtn;
	private Button loginBtn;
	private EditText etPhone;
	private EditText etCode;

	private LoginSuccessListener listener;

	/**
	 * A value of 60 means no countdown is running, and any other value means one is. The send
	 * button only starts a request when the value is exactly 60.
	 */
	private int countSeconds = 60;
	private String mobile;// 接收用户输入的手机号码
	private String regcode;// 设备ID

	private String code;
	private Context mContext;

	private SharePreference sp;

	private String uID;

	/**
	 * Each message lowers countSeconds by one, shows it, and schedules the next message one second
	 * later. At 0 it resets to 60 and restores the label, which ends the loop. Starting from 60,
	 * the label goes 59, 58 … 0, and the 61st message resets it.
	 */
	private Handler mCountHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (countSeconds > 0) {
				countSeconds--;
				verBtn.setText(countSeconds + "后重新获取");
				mCountHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				countSeconds = 60;
				verBtn.setText("获取验证码");
			}

		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		// The network methods later cast mContext to Activity to reach runOnUiThread, so they
		// depend on this line having run first.
		mContext = getActivity();
		initView(view);
		onClickEven();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The page start here is paired with the page end in onPause, so the analytics agent times
		// how long this screen is visible.
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(getClass().getName());
	}

	public void initView(View view) {
		verBtn = (Button) view.findViewById(R.id.ver_btn);
		loginBtn = (Button) view.findViewById(R.id.login_btn);
		etPhone = (EditText) view.findViewById(R.id.et_phone);
		etCode = (EditText) view.findViewById(R.id.et_verification_code);
	}

	private void onClickEven() {
		// 发送手机验证码
		verBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (countSeconds == 60) {
					mobile = etPhone.getText().toString();
					Log.e("tag", "mobile==" + mobile);
					TelephonyManager tm = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					// If the device ID is null or empty, receiveVerCode sends no request at all.
					regcode = tm.getDeviceId();
					if (checkMobile(mobile)) {
						new Thread(reveiveVerCodeRun).start();
					}
				} else {
					Toast.makeText(mContext, "请1分钟之后再发送", Toast.LENGTH_SHORT)
							.show();

				}
			}

		});
		// 登录事件
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				regcode = tm.getDeviceId();
				mobile = etPhone.getText().toString();
				code = etCode.getText().toString();
				// The code itself is not checked here; LoginRequest simply skips the request when
				// the code is empty.
				if (!checkMobile(mobile)) {
					return;
				}

				// 保存登录有关信息
				SharedPreferences sharedpreferences = mContext
						.getSharedPreferences("borrowdata", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("mobile", mobile);
				// commit writes synchronously, so the number is stored before the login thread
				// starts.
				editor.commit();
				new Thread(loginRun).start();
			}
		});

	}

	/**
	 * Both runnables read the mobile, regcode and code fields when they run, so they use the
	 * values the click handler stored just before starting the thread.
	 */
	Runnable reveiveVerCodeRun = new Runnable() {
		@Override
		public void run() {
			receiveVerCode(mobile, regcode,
					"https://www.loan-api.example/api/user/getcode");
		}
	};

	Runnable loginRun = new Runnable() {
		@Override
		public void run() {
			LoginRequest(mobile, regcode, code,
					"https://www.loan-api.example/api/user/register");
		}
	};

	/**
	 * Accepts any input of exactly 11 characters and does not check that they are digits. An empty
	 * input shows "please enter a number" and any other length shows "please enter a correct
	 * number". It shows toasts, so it must be called on the UI thread, as both click handlers do.
	 */
	private boolean checkMobile(String mobile) {
		boolean flag = true;
		if ("".equals(mobile)) {
			Log.e("tag", "mobile=" + mobile);
			Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_LONG).show();
		} else {
			if (mobile.length() == 11) {
				Log.e("tag", "输入了正确的手机号");
				return flag;
			} else {
				Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_LONG).show();

			}

		}

		return false;
	}

	/**
	 * 检测输入的是不是有效的手机号
	 * 
	 * @param tel
	 *            输入的手机号
	 * @return 有效返回true，无效返回false
	 */
	public static boolean isMobileNO(String tel) {
		// Allows an optional 0, 86 or 17951 prefix, then 13x, 14x, 15x (except 154), 17x or 18x,
		// then eight more digits. For example, 13812345678 matches and 15412345678 does not.
		Pattern p = Pattern
				.compile("^(0|86|17951)?(13[0-9]|15[012356789]|17[0-9]|18[0-9]|14[0-9])[0-9]{8}$"); // 13、14、15、17、18开头的手机号通过
		Matcher m = p.matcher(tel);
		System.out.println(m.matches() + "---");
		return m.matches();
	}

	/**
	 * 开启倒计时
	 */
	private void startCountBack() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				verBtn.setText(countSeconds + "");
				mCountHandler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * 接收短信验证码
	 * 
	 * @param mobile
	 *            接收短信的手机号码
	 * @param regcode
	 *            设备ID
	 * @param connectUrl
	 *            接口的URL地址
	 * @return 成功为true，失败为false
	 */
	private boolean receiveVerCode(String mobile, String regcode,
			String connectUrl) {
		boolean isReceiveSucceed = false;
		System.out.println("mobile:" + mobile);
		// When either value is missing, the method returns false without showing any message.
		if (mobile != null && !"".equals(mobile) && regcode != null
				&& !"".equals(regcode)) {
			HttpPost httpRequest = new HttpPost(connectUrl);
			HttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("regcode", regcode));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params,
						"UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// An HTTP status other than 200 falls through silently and the method returns
				// false.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(httpResponse
							.getEntity());
					JSONObject json = new JSONObject(result);
					// The JSON "status" field picks the outcome. A value of 200 starts the
					// countdown, each listed error code shows its toast, and any other value shows
					// nothing. A missing or non-numeric status throws and ends in the catch
					// block's "failed" toast.
					int status = json.getInt("status");
					if (status == 200) {
						startCountBack();
						isReceiveSucceed = true;
					} else if (status == 400) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else if (status == 40002) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "该手机号码发送短信已经上限",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else if (status == 40001) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "该设备发送短信已经上限",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else if (status == 40003) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "请一分钟后再发送短信",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else if (status == 403) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "非法参数", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else if (status == 401) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "数据不合法", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				// Each call creates its own client, and its connection manager is shut down on
				// every path, including after exceptions.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return isReceiveSucceed;
	}

	/**
	 * 发送手机号码、验证码等数据与服务器进行登录
	 * 
	 * @param mobile
	 *            手机号码
	 * @param regcode
	 *            设备ID
	 * @param code
	 *            验证码
	 * @param connectUrl
	 *            登录接口URL地址
	 * @return 成功为true，失败为false
	 */
	private boolean LoginRequest(String mobile, String regcode, String code,
			String connectUrl) {
		boolean isReceiveSucceed = false;
		System.out.println("mobile:" + mobile);
		if (mobile != null && !"".equals(mobile) && regcode != null
				&& !"".equals(regcode) && code != null && !"".equals(code)) {
			HttpPost httpRequest = new HttpPost(connectUrl);
			HttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("regcode", regcode));
			params.add(new BasicNameValuePair("code", code));
			System.out.print(mobile);
			System.out.print(regcode);

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params,
						"UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String result = EntityUtils.toString(httpResponse
							.getEntity());
					JSONObject json = new JSONObject(result);
					// If "data" starts with "{", uID becomes the text between the first ':' and
					// the last '}'; otherwise it is the whole string. For example, {"id":42} gives
					// 42. An empty "data" value, or a missing one, throws before the status is
					// read and shows "login failed".
					String UID = json.getString("data");
					if (UID.substring(0, 1).equals("{")) {
						uID = UID.substring(UID.indexOf(":") + 1,
								UID.lastIndexOf("}"));
					} else {
						uID = UID;
					}

					int status = json.getInt("status");
					if (status == 200) {

						// Calls setState on the app's SharePreference; MainActivity reads getState
						// from it to choose between the login and personal screens.
						sp = new SharePreference(mContext);
						sp.setState();
						// 保存登录有关信息
						SharedPreferences sharedpreferences = mContext
								.getSharedPreferences("borrowdata",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedpreferences
								.edit();
						editor.putString("uID", uID);
						editor.commit();
						// 收起软键盘
						InputMethodManager manager = ((InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE));
						manager.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
						// This runs on the worker thread, not through runOnUiThread.
						// setOnLoginSuccessListener must have been called first, which
						// MainActivity does when it creates this fragment.
						listener.successed();
						isReceiveSucceed = true;
					} else if (status == 400) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else if (status == 40001) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else if (status == 40002) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "手机已经上线了", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else if (status == 403) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "非法参数", Toast.LENGTH_SHORT)
										.show();
							}
						});
					} else if (status == 401) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "数据不合法", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "登录失败", Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return isReceiveSucceed;
	}

	/**
	 * The listener is stored for LoginRequest, which calls successed() only after a status of 200.
	 */
	public void setOnLoginSuccessListener(LoginSuccessListener listener) {
		this.listener = listener;
	}

}
