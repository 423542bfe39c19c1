/*
 * Screen for temporary lock passwords, in one of two modes chosen by the "flag" extra. Generating
 * works offline. The user's password and the current Unix time are mixed by XOR into a numeric
 * code that the user can copy. In mode two a random digit also picks entries from two fixed
 * tables, and an optional hour or day limit is added. Entering is a two-step exchange over the
 * bound BLE service. A time-sync request goes out first, and only a successful sync response makes
 * HandleData send the stored code as a single-use or limited-time open request. mTemPassword
 * carries the typed code between those two steps. Sent frames pass through EncryptUtils in mode 1
 * and received frames in mode 2, both with the application key.
 */
package com.weldator.lock.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.ui.ListChooseDialog;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.StringUtils;

import java.util.Date;
import java.util.Random;

public class RemoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of the "flag" extra. In the generate dialog, any other value matches neither
     * generator, so the shown code stays empty.
     */
    public static final int GENERATION_ONE = 1;
    public static final int GENERATION_TWO = 2;

    /**
     * Taken from the "connect" extra. When false, the enter button starts disabled, and an
     * unexpected disconnect disables it as well.
     */
    private boolean isConnected = false;

    private BleDevice mBleDevice;
    private AlertDialog mEnterDialog;
    private AlertDialog mGenerateDialog;
    private ListChooseDialog mLimitDialog;

    private int mFlag;
    private TextView mRemoteTips;

    /**
     * Set by the enter dialog and read only later, when CMD_SYNC_TIME_RSP arrives. The open
     * request therefore always carries the last code typed before that response.
     */
    private String mTemPassword;
    /**
     * 0 means no limit, 1 an hour limit and 2 a day limit, as decoded by the switch in
     * createTempPwd2G. It is reset to 0 each time a generation-two dialog opens.
     */
    private int mLimitType = 0;

    /**
     * Parallel nine-entry tables indexed by the random digit minus one (1..9 gives 0..8). Every
     * random3 entry is below 512.
     */
    private int[] random3 = {202, 277, 301, 323, 256, 165, 172, 307, 284};
    private int[] random6 = {364423, 268259, 192514, 151393, 472664, 178984, 494528, 174053, 109782};

    /**
     * Offset in Unix seconds, subtracted from the current time before it is split into 120-second
     * windows.
     */
    private int baseTime = 1546272000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the callback under this tag. onDestroy removes the same tag before unbinding.
        BindService("RemoteActivity", mBleCallback);

        mBleDevice = getIntent().getParcelableExtra("device");
        // A missing extra falls back to generation one.
        mFlag = getIntent().getIntExtra("flag", GENERATION_ONE);
        isConnected = getIntent().getBooleanExtra("connect",false);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallback("RemoteActivity");
        unBindService();
    }

    private void initViews(){
        baseSetContentView(R.layout.remote_activity);
        setTitleText(R.string.remote_title);
        getMoreBtn().setVisibility(View.GONE);

        mRemoteTips = findViewById(R.id.remote_tips);
        findViewById(R.id.enter_tem_btn).setOnClickListener(this);
        findViewById(R.id.generate_tem_btn).setOnClickListener(this);

        if (mFlag == GENERATION_TWO){
            mRemoteTips.setText(R.string.instruction_content_2);
        } else {
            mRemoteTips.setText(R.string.instruction_content);
        }

        // Without a connection only generation stays usable, since entering needs the BLE
        // exchange.
        if(!isConnected){
            findViewById(R.id.enter_tem_btn).setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.enter_tem_btn:
                enterTemPwd();
                break;
            case R.id.generate_tem_btn:
                generateTemPwd();
                break;
        }
    }

    private void enterTemPwd(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edittext, null);

        EditText itemText = view.findViewById(R.id.item_text);
        TextView titleView = view.findViewById(R.id.item_title);

        itemText.setHint(R.string.enter_tem_pwd_hint);
        titleView.setText(R.string.enter_tem_pwd);

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTemPassword = itemText.getText().toString();
                if (StringUtils.isEmpty(mTemPassword)) {
                    CreateToast(getString(R.string.password_cannot_empty));
                    return;
                }

                // Current time in whole seconds, sent as a decimal string with the sync request.
                String timeStamp = String.valueOf(new Date().getTime() / 1000);
                byte[] cmd = CommandUtils.getCommand(CommandList.CMD_SYNC_TIME_REQ, timeStamp, null);
                WeldatorLog.e("cmd: "+ StringUtils.byte2HexStr(cmd));
                // Only the time sync is sent here. The code itself goes out from HandleData once
                // the sync succeeds.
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

    private void generateTemPwd(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.generate_tem_dialog, null);

        EditText itemText = view.findViewById(R.id.old_pwd_text);
        TextView temPwdText = view.findViewById(R.id.tem_pwd_text);

        TextView limitTypeText = view.findViewById(R.id.limit_type);
        EditText limitValue = view.findViewById(R.id.limit_value);

        if(mFlag == GENERATION_TWO){
            // Reset so a limit chosen in an earlier dialog does not carry over. The freshly
            // inflated label already shows its default text.
            mLimitType = 0;
            itemText.setHint(R.string.enter_admin_password_hint);
            view.findViewById(R.id.limit_time_area).setVisibility(View.VISIBLE);
            limitTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLimitDialog = new ListChooseDialog(mContext, new ListChooseDialog.ListChooseListener() {
                        @Override
                        public void getResult(int result) {
                            mLimitType = result;
                            // getType turns the chosen index into the label shown beside the limit
                            // field.
                            limitTypeText.setText(mLimitDialog.getType(result));
                        }
                    });
                    mLimitDialog.show();
                }
            });
        } else {
            view.findViewById(R.id.limit_time_area).setVisibility(View.GONE);
        }

        view.findViewById(R.id.copy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = temPwdText.getText().toString();
                // An empty result view means nothing has been generated in this dialog yet.
                if(StringUtils.isEmpty(password)){
                    CreateToast(getString(R.string.generate_pwd_first));
                } else {
                    ClipboardManager cm = (ClipboardManager)mContext.getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("password", password));
                    CreateToast(getString(R.string.copy_success));
                }
            }
        });

        view.findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGenerateDialog.dismiss();
            }
        });

        view.findViewById(R.id.generate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = itemText.getText()
                        .toString();

                // checkPassword returns null for an acceptable password, otherwise the message to
                // show.
                String result = StringUtils.checkPassword(mContext, password);
                if (result != null) {
                    CreateToast(result);
                    return;
                }
                // A leading 0 would be lost once the generators pass the password through
                // Integer.parseInt.
                if(password.substring(0, 1).equals("0")){
                    CreateToast(getString(R.string.can_not_be_0));
                    return;
                }
                // Stays 0 for generation one and for limit type 0.
                int limit = 0;
                if (mFlag == GENERATION_TWO) {
                    if(mLimitType == 1){
                        // An empty field becomes 0, which then fails the 1..23 range check.
                        limit = limitValue.length() == 0 ? 0 : Integer.parseInt(limitValue.getText().toString());
                        if(limit < 1 || limit > 23){
                            CreateToast("小时只能在1-23内！");
                            return;
                        }
                    }
                    if(mLimitType == 2){
                        // Same rule as the hour case, with a 1..365 day range.
                        limit = limitValue.length() == 0 ? 0 : Integer.parseInt(limitValue.getText().toString());
                        if(limit < 1 || limit > 365){
                            CreateToast("天数只能在1-365内！");
                            return;
                        }
                    }
                }

                String temPwd = "";
                if (mFlag == GENERATION_ONE){
                    temPwd = createTempPwd1G(password);
                } else if (mFlag == GENERATION_TWO){
                    temPwd = createTempPwd2G(password, mLimitType, limit);
                }

                temPwdText.setText(temPwd);
            }
        });
        builder.setView(view);
        mGenerateDialog = builder.create();
        mGenerateDialog.show();

    }

    /**
     * XORs the password as an integer with the current Unix seconds, so the result changes every
     * second. For example, a clock value of 1000 and password 5 give "1005".
     */
    private String createTempPwd1G(String password){
        long timeStamp = new Date().getTime() / 1000;
        int originPwd = Integer.parseInt(password);
        return String.valueOf(timeStamp ^ originPwd);
    }

    private String createTempPwd2G(String password, int limitType, int limit){
        Random r = new Random();
        // A digit from 1 to 9. It becomes the first character of the code and selects the table
        // entries.
        int random = r.nextInt(9) + 1;
        // The check digit adds the password's third and sixth digits to the random digit, modulo
        // 10. For example, password "123456" with random digit 4 gives (3+4+6)%10 = 3. The
        // password needs at least six characters here.
        int checkNum = (Integer.parseInt(password.substring(2, 3)) + random + Integer.parseInt(password.substring(5, 6))) % 10;

        // hour limits get a "4" prefix, day limits are used as they are
        int type = 0;
        switch (limitType){

            case 0:
                type = 0x1B0;
                break;
            case 1:
                // Single-digit hours are zero-padded after the 4. So 5 hours gives 405 and 12
                // hours gives 412.
                type = limit < 10 ? Integer.parseInt("40" + limit) : Integer.parseInt("4" + limit);
                break;
            case 2:
                type = limit;
                break;
            default:
                type = 0x1B0;

        }

        // Both operands are below 512, so the XOR is below 512 and never longer than three digits.
        // The loop below pads it to exactly three.
        String temPwd1 = String.valueOf(type ^ random3[random - 1]);
        int time = (int)(new Date().getTime() / 1000) - baseTime;
        // t counts 120-second windows since baseTime, so codes made within the same window share
        // this component.
        int t =  time/ 120;
        // The password is XORed with the table entry and the window count, hiding both the
        // password and the time.
        String temPwd2 = String.valueOf(Integer.parseInt(password) ^ random6[random - 1] ^ t);

        while(temPwd1.length() < 3){
            temPwd1 = "0" + temPwd1;
        }

        // Zero-pads to seven digits. A longer value is kept unchanged.
        while(temPwd2.length() < 7){
            temPwd2 = "0" + temPwd2;
        }


        // The layout is the random digit, the check digit, three type digits and seven password
        // digits. That is twelve digits when the last part fits in seven. For example: 4, 3,
        // "365", "0123456" gives "433650123456".
        return String.valueOf(random) + checkNum + temPwd1 + temPwd2;
    }

    private void HandleData(byte[] bytes){
        // Mode 2 of the same routine decodes the notification. Byte 2 holds the command and byte 3
        // the status, 0 meaning success.
        byte[] data = EncryptUtils.Encrypt(bytes, 2, MainApplication.getInstance().getKey());
        // Lock-status updates are handled silently. Every other frame is logged.
        if(data[2] != CommandList.CMD_UPDATE_LOCK_STATUS){
            WeldatorLog.e("receive: "+ StringUtils.byte2HexStr(data));
        }
        switch (data[2]){
            case CommandList.CMD_OPEN_SINGLE_PWD_RSP: {
                if (data[3] == 0){
                    CreateToast(getString(R.string.open_success));
                    // After a successful open, the app ends the connection itself, which is an
                    // active disconnect, so no disconnect toast is shown.
                    mBleService.disConnect(mBleDevice);
                } else {
                    CreateToast(getString(R.string.open_fail));
                }
                break;
            }
            case CommandList.CMD_LIMITED_TIME_PW_RSP: {
                if (data[3] == 0) {
                    CreateToast(getString(R.string.open_success));
                    mBleService.disConnect(mBleDevice);
                } else {
                    CreateToast(getString(R.string.open_fail));
                }
                break;
            }
            case CommandList.CMD_SYNC_TIME_RSP: {
                // A successful sync triggers the second step. mFlag picks the request type, and
                // mTemPassword supplies the code.
                if (data[3] == 0) {

                    if (mFlag == GENERATION_ONE) {
                        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_OPEN_SINGLE_PWD_REQ, mTemPassword, null);
                        WeldatorLog.e("cmd: enter temporary password");
                        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                    } else if (mFlag == GENERATION_TWO) {
                        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_LIMITED_TIME_PW_REQ, mTemPassword, null);
                        WeldatorLog.e("cmd: enter temporary password");
                        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                    }
                } else {
                    CreateToast(getString(R.string.sync_time_fail));
                }
                break;
            }
        }
    }

    private BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onDisconnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Only disconnects the app did not start are reported, and they also block further
            // entering.
            if(!isActiveDisConnected){
                CreateToast(getString(R.string.device_disconnect));
                findViewById(R.id.enter_tem_btn).setEnabled(false);

            }
        }

        @Override
        public void onCharacteristicChanged(byte[] bytes) {
            // Every notification is handled here, even while the screen is paused.
            HandleData(bytes);
        }
    };
}
