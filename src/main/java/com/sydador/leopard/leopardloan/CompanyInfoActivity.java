/*
 * Shows one loan's web page: onCreate puts the caller's "loanName" extra in the title and loads
 * its "url" extra in the WebView. The back button closes the screen.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * 贷款机构的网页
 */
public class CompanyInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_info);
		// Both keys are read from the launching intent's extras, so the caller must supply them.
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.list_title_name)).setText(bundle.getString("loanName"));
		((WebView) findViewById(R.id.company_web)).loadUrl(bundle.getString("url"));
		findViewById(R.id.loan_list_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
