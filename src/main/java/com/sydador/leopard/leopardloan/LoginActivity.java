/*
 * Hosts a LoginFragment as the whole screen and finishes when that fragment reports success,
 * returning to the screen that launched it.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.os.Bundle;

import com.sydador.leopard.leopardloan.listener.LoginSuccessListener;

/**
 * 申请贷款前的登录页面，登录成功后返回产品详情
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginFragment fragment = new LoginFragment();
		fragment.setOnLoginSuccessListener(new LoginSuccessListener() {
			@Override
			public void successed() {
				finish();
			}
		});
		// Adding to android.R.id.content fills the window without any layout file.
		getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
}
