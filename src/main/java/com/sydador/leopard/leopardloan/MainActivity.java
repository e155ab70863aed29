/*
 * Runs the home screen, which has a two-tab bottom bar (loan and personal) that swaps fragments
 * inside R.id.home_fragment. mCurrentIndex records the selected tab. bottomBarItemClick hides
 * every fragment, then shows or lazily adds the chosen one and restyles both tab labels. For the
 * personal tab, SharePreference.getState decides the path: when true, the login fragment is shown
 * and its success callback swaps in the personal fragment; otherwise setState is called and the
 * personal fragment is shown directly.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydador.leopard.leopardloan.fragment.LoanFragment;
import com.sydador.leopard.leopardloan.fragment.PersonalFragment;
import com.sydador.leopard.leopardloan.listener.LoginSuccessListener;
import com.umeng.analytics.MobclickAgent;

/**
 * app首页
 */
public class MainActivity extends Activity {
	private int mCurrentIndex = 0;// 当前显示的fragment
	private TextView mBottomLoan;
	private TextView mBottomPersonal;
	/**
	 * Index 0 is the loan tab and index 1 is the personal tab. The two image arrays use the same
	 * indexes.
	 */
	private TextView view[] = new TextView[2];
	private int[] mBottomImageNormal = { R.drawable.loan, R.drawable.personal };
	private int[] mBottomImageSelected = { R.drawable.loan_selected,
			R.drawable.personal_selected };
	private LoanFragment loanFragment;// 贷款fragment
	private PersonalFragment personalFragment;// 个人中心fragment
	private LoginFragment loginFragment;// 登录fragment
	private SharePreference sp;
	private boolean needLogin;

	/**
	 * With flag 1, tab i gets the selected icon and colour. With flag 0, tab i gets the normal
	 * icon, but the colour is applied to view[mCurrentIndex]; the caller passes mCurrentIndex for
	 * flag 0, so both land on the same tab. The icon bounds run from 10% to 70% of the label
	 * height at 80 px wide, so a 100 px label gives (0, 10, 80, 70).
	 */
	private void setButtonState(int i, int flag) {

		Drawable drawable = null;
		if (flag == 0) {
			drawable = getResources().getDrawable(mBottomImageNormal[i]);
			view[mCurrentIndex]
					.setTextColor(getResources().getColor(
							R.color.bottom_bar_textcolor_normal));
		} else if (flag == 1) {
			drawable = getResources().getDrawable(mBottomImageSelected[i]);
			view[i].setTextColor(getResources().getColor(
					R.color.bottom_bar_textcolor_selected));
		}
		drawable.setBounds(0, (int) (view[i].getHeight() * 0.1F), 80,
				(int) (view[i].getHeight() * 0.7));
		view[i].setCompoundDrawables(null, drawable, null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Activity brought to front from an existing task, finish this instance
            finish();

		} else {
			setContentView(R.layout.activity_home);
			initView();
			setDefaultFragment();
			// The array is filled before any click or focus callback reads it.
			view[0] = mBottomLoan;
			view[1] = mBottomPersonal;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Switching to tab 0 resets the styling and mCurrentIndex. setDefaultFragment then uses
		// replace, which removes every fragment in the container, so the nulled personal and login
		// fragments are rebuilt on the next visit.
		bottomBarItemClick(0);
		personalFragment = null;
		loginFragment = null;
		setDefaultFragment();
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {

		mBottomLoan = (TextView) findViewById(R.id.bottom_loan);
		mBottomPersonal = (TextView) findViewById(R.id.bottom_personal);
	}

	/**
	 * 底部控件点击事件回调
	 */
	public void onClick(View v) {
		// Maps the two bottom-bar view IDs to tab indexes 0 and 1; any other ID does nothing.
		switch (v.getId()) {
		case R.id.bottom_loan:
			bottomBarItemClick(0);
			break;
		case R.id.bottom_personal:
			bottomBarItemClick(1);
			break;
		}
	}

	/**
	 * 设置默认fragment
	 */
	public void setDefaultFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		loanFragment = new LoanFragment();
		transaction.replace(R.id.home_fragment, loanFragment);
		// commitAllowingStateLoss lets this transaction run even after the activity's state has
		// been saved.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Re-applies the same icon bounds as setButtonState, using each label's current height. Every
	 * label must have a top drawable, because index 1 of getCompoundDrawables is the top one.
	 */
	public void initBottomBarItem(TextView[] textview) {

		for (TextView view : textview) {
			Drawable[] drawableSchedule = view.getCompoundDrawables();
			drawableSchedule[1].setBounds(0, (int) (view.getHeight() * 0.1F),
					80, (int) (view.getHeight() * 0.7));
			view.setCompoundDrawables(null, drawableSchedule[1], null, null);
		}
	}

	public void bottomBarItemClick(int index) {
		// Tapping the tab that is already selected does nothing.
		if (index != mCurrentIndex) {
			// 设置图标和字体
			setButtonState(index, 1);
			setButtonState(mCurrentIndex, 0);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// Hiding every existing fragment first means exactly the chosen one is visible after
			// the commit.
			hideFragment(transaction);
			switch (index) {
			case 0:
				if (loanFragment == null) {
					loanFragment = new LoanFragment();
					transaction.add(R.id.home_fragment, loanFragment);
				} else {
					transaction.show(loanFragment);
				}
				break;
			case 1:
				sp = new SharePreference(this);
				needLogin = sp.getState();

				// 判断是否已经登录
				if (needLogin) {

					if (loginFragment == null) {
						loginFragment = new LoginFragment();
						loginFragment
								.setOnLoginSuccessListener(new LoginSuccessListener() {

									@Override
									public void successed() {
										// 登录成功后才会进行切换
										FragmentManager fm = getFragmentManager();
										FragmentTransaction transaction = fm
												.beginTransaction();
										transaction.hide(loginFragment);
										if (personalFragment == null) {
											personalFragment = new PersonalFragment();
											transaction.add(R.id.home_fragment,
													personalFragment);
										} else {
											transaction.show(personalFragment);
										}
										transaction.commit();
									}
								});
						transaction.add(R.id.home_fragment, loginFragment);
					} else {
						transaction.show(loginFragment);
					}
				} else {
					// The else branch calls setState before showing the personal fragment.
					sp.setState();

					if (personalFragment == null) {
						personalFragment = new PersonalFragment();
						transaction.add(R.id.home_fragment, personalFragment);
					} else {
						transaction.show(personalFragment);
					}
				}
				break;
			}
			transaction.commit();
			// mCurrentIndex is updated only after the commit, so the earlier
			// setButtonState(mCurrentIndex, 0) call restyled the previous tab.
			mCurrentIndex = index;
		}
	}

	public void hideFragment(FragmentTransaction ft) {
		if (loanFragment != null) {
			ft.hide(loanFragment);
		}
		if (personalFragment != null) {
			ft.hide(personalFragment);
		}

		if (loginFragment != null) {
			ft.hide(loginFragment);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {// 再次进入应用，控件高度变化
		// Label heights are known only after layout, so the icon bounds are recomputed each time
		// the window gains or loses focus.
		initBottomBarItem(view);
	}

}
