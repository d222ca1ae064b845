package com.sytanor.android.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytanor.android.ApplicationProperties;
import com.sytanor.android.R;
import com.sytanor.android.util.ActivityUtil;

import java.util.Calendar;

public class AppInfoActivity extends SytanorCommonMenuActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app_activity);
		setBarTitle(R.string.about_title);
		findViewById(R.id.rateOurApp).setOnClickListener(this);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.whatsNew).setOnClickListener(this);
		findViewById(R.id.termsOfService).setOnClickListener(this);

		// The year comes from the device calendar and is passed as the format argument of the
		// about_footer string, so the footer follows the clock.
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		try {
			// Flags 0 ask for no extra package data; only versionName is read. If the lookup
			// throws, the version text keeps whatever the layout holds.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.appVersionId)).setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// no way it can happen
		}
		((TextView) findViewById(R.id.appCopyright)).setText(getString(R.string.about_footer, nowYear));
	}

	@Override
	public void onClick(View v) {
		// Ids that match no case are ignored.
		switch (v.getId()) {
		case R.id.rateOurApp:
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
			goToMarket.setData(Uri.parse("market://details?id=com.sytanor.android"));
			startActivity(goToMarket);
			break;
		case R.id.feedback:
			ActivityUtil.sendEmail(this, "android@moviesite.example", "Uwagi z aplikacji Android");
			break;
		case R.id.whatsNew:
			ActivityUtil.openInBrowser(this, ApplicationProperties.getString("api.baseUrl", "http://www.moviesite.example") + "/rc/android_app_whats_new", "Co nowego");
			break;
		case R.id.termsOfService:
			ActivityUtil.openInBrowser(this, ApplicationProperties.getString("api.baseUrl", "http://www.moviesite.example") + "/regulations", "Regulamin");
			break;
		}

	}
}
