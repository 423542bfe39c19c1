/*
 * Shows the privacy agreement by loading a bundled HTML page into a WebView, with the more button
 * hidden.
 */
package com.weldator.lock.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.weldator.lock.R;

public class PrivacyAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		baseSetContentView(R.layout.privacy_agreement_activity);
		setTitleText(R.string.privacy_agreement);
		getMoreBtn().setVisibility(View.GONE);

		WebView webView = findViewById(R.id.web_view);
		// The page is read from the app's asset folder, not fetched over the network.
		webView.loadUrl("file:android_asset/privacyAgreement.html");
	}

}
