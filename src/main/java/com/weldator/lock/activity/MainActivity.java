/*
 * Drives the home screen of a Bluetooth lock app. It lists saved locks from the database, connects
 * to the chosen one over BLE through a bound service, and turns button taps into encrypted lock
 * commands. A connection starts in findLock, and the service callback then enables notifications.
 * The lock answers with its AES key in clear, which handleData stores in the application object
 * before sending encrypted confirm, feature-config and delayed time-sync requests. Later
 * notifications are decrypted with that key, so the unlock and admin checks work only after the
 * key exchange. SharedPreferences hold the last selected lock, the per-lock unlock passwords keyed
 * by MAC, and the privacy-consent flag.
 */
package com.weldator.lock.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.WeldatorLock;
import com.weldator.lock.bean.LockBean;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.database.DatabaseManager;
import com.weldator.lock.ui.HorizontalListView;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity that is also its own click listener for the screen buttons and the EasyPermissions
 * callback target for the location request.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    // request code
    private static final int ADD_DEVICE = 100;
    /**
     * Request codes passed to startActivityForResult or the permission request; onActivityResult
     * acts only on ADD_DEVICE, the others just tag their requests.
     */
    private static final int OPEN_BLUETOOTH = 200;
    private static final int OPEN_GPS = 300;
    private final static int OPEN_LOCATION = 400; // 开启定位权限
    /**
     * Dialog types for showTypePassword; they pick the hint, the title and which check command the
     * OK button sends.
     */
    private static final int TYPE_UNLOCK_PASSWORD = 500;
    private static final int TYPE_ADMIN_PASSWORD = 600;

    /**
     * Set only by a quick double tap on the open button; when true, the key-sync handler follows
     * up with the unlock-password check, so one gesture both connects and opens.
     */
    private boolean isDoubleClickMode = false;
    /**
     * Set in onPause and cleared in onResume; while it is true the BLE callbacks skip notify
     * setup, data handling and the battery display.
     */
    private boolean isPause = false;
    /**
     * Mirrors the last state passed to updateViews; it decides whether the open button unlocks or
     * connects, blocks deleting a connected main lock, and stops the checkbox listener from
     * reconnecting.
     */
    private boolean isConnected = false;
    /**
     * Raised when a scan starts; the add button reads it to cancel the scan before opening the
     * add-device screen.
     */
    private boolean isScanning = false;

    private ImageView mOpenLockBtn;
    private TextView mConnectState;
    private ImageView mBatteryState;
    private LinearLayout mSettingBtn;
    private HorizontalListView mLocksListview;

    /**
     * Saved locks minus the main lock, which loadLock removes so the horizontal list shows only
     * the other locks.
     */
    private ArrayList<LockBean> mLocks;
    private HorizontalListViewAdapter mAdapter;
    /**
     * Private preferences file holding the lastLock MAC, one saved unlock password per lock MAC,
     * and the hasShowPrivacy flag.
     */
    private SharedPreferences mWeldator;
    /**
     * The selected lock shown in the checkbox; the connect, unlock and delete paths all read its
     * MAC.
     */
    private LockBean mMainLockBean;

    private ProgressDialog mWait;   // 等待界面

    private BleDevice mBleDevice;   // 蓝牙设备
    private BluetoothGatt mBleGatt; // 蓝牙gatt
    private CheckBox mMainLock;

    /**
     * MAC of the lock last passed to findLock; scanLock uses it as its scan filter, so it stays
     * null until a connect has been tried.
     */
    private String mDeviceMac;
    /**
     * Password currently being checked, kept so the success reply can store it under the lock's
     * MAC.
     */
    private String mUnlockPassword;

    private AlertDialog mPasswordDialog;
    private AlertDialog mLowBatteryDialog;
    private AlertDialog mPrivacyDialog;

    /**
     * Tap counter and timestamps that tell a single tap from a double tap on the open button while
     * disconnected.
     */
    private int mCount = 0;
    private long mStartTime, mEndTime;
    private Handler mHandler = new Handler();
    /**
     * Posted 510 ms after a first tap. If no second tap cancels it, it resets the counter and
     * connects without double-click mode, so the lock connects but does not open.
     */
    private Runnable singleClick = new Runnable() {
        @Override
        public void run() {
            if (mMainLockBean != null) {
                mCount = 0;
                isDoubleClickMode = false;
                findLock(mMainLockBean.getMac());
            }
        }
    };


    /**
     * 蓝牙状态改变广播
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the adapter turning on matters here: the scan restarts, which covers the user
            // enabling Bluetooth after the enable request.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                WeldatorLog.e("blueState: " + blueState);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        scanLock();
                        break;
                }
            }
        }
    };

    /**
     * Callbacks from the bound BLE service; they route connection state into the UI and
     * notification bytes into handleData.
     */
    private BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onConnected(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // 正常连接，设置Notify
            if (!isPause) {
                // handleData is reached only through characteristic changes, so the key sync
                // depends on this notify subscription.
                mBleService.setNotify(mBleDevice);
            }
        }

        @Override
        public void onConnectionError(BleDevice bleDevice, BleException exception) {
            CreateToast(getString(R.string.connect_fail));
            WeldatorLog.e("onConnectionError: " + exception.getDescription());
            // Resets the UI to disconnected, which also closes the progress dialog, and starts a
            // fresh scan filtered by the last MAC.
            refreshUI(false);
            scanLock();
        }

        @Override
        public void onDisconnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            WeldatorLog.e("onDisconnected: " + bleDevice.getName());
            // Closes this link's GATT handle, then resets the UI and clears the cached feature
            // bits so the admin dialog does not act on this lock's configuration.
            gatt.close();
            refreshUI(false);
            // 还原配置
            MainApplication
                    .getInstance()
                    .setConfigBit(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        }

        @Override
        public void onCharacteristicChanged(byte[] characteristic) {
            if (!isPause) {
                handleData(characteristic);
            }
        }

        @Override
        public void onReadSuccess(byte[] value) {
            // Only the first byte is used, as the battery level for showBattery; empty reads are
            // dropped.
            if (value == null || value.length < 1) return;
            if (!isPause) {
                showBattery(value[0]);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 绑定服务
        BindService("MainActivity", mBleCallback);

        // Must pair with the unregister in onDestroy; the subscriber method is onEvent.
        EventBus.getDefault().register(this);

        // All preference keys used by this screen live in this private file.
        mWeldator = getSharedPreferences("weldator", Context.MODE_PRIVATE);
        initViews();

        // 检测隐私协议
        checkPrivacyAgreement();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        // Reloading here picks up locks added or deleted on other screens and the current lastLock
        // choice.
        loadLock();
    }

    @Override
    protected void onPause() {
        WeldatorLog.e("onPause");
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消服务绑定
        removeCallback("MainActivity");
        // 断开连接
        if (mBleService != null) {
            // Drops the link when the screen is destroyed so the lock is not left connected.
            if (mBleDevice != null) mBleService.disConnect(mBleDevice);
        }
        // 取消广播监听
        try {
            // unregisterReceiver throws if the receiver was never registered, which happens when
            // BindServiceSuccess returned early on a phone without BLE; the catch only logs it.
            unregisterReceiver(stateChangeReceiver);
        } catch (Exception e) {
            WeldatorLog.e(e.toString());
        }
        // 取消EventBus
        EventBus.getDefault().unregister(this);
        // 还原配置
        MainApplication
                .getInstance()
                .setConfigBit(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
    }

    @Subscribe(threadMode = ThreadMode.MAIN) // EventBus
    public void onEvent(String message) {
        // Other screens post the DISCONNECT_DEVICE string through EventBus, and delivery is on the
        // main thread; any other string is ignored.
        switch (message) {
            case "DISCONNECT_DEVICE": // 断开连接
                if (mBleService != null) {
                    if (mBleDevice != null) {
                        mBleService.disConnect(mBleDevice);
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 添加设备
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADD_DEVICE:
                    // The add screen returns the picked BleDevice; deleting by MAC before
                    // inserting keeps a single row per MAC when the lock was already saved.
                    BleDevice device = data.getParcelableExtra("device");
                    DatabaseManager
                            .getInstance(mContext)
                            .deleteLock(device.getMac());
                    // 添加到数据库
                    DatabaseManager
                            .getInstance(mContext)
                            .insertLock(device.getMac(), device.getName());
                    loadLock();
                    break;
            }
        }
    }

    /**
     * Builds the screen and wires the listeners. The main lock is a checkbox whose checked state
     * mirrors the connection, and the other saved locks sit in a horizontal list.
     */
    private void initViews() {
        baseSetContentView(R.layout.main_activity);
        setTitleText(R.string.title_text);
        showBack(false);

        mMainLock = findViewById(R.id.home_gate_lock);
        mLocksListview = findViewById(R.id.locks_list);
        mBatteryState = findViewById(R.id.battery_state);
        mConnectState = findViewById(R.id.connect_state);
        mOpenLockBtn = findViewById(R.id.open_btn);
        mSettingBtn = findViewById(R.id.setting_btn);

        mAdapter = new HorizontalListViewAdapter();
        mLocksListview.setAdapter(mAdapter);
        // Settings stay disabled until updateViews reports a connection, since the admin check is
        // sent over the encrypted link.
        mSettingBtn.setEnabled(false);

        findViewById(R.id.remote_btn).setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);
        findViewById(R.id.add_btn).setOnClickListener(this);
        mOpenLockBtn.setOnClickListener(this);
        getMoreBtn().setOnClickListener(this);
        mMainLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the box connects to the main lock and remembers it as lastLock. When
                // updateViews checks the box after a connection, isConnected is already true, so
                // this does not reconnect. Unchecking does nothing here.
                if (isChecked) {
                    if (!isConnected) { // 避免重复连接
                        isDoubleClickMode = false;
                        findLock(mMainLockBean.getMac());
                        mWeldator.edit().putString("lastLock", mMainLockBean.getMac()).commit();
                        return;
                    }
                }
            }
        });
        mMainLock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A connected lock cannot be deleted; the user has to disconnect first.
                if (isConnected) {
                    CreateToast(getString(R.string.device_connected));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(getString(R.string.delete_device));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DatabaseManager
                                    .getInstance(mContext)
                                    .deleteLock(mMainLockBean);
                            // Removes the lock's saved unlock password and clears mMainLockBean so
                            // loadLock picks afresh. Nulling lastLock makes loadLock fall back to
                            // the first remaining lock.
                            mWeldator.edit().remove(mMainLockBean.getMac()).commit();
                            mMainLockBean = null;
                            mWeldator.edit().putString("lastLock", null).commit();
                            loadLock();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                return true;
            }
        });
        mLocksListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                isDoubleClickMode = false;
                // Making the tapped lock lastLock and reloading swaps it into the main slot, so
                // mMainLockBean below is the tapped lock. Any live link is dropped before
                // connecting to it.
                mWeldator.edit().putString("lastLock", ((LockBean) adapterView.getAdapter().getItem(position)).getMac()).commit();
                loadLock();
                if (isConnected) mBleService.disConnect(mBleDevice);
                findLock(mMainLockBean.getMac());
            }
        });
        mLocksListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                final LockBean lock = (LockBean) adapterView.getAdapter().getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getString(R.string.delete_device));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DatabaseManager
                                .getInstance(mContext)
                                .deleteLock(lock);
                        // Deleting from the list also drops that lock's saved unlock password; the
                        // main lock is left as it is.
                        mWeldator.edit().remove(lock.getMac()).commit();
                        loadLock();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return false;
            }
        });
    }

    /**
     * Rebuilds mLocks from the database and picks the main lock: the row whose MAC equals
     * lastLock, or the first row when lastLock is unset. Example: with rows A, B, C and lastLock
     * B, the main lock is B and the list shows A and C.
     */
    private void loadLock() {
        mLocks = DatabaseManager.getInstance(mContext).queryLock();

        String last = mWeldator.getString("lastLock", null);
        if (last != null) {
            for (int i = 0; i < mLocks.size(); i++) {
                if (last.equals(mLocks.get(i).getMac())) {
                    mMainLockBean = mLocks.get(i);
                }
            }
        } else {
            if (mLocks.size() >= 1)
                mMainLockBean = mLocks.get(0);
        }

        if (mMainLockBean != null) {
            // Removing the main lock from mLocks keeps it out of the horizontal list.
            mLocks.remove(mMainLockBean);
            mMainLock.setVisibility(View.VISIBLE);
            mMainLock.setText(mMainLockBean.getName());
        } else {
            mMainLock.setVisibility(View.INVISIBLE);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.remote_btn:
                intent = new Intent(mContext, RemoteChooseActivity.class);
                // The remote screen receives the current device and whether it is connected.
                intent.putExtra("device", mBleDevice);
                intent.putExtra("connect", isConnected);
                mContext.startActivity(intent);
                break;
            case R.id.setting_btn:
                // 获取管理员密码
                showTypePassword(TYPE_ADMIN_PASSWORD);
                break;
            case R.id.add_btn:
                // 停止扫描
                if (isScanning) mBleService.cancelScan();
                // 添加设备
                intent = new Intent(mContext, AddDeviceActivity.class);
                startActivityForResult(intent, ADD_DEVICE);
                break;
            case R.id.more_btn:
                intent = new Intent(mContext, AboutActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.open_btn:
                // When connected, a tap starts the unlock sequence. Otherwise taps are counted to
                // tell a single tap (connect only) from a double tap (connect, then unlock).
                if (isConnected) {
                    checkUnlockPwd();
                } else {
                    // 添加双击事件
                    mCount++;
                    if (mCount == 1) {
                        mStartTime = System.currentTimeMillis();
                        mHandler.postDelayed(singleClick, 510);// 延迟510ms执行第一次点击事件
                    }
                    if (mCount == 2) {
                        mEndTime = System.currentTimeMillis();  // 获取第二次点击的时间
                    }

                    // Example: taps at 0 ms and 300 ms give mCount 2 with a 300 ms gap, so the
                    // pending singleClick is removed and the lock connects in double-click mode.
                    // With no second tap, singleClick fires at 510 ms instead.
                    if (mCount >= 2) {
                        // 两次点击之间的时间差，快速滑动设备卡顿可能会造成点击多次
                        // 防止快速滑动，第2次点击不是在第1次点击的500ms内，重新设置开始时间
                        if ((mEndTime - mStartTime) < 500) {
                            mHandler.removeCallbacks(singleClick); // 移除第一次点击事件
                            if (mMainLockBean != null) {
                                isDoubleClickMode = true;
                                findLock(mMainLockBean.getMac());
                            }
                        }
                        mCount = 0;
                    }

                    // A tap more than 500 ms after the stored start resets the counter and
                    // restarts the timing window from now.
                    if (System.currentTimeMillis() - mStartTime > 500) {
                        mCount = 0;
                        mStartTime = System.currentTimeMillis();
                    }
                }
                break;
        }
    }

    @Override
    protected void BindServiceSuccess() {
        super.BindServiceSuccess();

        // Without BLE support the method returns before registering the state receiver or
        // scanning.
        if (!mBleService.isSupportBle()) { // 手机不支持，退出界面
            CreateToast(getString(R.string.not_support));
            return;
        } else if (!mBleService.checkBle()) {
            // 没开启蓝牙，开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on; the receiver registered below restarts the scan
            // once the adapter reports STATE_ON.
            startActivityForResult(enableBtIntent, OPEN_BLUETOOTH);
        }
        // 注册广播
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateChangeReceiver, filter);
        scanLock();
    }

    /**
     * 判断并连接
     */
    private void findLock(String mac) {
        // Connects straight to the given MAC through the adapter's remote device, not a scan
        // result; the BleDevice carries zero RSSI and no scan record. Nothing happens until the
        // service is bound.
        if (mac == null) return;
        if (mBleService != null) {
            mDeviceMac = mac;
            // The progress dialog stays up until refreshUI runs on key sync, connection error or
            // disconnect.
            mWait = showProgress(getString(R.string.connect_device));
            BluetoothAdapter mBluetoothAdapter = mBleService.getBluetoothAdapter();
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceMac);
            mBleDevice = new BleDevice(device, 0, null, 0);
            connectDevice();
        }
    }

    /**
     * 扫描锁，默认5秒超时
     */
    private void scanLock() {
        // Filters by mDeviceMac, which is null before any connect attempt, with a 5000 ms timeout.
        BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                .setDeviceMac(mDeviceMac)
                .setScanTimeOut(5000)
                .build();
        if (mBleService != null) {
            isScanning = true;
            mBleService.scanDevices(config);
        }
    }

    /**
     * 连接设备
     */
    private void connectDevice() {
        if (mBleService != null && mBleDevice != null) {
            // The returned GATT is kept in mBleGatt; later traffic goes through the service using
            // mBleDevice.
            mBleGatt = mBleService.connectDevice(mBleDevice);
        }
    }

    /**
     * Two kinds of notification arrive here. The key-sync packet comes in clear and is recognised
     * by its command byte at index 2 and a length over 16. All other packets are encrypted
     * replies, decrypted with the stored key and then dispatched on their own byte 2, with byte 3
     * as the status and 0x00 meaning success.
     */
    private void handleData(byte[] value) {
        if (value == null || value.length < 3) return;
        if (value[2] == CommandList.CMD_AES_KEY_SYNC && value.length > 16) { // 获取密钥 (in clear, longer than the 16-byte encrypted replies)
            WeldatorLog.e("AES Key received");
            byte[] keys = new byte[16];
            // The key's offset depends on the first byte: 0x15 places it at index 4 and 0x14 at
            // index 3. Each branch returns if the packet is too short to hold 16 key bytes.
            if (value[0] == 0x15) {
                if (value.length < 4 + 16) return;
                System.arraycopy(value, 4, keys, 0, 16);
            } else if (value[0] == 0x14) {
                if (value.length < 3 + 16) return;
                System.arraycopy(value, 3, keys, 0, 16);
            }
            // Storing the key in the application object gives every later Encrypt call, here and
            // on other screens, the same key.
            MainApplication.getInstance().setKey(keys);

            byte[] cmd = CommandUtils.getCommand(CommandList.CMD_AES_KEY_SYNC_CONFIRM, null, null);
            WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
            // Each outgoing command goes through Encrypt with mode 1; the incoming replies below
            // use mode 2.
            mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, keys));

            // 获取开关锁方式配置
            byte[] config = CommandUtils.getCommand(CommandList.CMD_GET_FEATURE_CONFIG_REQ, null, null);
            WeldatorLog.e("config: " + StringUtils.byte2HexStr(config));
            // Requests the feature bits; the admin dialog later reads them to decide between a
            // fingerprint check and a password check.
            mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(config, 1, MainApplication.getInstance().getKey()));

            // 同步时间
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sends the phone's current time as whole seconds since the epoch,
                    // milliseconds divided by 1000. It goes out two seconds after the key sync,
                    // after the other requests.
                    byte[] cmd = CommandUtils.getCommand(CommandList.CMD_SYNC_TIME_REQ, String.valueOf(new Date().getTime() / 1000), null);
                    WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
                    mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                }
            }, 2000);
            // A double tap started this connection, so the unlock check follows 200 ms later
            // without another tap.
            if (isDoubleClickMode) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkUnlockPwd();
                    }
                }, 200);
            }

            // Key sync is what marks the lock connected: the progress dialog closes, the views
            // switch state and the battery is read.
            refreshUI(true);
        } else { // 正常解析返回
            // Decrypts with the key from the last sync; replies shorter than four bytes lack a
            // status byte and are dropped.
            byte[] result = EncryptUtils.Encrypt(value, 2, MainApplication.getInstance().getKey());
            if (result == null || result.length < 4) return;
            // Lock-status updates are left out of the log.
            if (result[2] != CommandList.CMD_UPDATE_LOCK_STATUS)
                WeldatorLog.e("receive: " + StringUtils.byte2HexStr(result));

            switch (result[2]) {
                // Reply to the fingerprint admin check sent when the admin dialog opened; it
                // closes that dialog and opens settings on status 0x00.
                case CommandList.CMD_ADMIN_CHECK_RSP: // 管理员指纹验证
                    if (mPasswordDialog != null) mPasswordDialog.dismiss();
                    if (result[3] == 0x00) {
                        Intent intent = new Intent(mContext, SettingActivity.class);
                        intent.putExtra("device", mBleDevice);
                        mContext.startActivity(intent);
                    } else {
                        CreateToast(getString(R.string.check_failed));
                    }
                    break;
                case CommandList.CMD_PWD_CHECK_RSP: // 开门密码
                    if (result[3] == 0x00) { // success
                        // Only a password the lock accepted is stored, under the lock's MAC, so
                        // later taps skip the dialog.
                        mWeldator.edit().putString(mMainLockBean.getMac(), mUnlockPassword).commit();
                        openLock();
                    } else { // failed
                        CreateToast(getString(R.string.wrong_pwd));
                        // A rejected password brings the prompt back.
                        showTypePassword(TYPE_UNLOCK_PASSWORD);
                    }
                    break;
                case CommandList.CMD_ADM_PWD_CHECK_RSP: // 管理密码
                    if (result[3] == 0x00) {
                        Intent intent = new Intent(mContext, SettingActivity.class);
                        intent.putExtra("device", mBleDevice);
                        mContext.startActivity(intent);
                    } else
                        CreateToast(getString(R.string.wrong_admin_pwd));
                    break;
                case CommandList.CMD_SYNC_TIME_RSP: // 同步时间
                    if (result[3] != 0x00)
                        CreateToast(getString(R.string.sync_time_fail));
                    break;
                case CommandList.CMD_OPEN_RSP: // 单次开锁
                    if (result[3] == 0x00) { // success
                        CreateToast(getString(R.string.open_success));
                        // After a successful open the link is dropped; onDisconnected then resets
                        // the UI and the cached feature bits.
                        isDoubleClickMode = false;
                        // 开锁成功，耗电应该主动断开
                        mBleService.disConnect(mBleDevice);
                    } else
                        CreateToast(getString(R.string.wrong_pwd));
                    break;
                case CommandList.CMD_GET_FEATURE_CONFIG_RSP: // 获取开关锁配置信息
                    if (result[3] == 0x00) {
                        // Byte 4 carries the feature flags. getBooleanArray splits it into one
                        // byte per bit, which are logged and cached in the application object,
                        // where the admin dialog reads index 5.
                        if (result.length < 5) break;
                        byte configByte = result[4];
                        byte[] configs = StringUtils.getBooleanArray(configByte);
                        StringBuilder config = new StringBuilder();
                        for (byte b : configs) {
                            config.append(b);
                            config.append(" ");
                        }
                        WeldatorLog.e("config: " + config.toString());

                        // 把配置保存，避免重复获取
                        MainApplication.getInstance().setConfigBit(configs);
                    } else
                        CreateToast(getString(R.string.request_failed));
                    break;
            }
        }
    }

    /**
     * 验证开门密码
     */
    private void checkUnlockPwd() {
        // Looks up the unlock password by the main lock's MAC. With none saved the user is asked;
        // otherwise the saved one is sent, and the reply flows through handleData's password
        // branch.
        mUnlockPassword = mWeldator.getString(mMainLockBean.getMac(), null);
        if (mUnlockPassword == null) {
            showTypePassword(TYPE_UNLOCK_PASSWORD);
        } else {
            byte[] cmd = CommandUtils.getCommand(CommandList.CMD_PWD_CHECK_REQ, mUnlockPassword, null);
            mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
        }
    }

    /**
     * 显示验证密码
     */
    private void showTypePassword(final int type) {
        // One dialog serves both checks, and type picks the hint, the title and the request sent
        // on OK. Each call replaces mPasswordDialog, which the OK and return buttons and the
        // fingerprint reply dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.password_dialog_edittext, null);
        final TextView title = view.findViewById(R.id.item_title);
        final EditText text = view.findViewById(R.id.item_text);
        CheckBox showText = view.findViewById(R.id.item_checkbox);

        // Toggles between plain and masked text and moves the cursor to the end, because changing
        // the transformation resets the selection.
        showText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    text.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    text.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                text.setSelection(text.getText().length());
            }
        });

        if (type == TYPE_UNLOCK_PASSWORD) {
            text.setHint(R.string.enter_unlock_password_hint);
            title.setText(R.string.enter_unlock_password);
        } else if (type == TYPE_ADMIN_PASSWORD) {
            text.setHint(R.string.enter_admin_password_hint);
            title.setText(R.string.enter_admin_password);
            // 配置开启指纹时改为验证管理员指纹
            if (MainApplication.getInstance().getConfigBit() != null) {
                if (MainApplication.getInstance().getConfigBit()[5] == 1) {
                    title.setText(getString(R.string.enter_fp));
                    byte[] cmd = CommandUtils.getCommand(CommandList.CMD_ADMIN_CHECK_REQ, null, null);
                    WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
                    mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                }
            }
        }

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pwd = text.getText().toString();
                // checkPassword returns an error message or null; on an error the dialog stays
                // open.
                String error = StringUtils.checkPassword(mContext, pwd);
                if (error != null) {
                    CreateToast(error);
                } else {
                    if (type == TYPE_UNLOCK_PASSWORD) { // 校验开门密码
                        // Kept so the success reply can save it under the lock's MAC.
                        mUnlockPassword = pwd;
                        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_PWD_CHECK_REQ, mUnlockPassword, null);
                        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                    } else if (type == TYPE_ADMIN_PASSWORD) { // 校验管理员密码
                        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_ADMIN_PWD_CHECK_REQ, pwd, null);
                        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
                    }
                    mPasswordDialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPasswordDialog.dismiss();
            }
        });

        builder.setView(view);
        mPasswordDialog = builder.create();
        mPasswordDialog.show();
    }

    /**
     * 更新UI
     *
     * @param isConnected 是否连接
     */
    private void refreshUI(boolean isConnected) {
        // Closes the connect progress dialog, if it is still showing, before updating the views.
        if (mWait != null && mWait.isShowing()) mWait.dismiss();
        updateViews(isConnected);
    }


    /**
     * 更新Views
     *
     * @param isConnect 是否连接
     */
    private void updateViews(boolean isConnect) {
        // isConnected is set before setChecked(true), so the checkbox listener sees a connection
        // and does not start another connect. Disabling the box afterwards stops the user from
        // unchecking it.
        if (isConnect) {
            isConnected = true;
            mConnectState.setText(R.string.state_connected);
            mConnectState.setTextColor(0xFF03E5FF);
            mOpenLockBtn.setImageResource(R.mipmap.icon_open_lock_normal);
            // The battery level arrives later through onReadSuccess, which shows the icon again.
            getBattery();
            mSettingBtn.setEnabled(true);
            mMainLock.setChecked(true);
            mMainLock.setEnabled(false);
        } else {
            isConnected = false;
            mConnectState.setText(R.string.state_disconnected);
            mConnectState.setTextColor(0xFF8C8C8C);
            mOpenLockBtn.setImageResource(R.mipmap.icon_open_lock_unable);
            mBatteryState.setVisibility(View.INVISIBLE);
            mSettingBtn.setEnabled(false);
            mMainLock.setChecked(false);
            mMainLock.setEnabled(true);
        }
    }

    /**
     * 获取电量
     */
    private void getBattery() {
        // Reads the battery characteristic; the value comes back asynchronously through
        // onReadSuccess.
        mBleService.readMessage(mBleDevice, WeldatorLock.BATTERY_SERVICE_UUID,
                WeldatorLock.GET_BATTERY_UUID);
    }

    /**
     * 展示电量
     */
    private void showBattery(int quantity) {
        mBatteryState.setVisibility(View.VISIBLE);
        // Example: 40 selects the 60 icon with no warning, while 20 selects the 30 icon and also
        // opens the low-battery dialog, as does 0.
        if (quantity == 0) {
            mBatteryState.setImageResource(R.mipmap.icon_battery_0);
        } else if (quantity > 0 && quantity <= 25) {
            mBatteryState.setImageResource(R.mipmap.icon_battery_30);
        } else if (quantity > 25 && quantity <= 50) {
            mBatteryState.setImageResource(R.mipmap.icon_battery_60);
        } else if (quantity > 50) {
            mBatteryState.setImageResource(R.mipmap.icon_battery_90);
        }

        if (quantity <= 25) {
            showLowBattery();
        }
    }

    /**
     * 低电量提示
     */
    private void showLowBattery() {
        // Reuses the version dialog layout for the warning; each low reading builds a new dialog
        // and stores it in mLowBatteryDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.version_dialog, null);
        TextView title = view.findViewById(R.id.item_title);
        TextView value = view.findViewById(R.id.item_value);
        title.setText(R.string.warning);
        value.setText(R.string.low_battery);
        view.findViewById(R.id.return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLowBatteryDialog.dismiss();
            }
        });

        builder.setView(view);
        mLowBatteryDialog = builder.create();
        mLowBatteryDialog.show();
    }

    /**
     * 单次开锁
     */
    private void openLock() {
        // Sent only after the lock accepted the unlock password; the reply is handled as
        // CMD_OPEN_RSP.
        byte[] cmd = CommandUtils.getCommand(CommandList.CMD_OPEN_REQ, null, null);
        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1, MainApplication.getInstance().getKey()));
    }

    // ListView Adapter
    private class HorizontalListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Backed by mLocks, which loadLock reassigns before notifyDataSetChanged; positions
            // refer to the list after the main lock has been removed.
            return mLocks.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused and only their name text is reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.lock_item, null);
            }
            TextView name = convertView.findViewById(R.id.item_name);
            name.setText(mLocks.get(position).getName());
            return convertView;
        }
    }


    // region 权限检查

    /**
     * 检查权限
     */
    private void checkPermission() {
        // Requests both location permissions when either is missing. The GPS check runs right away
        // without waiting for the answer, and the result callbacks below take no action.
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms))
            EasyPermissions.requestPermissions(this, getString(R.string.need_per), OPEN_LOCATION, perms);
        checkGPS();
    }

    /**
     * 检查GPS
     */
    private void checkGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Only when both the GPS and network providers are off does the dialog offer the location
        // settings screen.
        if (!isGPS && !isNetwork) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.need_per));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(gpsOptionsIntent, OPEN_GPS);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    // endregion

    // region 隐私协议

    /**
     * 检查隐私协议
     */
    private void checkPrivacyAgreement() {
        // The first launch, or any launch after a refusal, shows the consent dialog; once it is
        // accepted, later launches go straight to the permission check.
        if (!mWeldator.getBoolean("hasShowPrivacy", false)) {
            WeldatorLog.i("Has not show privacy");
            showPrivacyDialog();
        } else {
            checkPermission();
        }
    }

    /**
     * 显示隐私协议
     */
    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.privacy_dialog, null);

        view.findViewById(R.id.privacy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PrivacyAgreementActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.refuse_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrivacyDialog.dismiss();
                // Refusing keeps the flag false and ends the process, so consent is asked for
                // again on the next launch.
                mWeldator.edit().putBoolean("hasShowPrivacy", false).commit();
                System.exit(0);
            }
        });
        view.findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrivacyDialog.dismiss();
                mWeldator.edit().putBoolean("hasShowPrivacy", true).commit();
                // 请求权限
                checkPermission();
            }
        });
        builder.setView(view);
        mPrivacyDialog = builder.create();
        // Back presses and outside taps cannot dismiss the dialog, so the user must accept or
        // refuse.
        mPrivacyDialog.setCanceledOnTouchOutside(false);
        mPrivacyDialog.setCancelable(false);
        mPrivacyDialog.show();
    }

    // endregion

    // region 权限接口

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    // endregion
}
