/*
 * Two-button menu that opens RemoteActivity for the same device and connection state, passing
 * generation one or two as the "flag" extra depending on which button was pressed.
 */
package com.weldator.lock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.clj.fastble.data.BleDevice;
import com.weldator.lock.R;

public class RemoteChooseActivity extends BaseActivity implements View.OnClickListener{

    private BleDevice mBleDevice;
    private boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBleDevice = getIntent().getParcelableExtra("device");
        isConnected = getIntent().getBooleanExtra("connect",false);

        initViews();
    }

    private void initViews(){
        baseSetContentView(R.layout.remote_choose_activity);
        setTitleText(R.string.remote_title);
        getMoreBtn().setVisibility(View.GONE);

        findViewById(R.id.remote_btn_01).setOnClickListener(this);
        findViewById(R.id.remote_btn_02).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The device and connection extras are added before the switch. A click from any other
        // view starts RemoteActivity without a flag, which then defaults to generation one.
        Intent intent = new Intent(mContext, RemoteActivity.class);
        intent.putExtra("device", mBleDevice);
        intent.putExtra("connect", isConnected);
        switch (view.getId()) {
            case R.id.remote_btn_01: {
                intent.putExtra("flag", RemoteActivity.GENERATION_ONE);
                break;
            }
            case R.id.remote_btn_02: {
                intent.putExtra("flag", RemoteActivity.GENERATION_TWO);
                break;
            }
        }
        startActivity(intent);
    }
}
