/*
 * Runs fingerprint enrollment on a lock for one user and fingerprint slot. Once the BLE service
 * binds, it sends an add-fingerprint request built from the user ID and slot number taken from the
 * intent. It then reacts to the lock's encrypted notifications: progress replies update a tip text
 * and move the fingerprint image forward, and the final reply shows an outcome toast, returns
 * RESULT_OK and closes the screen. Notifications are dropped while the activity is paused. On
 * destroy, the callback registered under "AddFPActivity" is removed before the service is unbound.
 */
package com.weldator.lock.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.StringUtils;

/**
 * 添加指纹
 */
public class AddFPActivity extends BaseActivity {
    private BleDevice mBleDevice;
    /**
     * Both default to 0 when the extra is missing; AdminSettingActivity always passes user 0 and
     * slot 1 or 2.
     */
    private int mUserID;
    private int mFPNum;

    private TextView mFPTips;
    private ImageView mFPIcon;

    /**
     * Set in onPause and cleared in onResume. While it is true, incoming notifications are
     * discarded rather than queued, so replies that arrive in the background never reach
     * HandleData.
     */
    private boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding only stores the tag and callback here. The request is sent later, from
        // BindServiceSuccess, once mBleService exists.
        BindService("AddFPActivity", mBleCallback);
        mBleDevice = getIntent().getParcelableExtra("device");
        mUserID = getIntent().getIntExtra("userID", 0);
        mFPNum = getIntent().getIntExtra("num", 0);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallback("AddFPActivity");
        unBindService();
    }

    private void initViews() {
        baseSetContentView(R.layout.add_fp_activity);
        setTitleText(R.string.add_fp);
        mFPTips = findViewById(R.id.fp_tips);
        mFPIcon = findViewById(R.id.fp_icon);
    }

    @Override
    protected void BindServiceSuccess() {
        //添加用户指纹
        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_USER_ADD_FP_REQ, mUserID, mFPNum);
        WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
        // Outgoing frames use mode 1 of EncryptUtils.Encrypt and received frames use mode 2 in
        // HandleData, both with the application-wide key.
        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
    }

    private BleCallback mBleCallback = new BleCallback() {

        @Override
        public void onDisconnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            if(!isActiveDisConnected) {
                //断开连接，通知用户
                CreateToast(getString(R.string.device_disconnect));
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            if (!isPause) {
                HandleData(data);//处理数据，刷新UI
            }
        }
    };

    private void HandleData(byte[] data) {
        //解密数据
        byte[] result = EncryptUtils.Encrypt(data, 2, MainApplication.getInstance().getKey());

        //心跳包(89)不打印
        if(result[2] != CommandList.CMD_UPDATE_LOCK_STATUS) {
            WeldatorLog.e("receive: " + StringUtils.byte2HexStr(result));
        }

        // Byte 2 of the decrypted frame selects the reply type and byte 3 holds its result code,
        // where 0 is success. Reply types not listed here fall through with no effect.
        switch (result[2]) {
            case CommandList.CMD_FP_CAPTURE_RSP://录入指纹过程反馈
                if(result[3] == 0) {//成功
                    int status = result[4];
                    int nums = result[5];
                    // Byte 4 picks the tip and byte 5 picks the image, which runs two steps ahead
                    // of the count: for example, nums 2 shows icon_fp_4. A count outside 0–5
                    // leaves the image unchanged, and status 0 changes only the tip.
                    if(status == 0) {
                        mFPTips.setText(R.string.add_fp_tip_01);
                    } else if(status == 1) {
                        mFPTips.setText(R.string.add_fp_tip_02);
                        switch (nums) {
                            case 0:
                                mFPIcon.setImageResource(R.mipmap.icon_fp_2);
                                break;
                            case 1:
                                mFPIcon.setImageResource(R.mipmap.icon_fp_3);
                                break;
                            case 2:
                                mFPIcon.setImageResource(R.mipmap.icon_fp_4);
                                break;
                            case 3:
                                mFPIcon.setImageResource(R.mipmap.icon_fp_5);
                                break;
                            case 4:
                                mFPIcon.setImageResource(R.mipmap.icon_fp_6);
                                break;
                            case 5:
                                mFPIcon.setImageResource(R.mipmap.icon_fp_7);
                                break;
                            default:
                                break;
                        }
                    }
                } else {//失败
                    CreateToast(getString(R.string.fail));
                }
                break;
            case CommandList.CMD_USER_ADD_FP_RSP://录入指纹结束
                // A result code other than the four listed shows no toast, but the screen still
                // finishes below.
                if(result[3] == 0) {
                    CreateToast(getString(R.string.success));
                } else if(result[3] == -23) {
                    CreateToast(getString(R.string.fail));
                } else if(result[3] == -26) {
                    CreateToast(getString(R.string.fp_exist));
                } else if(result[3] == -22) {
                    CreateToast(getString(R.string.fp_full));
                }
                // RESULT_OK is returned for every outcome, including failures, so the caller
                // always reloads the user configuration after enrollment ends.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
