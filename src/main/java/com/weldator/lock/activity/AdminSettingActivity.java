/*
 * Admin settings screen for a connected lock. It opens password-change screens and, when entry 5
 * of the application's config bits is 1, shows two buttons that enroll or delete admin fingerprint
 * 1 or 2. After the BLE service binds it requests the user configuration, and the encrypted reply
 * builds the admin CommUserBean, whose status bits choose each button's label and action.
 * Enrollment runs in AddFPActivity, and a RESULT_OK return triggers a fresh config request.
 * Deletion is confirmed in a dialog and sent directly; on success it refreshes the config and
 * resets the button text.
 */
package com.weldator.lock.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.clj.fastble.data.BleDevice;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.bean.CommUserBean;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.StringUtils;

public class AdminSettingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code passed to startActivityForResult for AddFPActivity.
     */
    private static final int ADD_FP = 200;

    /**
     * Slot number of the last confirmed deletion. The removal reply reads it to decide which
     * button to relabel; it is 0 until a deletion has been confirmed.
     */
    private int removeFPnum;

    private BleDevice mBleDevice;
    /**
     * Set only by a type 110 reply with sub-type 0x01. The fingerprint buttons read its status
     * bits and do nothing until that reply has arrived.
     */
    private CommUserBean admin;

    /**
     * These are looked up only when the fingerprint config bit is set, and otherwise stay null.
     */
    private Button mFpBtn01;
    private Button mFpBtn02;

    private AlertDialog mFPDialog;

    private boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BindService("AdminSettingActivity", mBleCallback);
        mBleDevice = getIntent().getParcelableExtra("device");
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
        removeCallback("AdminSettingActivity");
        unBindService();
    }

    private void initViews() {
        baseSetContentView(R.layout.admin_setting_activity);
        setTitleText(R.string.setting);
        getMoreBtn().setVisibility(View.GONE);
        // getConfigBit can be null, and then the fingerprint buttons stay hidden and unbound.
        if(MainApplication.getInstance().getConfigBit() != null) {
            if(MainApplication.getInstance().getConfigBit()[5] == 1) {//若锁具配置的指纹功能

                mFpBtn01 = findViewById(R.id.fp_btn_01);
                mFpBtn02 = findViewById(R.id.fp_btn_02);
                mFpBtn01.setVisibility(View.VISIBLE);
                mFpBtn02.setVisibility(View.VISIBLE);
                mFpBtn01.setOnClickListener(this);
                mFpBtn02.setOnClickListener(this);
            }
        }
        findViewById(R.id.admin_pwd_btn).setOnClickListener(this);
        findViewById(R.id.open_pwd_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Fingerprint clicks are ignored until a config reply has created admin, because the cases
        // below index its status array.
        if (admin == null && (v == mFpBtn01 || v == mFpBtn02)) return;
        switch (v.getId()) {

            case R.id.admin_pwd_btn://管理员密码
                Intent intent = new Intent(mContext, ModifyPasswordActivity.class);
                intent.putExtra("flag", ModifyPasswordActivity.MODIFY_ADMIN_PASSWORD);
                intent.putExtra("device", mBleDevice);
                mContext.startActivity(intent);
                break;
            case R.id.fp_btn_01://指纹1
                // Status entry 6 marks fingerprint 1 as present, so the button deletes it;
                // otherwise the button enrolls it. Entry 7 plays the same role for fingerprint 2.
                if(admin.getUserStatus()[6] == 1) {
                    //删除指纹1
                    deleteFP(1);
                } else {
                    //跳转到添加指纹页面
                    addFP(1);
                }
                break;
            case R.id.fp_btn_02://指纹2
                if(admin.getUserStatus()[7] == 1) {
                    //删除指纹2
                    deleteFP(2);
                } else {
                    //跳转到添加指纹页面
                    addFP(2);
                }
                break;
            case R.id.open_pwd_btn://开锁密码
                intent = new Intent(mContext, ModifyPasswordActivity.class);
                intent.putExtra("flag", ModifyPasswordActivity.MODIFY_UNLOCK_PASSWORD);
                intent.putExtra("device", mBleDevice);
                mContext.startActivity(intent);
                break;
        }
    }

    private void addFP(int num) {
        Intent intent = new Intent(mContext, AddFPActivity.class);
        intent.putExtra("device", mBleDevice);
        // User ID 0 is the admin, which matches the byte 5 check in HandleData.
        intent.putExtra("userID", 0);
        intent.putExtra("num", num);
        startActivityForResult(intent, ADD_FP);
    }

    /**
     * 删除指纹
     * @param num 指纹号
     */
    private void deleteFP(final int num) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_tip);
        builder.setMessage(R.string.delete_fp_tip);
        builder.setNegativeButton(android.R.string.cancel,null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is sent unless the user presses OK; cancel simply dismisses the dialog.
                byte[] cmd = CommandUtils.getCommand(CommandList.CMD_USER_REMOVE_FP_REQ, 0, num);
                WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
                mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                removeFPnum = num;
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any child returning RESULT_OK causes a config re-read
        // that brings the button labels in line with the lock.
        if(resultCode == RESULT_OK) {
            //重新获取用户配置
            getUserConfig();
        }
    }

    @Override
    protected void BindServiceSuccess() {
        //获取用户配置
        getUserConfig();
    }

    private void getUserConfig() {
        // Requests the admin record with user ID 0 and no extra data. The reply may come as a 0x01
        // frame followed by a 0x02 frame carrying the rest of the name.
        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_GET_USER_REQ, 0, null);
        WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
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
                HandleData(data);//处理数据，存储或是刷新UI
            }
        }
    };

    private void HandleData(byte[] data) {
        //解密数据
        byte[] result = EncryptUtils.Encrypt(data, 2, MainApplication.getInstance().getKey());

        //心跳包(89)不打印
        if (result[2] != CommandList.CMD_UPDATE_LOCK_STATUS) {
            WeldatorLog.e("receive: " + StringUtils.byte2HexStr(result));
        }

        switch (result[2]) {
            case CommandList.CMD_USER_REMOVE_FP_RSP://删除指纹反馈
                if(result[3] == 0) {//成功

                    // Re-reading the config rebuilds admin, so the next click decides between add
                    // and delete from the lock's current status bits.
                    getUserConfig();

                    if(removeFPnum == 1) {
                        //更改指纹按钮文字
                        mFpBtn01.setText(R.string.fp_01_undo);
                    } else if(removeFPnum == 2) {
                        //更改指纹按钮文字
                        mFpBtn02.setText(R.string.fp_02_undo);
                    }
                } else {//失败
                    CreateToast(getString(R.string.fail));
                }
                break;
            case CommandList.CMD_GET_USER_RSP://用户配置反馈
                if(result[3] == 0) {//无错误
                    if(result[5] == 0) {//管理员
                        if(result[4] == 0x01) {//管理员信息
                            admin = new CommUserBean();
                            admin.setUserId(result[5]);//用户ID
                            admin.setUserStatus(StringUtils.getBooleanArray(result[6]));//状态位
                            // Labels are switched to the enrolled text only here; the removal
                            // branch switches them back to the empty text.
                            if(admin.getUserStatus()[7] == 1) {
                                //指纹2已存在
                                mFpBtn02.setText(R.string.fp_02_do);
                            }
                            if(admin.getUserStatus()[6] == 1) {
                                //指纹1已存在
                                mFpBtn01.setText(R.string.fp_01_do);
                            }
                            admin.setNameLen(result[7]);//用户名称长度
                            // Math.max guards against a negative length byte, which gives an empty
                            // array and no copying. Name bytes start at byte 8, and at most 7 of
                            // them are taken from this frame. For example, nameLen 10 copies
                            // result[8..14] into name[0..6] and leaves name[7..9] for the
                            // continuation frame.
                            byte[] name = new byte[Math.max(admin.getNameLen(), 0)];
                            if(admin.getNameLen() < 8) {
                                for(int j = 0; j < admin.getNameLen() && 8 + j < result.length; j++) {
                                    name[j] = result[8+j];
                                }
                            } else if(admin.getNameLen() > 7) {
                                for(int j = 0; j < 7 && 8 + j < result.length; j++) {
                                    name[j] = result[8+j];
                                }
                            }
                            admin.setNameByte(name);
                        } else if(result[4] == 0x02 && admin != null && admin.getNameByte() != null) {//管理员名称剩余部分
                            byte[] nameByte = admin.getNameByte();
                            // The continuation bytes start at byte 6. For nameLen 10, j runs 0..2
                            // and copies result[6..8] into nameByte[7..9]. The extra bounds checks
                            // stop the loop early on a short frame or array.
                            for(int j = 0; j < admin.getNameLen()-7 && j + 7 < nameByte.length && j + 6 < result.length; j++) {
                                nameByte[j+7] = result[j+6];
                            }
                        }
                    }
                } else {//失败
                    CreateToast(getString(R.string.fail));
                }
                break;
            default:
                break;
        }
    }
}
