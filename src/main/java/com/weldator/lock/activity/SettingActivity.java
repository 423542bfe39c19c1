/*
 * Device settings hub for the device passed in. It opens the admin, common-user and open-record
 * screens, renames the device and shows its software version. Renaming sends a name-change request
 * through the bound BLE service. Only after HandleData sees a success response is mDeviceName
 * stored against the device MAC in the local database. The version comes from a direct
 * characteristic read whose result arrives in onReadSuccess. Notifications are dropped while the
 * screen is paused, as tracked by isPause.
 */
package com.weldator.lock.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.WeldatorLock;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.database.DatabaseManager;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.StringUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private BleDevice mBleDevice;
    private AlertDialog mEnterDialog;
    private AlertDialog mVersionDialog;

    private String mDeviceName;
    /**
     * Set in onPause and cleared in onResume. While it is true, onCharacteristicChanged drops
     * frames, so a rename reply arriving in the background never reaches the database.
     */
    private boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the callback under this tag. onDestroy removes the same tag before unbinding.
        BindService("SettingActivity", mBleCallback);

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
        removeCallback("SettingActivity");
        unBindService();
    }

    private void initViews(){
        baseSetContentView(R.layout.setting_activity);
        setTitleText(R.string.setting);
        getMoreBtn().setVisibility(View.GONE);

        // The config bits can be null, so they are checked first. Only when bit 7 equals 1 do the
        // two user-management buttons become visible and get listeners. Otherwise they keep their
        // layout state without click handling.
        if(MainApplication.getInstance().getConfigBit() != null) {
            if (MainApplication.getInstance().getConfigBit()[7] == 1) {
                findViewById(R.id.comm_user_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.open_record_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.comm_user_btn).setOnClickListener(this);
                findViewById(R.id.open_record_btn).setOnClickListener(this);
            }
        }

        findViewById(R.id.admin_btn).setOnClickListener(this);
        findViewById(R.id.modify_name_btn).setOnClickListener(this);
        findViewById(R.id.about_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.admin_btn:{
                Intent intent = new Intent(mContext, AdminSettingActivity.class);
                intent.putExtra("device", mBleDevice);
                mContext.startActivity(intent);
                break;
            }
            case R.id.comm_user_btn:{
                Intent intent = new Intent(mContext, CommUserActivity.class);
                intent.putExtra("device", mBleDevice);
                mContext.startActivity(intent);
                break;
            }
            case R.id.open_record_btn:{
                Intent intent = new Intent(mContext, OpenRecordActivity.class);
                intent.putExtra("device", mBleDevice);
                mContext.startActivity(intent);
                break;
            }
            case R.id.modify_name_btn:{
                modifyDeviceName();
                break;
            }
            case R.id.about_btn:{
                getVersion();
                break;
            }
        }
    }

    private void modifyDeviceName(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edittext, null);

        EditText itemText = view.findViewById(R.id.item_text);
        TextView titleView = view.findViewById(R.id.item_title);

        itemText.setHint(R.string.enter_device_name_hint);
        itemText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Pre-fills the current name and puts the cursor at its end for editing.
        itemText.setText(mBleDevice.getName());
        itemText.setSelection(mBleDevice.getName().length());
        titleView.setText(R.string.modify_device_name);

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in a field because HandleData needs it when the success response arrives.
                mDeviceName = itemText.getText().toString();
                // checkName returns null for an acceptable name, otherwise the message to show.
                String result = StringUtils.checkName(mContext, mDeviceName);
                if (result != null) {
                    CreateToast(result);
                    return;
                }

                // The database is not updated here. It waits for CMD_NAME_CHANGE_RSP with status
                // 0.
                byte[] cmd = CommandUtils.getCommand(CommandList.CMD_NAME_CHANGE_REQ, mDeviceName, null);
                WeldatorLog.e("cmd: "+ StringUtils.byte2HexStr(cmd));
                mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                mEnterDialog.dismiss();
            }
        });
        view.findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnterDialog.dismiss();
            }
        });

        builder.setView(view);
        mEnterDialog = builder.create();
        mEnterDialog.show();
    }

    private void HandleData(byte[] bytes){
        // Mode 2 decodes the notification. Byte 2 is the command and byte 3 the status.
        byte[] data = EncryptUtils.Encrypt(bytes, 2, MainApplication.getInstance().getKey());
        if(data[2] != CommandList.CMD_UPDATE_LOCK_STATUS){
            WeldatorLog.e("receive: "+ StringUtils.byte2HexStr(data));
        }

        switch (data[2]){
            case CommandList.CMD_NAME_CHANGE_RSP:{
                if(data[3] == 0x00){
                    CreateToast(getString(R.string.success));
                    // Stored under the device MAC, so the new name replaces the old one for this
                    // lock.
                    DatabaseManager.getInstance(mContext)
                            .updateName(mBleDevice.getMac(), mDeviceName);
                } else {
                    CreateToast(getString(R.string.fail));
                }
                break;
            }
        }
    }

    private void getVersion(){
        // An asynchronous characteristic read. The result arrives in onReadSuccess or
        // onReadFailed.
        mBleService.readMessage(mBleDevice, WeldatorLock.DEVICE_SERVICE_UUID, WeldatorLock.SOFTWARE_VERSION_UUID);
    }

    private void showVersionDialog(byte[] rawData){
        // Goes from bytes to hex and back to a string, turning the characteristic bytes into
        // displayable text.
        String version = StringUtils.hexStr2Str(StringUtils.byte2HexStr(rawData));

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.version_dialog, null);

        TextView titleView = view.findViewById(R.id.item_title);
        TextView valueView = view.findViewById(R.id.item_value);

        valueView.setText(version);
        view.findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionDialog.dismiss();
            }
        });

        builder.setView(view);
        mVersionDialog = builder.create();
        mVersionDialog.show();
    }

    @Override
    protected void BindServiceSuccess() {

    }

    private BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onDisconnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            if(!isActiveDisConnected){
                CreateToast(getString(R.string.device_disconnect));
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] bytes) {
            // Frames arriving while paused are discarded, not queued.
            if (!isPause) {
                HandleData(bytes);
            }
        }

        @Override
        public void onReadSuccess(byte[] data) {
            // getVersion is the only read issued in this screen, so any successful read is treated
            // as the version.
            showVersionDialog(data);
        }

        @Override
        public void onReadFailed(BleException exception) {
            // A failed read is only logged, and no dialog appears.
            WeldatorLog.e("onReadFailed: "+ exception.toString());
        }
    };
}
