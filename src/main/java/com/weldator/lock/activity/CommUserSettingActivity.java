/*
 * Shows one common user's password and fingerprint state and lets the user set or remove them.
 * After the bind succeeds, getUserConfig requests that user's record. HandleData decrypts each
 * notification and fills mUser and the button labels from the status bits. onClick does nothing
 * until mUser exists. After that, each button either removes its credential through a confirm
 * dialog or starts ModifyPasswordActivity or AddFPActivity for a result. Each successful removal
 * and each RESULT_OK return requests the record again, so mUser follows the lock.
 */
package com.weldator.lock.activity;

import android.app.Activity;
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

public class CommUserSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the intent with a default of 0, and sent with every request this screen makes.
     */
    private int mUserID;
    private BleDevice mBleDevice;
    /**
     * Null until the first packet of the user's record arrives; each fetch replaces it with a new
     * object.
     */
    private CommUserBean mUser;

    private boolean isPause = false;

    /**
     * Request codes for the two child screens. onActivityResult treats both the same and checks
     * only the result code.
     */
    private static final int MODIFY_PASSWORD = 0x64;
    private static final int ADD_FP = 0xc8;

    private Button mOpenPWDBtn;
    private Button mFpBtn01;
    private Button mFpBtn02;

    private AlertDialog mFPDialog;

    /**
     * Holds the fingerprint slot, 1 or 2, that the last removal was sent for, so its reply can
     * reset the matching button.
     */
    private int removeFPnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BindService("CommUserSettingActivity", mBleCallback);
        mBleDevice = getIntent().getParcelableExtra("device");
        mUserID = getIntent().getIntExtra("userID", 0);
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
        removeCallback("CommUserSettingActivity");
        unBindService();
    }

    private void initViews() {
        baseSetContentView(R.layout.comm_user_setting_activity);
        setTitleText(R.string.setting);
        getMoreBtn().setVisibility(View.GONE);
        mOpenPWDBtn = findViewById(R.id.open_pwd_btn);
        mOpenPWDBtn.setOnClickListener(this);
        // fingerprint buttons only when the lock supports fingerprints
        if (MainApplication.getInstance().getConfigBit() != null && MainApplication.getInstance().getConfigBit()[5] == 1) {
            mFpBtn01 = findViewById(R.id.fp_btn_01);
            mFpBtn02 = findViewById(R.id.fp_btn_02);
            mFpBtn01.setVisibility(View.VISIBLE);
            mFpBtn02.setVisibility(View.VISIBLE);
            mFpBtn01.setOnClickListener(this);
            mFpBtn02.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button waits for the user's record from the lock.
        if (mUser == null) return;
        switch (v.getId()) {
            case R.id.fp_btn_01:
                // When status index 6 is set, the first slot is removed, otherwise it is enrolled.
                // fp_btn_02 does the same with index 7.
                if (mUser.getUserStatus()[6] == 1) {
                    deleteFP(1);
                } else {
                    addFP(1);
                }
                break;
            case R.id.fp_btn_02:
                if (mUser.getUserStatus()[7] == 1) {
                    deleteFP(2);
                } else {
                    addFP(2);
                }
                break;
            case R.id.open_pwd_btn:
                // Index 4 drives the password button the same way. Setting a password goes through
                // ModifyPasswordActivity with the common-user flag and this user's id.
                if (mUser.getUserStatus()[4] == 1) {
                    deletePassword();
                } else {
                    Intent intent = new Intent(mContext, ModifyPasswordActivity.class);
                    intent.putExtra("flag", ModifyPasswordActivity.MODIFY_COMMUSER_PASSWORD);
                    intent.putExtra("device", mBleDevice);
                    intent.putExtra("userID", mUserID);
                    startActivityForResult(intent, MODIFY_PASSWORD);
                }
                break;
        }
    }

    private void addFP(int i) {
        Intent intentFp = new Intent(mContext, AddFPActivity.class);
        intentFp.putExtra("device", mBleDevice);
        intentFp.putExtra("userID", mUserID);
        // num selects slot 1 or 2 on the enrolment screen.
        intentFp.putExtra("num", i);
        startActivityForResult(intentFp, ADD_FP);
    }

    private void deleteFP(final int num) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_tip);
        builder.setMessage(R.string.delete_fp_tip);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                byte[] b = CommandUtils.getCommand(CommandList.CMD_USER_REMOVE_FP_REQ, mUserID, num);
                WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(b));
                mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(b, 1, MainApplication.getInstance().getKey()));
                // Stored after sending; HandleData reads it when CMD_USER_REMOVE_FP_RSP arrives.
                removeFPnum = num;
            }
        });
        builder.show();
    }

    private void deletePassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_tip);
        builder.setMessage(R.string.delete_password_tip);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                byte[] b = CommandUtils.getCommand(CommandList.CMD_USER_REMOVE_PASSWORD_REQ, mUserID, null);
                WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(b));
                mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(b, 1, MainApplication.getInstance().getKey()));
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user backing out, leaves the shown state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            getUserConfig();
        }
    }

    @Override
    protected void BindServiceSuccess() {
        // The first record request waits for the service bind to report success.
        getUserConfig();
    }

    private void getUserConfig() {
        // Unlike the list screen, this request names the user's id, so the replies describe only
        // that user.
        byte[] b = CommandUtils.getCommand(CommandList.CMD_GET_USER_REQ, mUserID, null);
        WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(b));
        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(b, 1, MainApplication.getInstance().getKey()));
    }

    private void HandleData(byte[] data) {
        // mode 2 decrypts the received frame
        byte[] b = EncryptUtils.Encrypt(data, 2, MainApplication.getInstance().getKey());
        // Byte 2 is the command code and byte 3 the status, with 0x00 as success.
        if (b[2] != CommandList.CMD_UPDATE_LOCK_STATUS) {
            WeldatorLog.e("receive: " + StringUtils.byte2HexStr(b));
        }
        switch (b[2]) {
            case CommandList.CMD_USER_REMOVE_PASSWORD_RSP:
                if (b[3] == 0x00) {
                    // The record is fetched again, and the button shows the undone label at once,
                    // before the fresh status arrives.
                    getUserConfig();
                    mOpenPWDBtn.setText(R.string.unlock_password_undo);
                } else {
                    CreateToast(getString(R.string.fail));
                }
                break;
            case CommandList.CMD_USER_REMOVE_FP_RSP:
                if (b[3] == 0x00) {
                    getUserConfig();
                    if (removeFPnum == 1) {
                        mFpBtn01.setText(R.string.fp_01_undo);
                    } else if (removeFPnum == 2) {
                        mFpBtn02.setText(R.string.fp_02_undo);
                    }
                } else {
                    CreateToast(getString(R.string.fail));
                }
                break;
            case CommandList.CMD_GET_USER_RSP:
                if (b[3] == 0x00) {
                    if (b[5] != 0x00) {
                        // names longer than 7 bytes are split over two packets
                        if (b[4] == 0x01) {
                            // The status array from byte 6 sets the labels. Only set bits change a
                            // label here, so unset ones keep whatever text the button already has.
                            mUser = new CommUserBean();
                            mUser.setUserId(b[5]);
                            mUser.setUserStatus(StringUtils.getBooleanArray(b[6]));
                            if (mUser.getUserStatus()[7] == 1) {
                                mFpBtn02.setText(R.string.fp_02_do);
                            }
                            if (mUser.getUserStatus()[6] == 1) {
                                mFpBtn01.setText(R.string.fp_01_do);
                            }
                            if (mUser.getUserStatus()[4] == 1) {
                                mOpenPWDBtn.setText(R.string.unlock_password_do);
                            }
                            int nameLen = b[7];
                            // A negative length (b[7] of 0x80 or more) or a frame too short for
                            // the first part ends parsing. mUser is then left without a name but
                            // keeps the status already applied.
                            if (nameLen < 0 || b.length < 8 + Math.min(nameLen, 7)) {
                                break;
                            }
                            mUser.setNameLen((byte) nameLen);
                            byte[] nameByte = new byte[nameLen];
                            // Up to 7 name bytes are copied from b[8] onward. For longer names
                            // only the first 7 are copied, and the rest waits for packet 2.
                            if (nameLen < 8) {
                                for (int i = 0; i < nameLen; i++) {
                                    nameByte[i] = b[i + 8];
                                }
                            } else if (nameLen > 7) {
                                for (int i = 0; i < 7; i++) {
                                    nameByte[i] = b[i + 8];
                                }
                            }
                            mUser.setNameByte(nameByte);
                        } else if (b[4] == 0x02 && mUser != null && mUser.getNameByte() != null) {
                            // The length is capped by both the stored nameLen and the array size.
                            // For nameLen 9, restLen is min(2, b.length - 6), so b[6..7] become
                            // nameByte[7..8]. For names of 7 bytes or fewer, restLen is at most 0
                            // and nothing is copied.
                            int restLen = Math.min(Math.min(mUser.getNameLen(), mUser.getNameByte().length) - 7, b.length - 6);
                            for (int i = 0; i < restLen; i++) {
                                mUser.getNameByte()[i + 7] = b[i + 6];
                            }
                        }
                    }
                } else {
                    CreateToast(getString(R.string.fail));
                }
                break;
        }
    }

    private BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onDisconnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            if (!isActive) {
                CreateToast(getString(R.string.device_disconnect));
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Notifications that arrive while the screen is paused are not parsed.
            if (!isPause) {
                HandleData(data);
            }
        }
    };
}
