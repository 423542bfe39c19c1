/*
 * Shows the about screen inside the base activity's frame. It sets the layout and title, hides the
 * base "more" button, and shows the app's version name read from the package manager. Tapping the
 * privacy button opens the privacy agreement screen.
 */
package com.weldator.lock.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldator.lock.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    /*------------------------------init views----------------------------------*/

    private void initViews() {

        baseSetContentView(R.layout.about_activity);

        setTitleText(R.string.about);

        getMoreBtn().setVisibility(View.GONE);

        TextView versionText = findViewById(R.id.version_text);
        versionText.setText("Version: " + getVersionName());

        findViewById(R.id.instroduction_btn).setOnClickListener(this);
        findViewById(R.id.update_btn).setOnClickListener(this);
        findViewById(R.id.privacy_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The privacy button is the only id tested here.
        int id = v.getId();
        if (id == R.id.privacy_btn) {
            showPrivacyAgreement();
        }
    }
    //-------------------get version info--------------------
    public String getVersionName(){

        PackageInfo packageInfo= getPackageInfo();

        return packageInfo.versionName;
    }

    private PackageInfo getPackageInfo(){
        PackageInfo info = null;
        try {
            // Looks up this app's own package through the shared context. On any exception the
            // stack trace is printed and null is returned to getVersionName.
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    private void showPrivacyAgreement() {
        startActivity(new Intent(this, PrivacyAgreementActivity.class));
    }
}
