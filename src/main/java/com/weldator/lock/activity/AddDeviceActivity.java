/*
 * Lists nearby locks found over Bluetooth LE and returns the one the user taps to the calling
 * activity. onCreate registers mCallBack with the base service under the tag "AddDeviceActivity".
 * Once binding succeeds, a scan filtered to the lock's data service starts. Each found device is
 * appended, mDeviceList is re-sorted by signal strength, and the list and count are refreshed. A
 * tap puts the chosen device in the result and finishes, and onDestroy stops any running scan,
 * removes the callback and unbinds.
 */
package com.weldator.lock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.weldator.lock.WeldatorLock;
import com.weldator.lock.R;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.utils.WeldatorLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddDeviceActivity extends BaseActivity {

    private ListView mDeviceListView;
    private TextView mDeviceNumText;

    private listAdapter mAdapter;
    /**
     * Shared by the scan callback and listAdapter, which reads it by position. It is sorted before
     * each notifyDataSetChanged so that rows and clicks line up.
     */
    private ArrayList<BleDevice> mDeviceList = new ArrayList<>();

    private boolean isScanning = false;

    private boolean isFirst = true;

    /**------------------------ combine with service-------------------------**/
    private BleCallback mCallBack = new BleCallback() {
        @Override
        public void onScanStarted(boolean success) {
            isScanning = true;
        }

        @Override
        public void onDeviceFound(BleDevice bleDevice) {

            // Appended without looking for an earlier entry of the same device, then reordered in
            // place by sort.
            mDeviceList.add(bleDevice);
            sort();

            mAdapter.notifyDataSetChanged();
            // The count is padded with spaces, so three devices show " 3 ".
            mDeviceNumText.setText(" " + mDeviceList.size() + " ");
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            WeldatorLog.e("onScanFinished");
            isScanning = false;
        }
    };

    /*-------------------------------------cyclic---------------------------------*/
    private Handler mHandler = new Handler();

    private Runnable mCyclicScan = new Runnable() {

        @Override
        public void run() {

            scanDevice();

            // Each run scans, then schedules itself again on mHandler after 6000 ms. Once posted,
            // the chain repeats every six seconds until its callbacks are removed from mHandler.
            mHandler.postDelayed(mCyclicScan, 6*1000);
        }
    };

    /*------------------------------life cycle-----------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tag must match the one passed to removeCallback in onDestroy so that the same
        // callback is detached.
        BindService("AddDeviceActivity", mCallBack);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels only when the service reports a scan in progress.
        if (mBleService.getScanState() == BleScanState.STATE_SCANNING) {
            mBleService.cancelScan();
        }

        removeCallback("AddDeviceActivity");

        unBindService();
    }

    /*------------------------------init views----------------------------------*/

    private void initViews() {

        baseSetContentView(R.layout.add_device_activity);

        setTitleText(R.string.add);

        getMoreBtn().setVisibility(View.GONE);

        mDeviceNumText = findViewById(R.id.found_device_num);

        mDeviceListView = findViewById(R.id.device_list);

        mAdapter = new listAdapter();
        mDeviceListView.setAdapter(mAdapter);

        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BleDevice device = (BleDevice) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("device", device);
                // The caller receives the tapped device under the "device" extra together with
                // RESULT_OK.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    protected void BindServiceSuccess() {
        // Scanning waits for this hook because scanDevice calls into mBleService, which binding
        // supplies.
        scanDevice();
    }


    private void scanDevice() {
        UUID[] serviceUuid = new UUID[1];
        // Only devices advertising the lock's data service match, and the scan ends on its own
        // after 20000 ms.
        serviceUuid[0] = UUID.fromString(WeldatorLock.DATA_SERVICE_UUID);
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuid)      // 只扫描指定的服务的设备，可选
                .setScanTimeOut(20000)              // 扫描超时时间，可选
                .build();

        mBleService.scanDevices(scanRuleConfig);
    }

    /**
     * Bubble sort with the strongest signal first. Each pass swaps neighbours whose left RSSI is
     * lower, so the weakest sinks to the end. Example [-70, -50, -60]: pass one gives [-50, -70,
     * -60] then [-50, -60, -70], and pass two makes no swap. Lists of zero or one device return at
     * once.
     */
    private void sort() {
        int length = mDeviceList.size();
        if (length <= 1) {
            return;
        }

        for (int i = 0; i < length - 1; i++) {
            for (int j = 0; j < length - 1 - i; j++) {

                // The strict comparison leaves devices with equal RSSI in their existing order.
                if (mDeviceList.get(j).getRssi() < mDeviceList.get(j+1).getRssi()) {
                    BleDevice temp = mDeviceList.get(j);
                    mDeviceList.set(j, mDeviceList.get(j+1));
                    mDeviceList.set(j+1, temp);
                }
            }
        }
    }


    private class listAdapter extends BaseAdapter {

        @Override public int getCount() {
            return mDeviceList.size();
        }

        @Override public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Reuses a recycled row when one is offered and inflates only new rows.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
            }

            TextView deviceNameText = convertView.findViewById(R.id.device_name);
            TextView deviceMacText = convertView.findViewById(R.id.device_mac_text);
            ImageView signalIcon = convertView.findViewById(R.id.device_signal_icon);
            TextView signalText = convertView.findViewById(R.id.device_signal_text);

            BleDevice bleDevice = mDeviceList.get(position);
            deviceNameText.setText(bleDevice.getName());
            deviceMacText.setText("Mac: " + bleDevice.getMac());
            signalText.setText("  :" + bleDevice.getRssi() + "dbm");

            // Maps RSSI to icons in 10 dBm bands. The range 0 to -50 is icon 5, each 10 dBm lower
            // drops one level, and anything below -90 is icon 0. For example, -65 falls in the -60
            // to -70 band and shows icon_signal_3.
            if (bleDevice.getRssi() <= 0 & bleDevice.getRssi() >= -50) {
                signalIcon.setImageResource(R.mipmap.icon_signal_5);
            }
            else if (bleDevice.getRssi() < -50 & bleDevice.getRssi() >= -60) {
                signalIcon.setImageResource(R.mipmap.icon_signal_4);
            }
            else if (bleDevice.getRssi() < -60 & bleDevice.getRssi() >= -70) {
                signalIcon.setImageResource(R.mipmap.icon_signal_3);
            }
            else if (bleDevice.getRssi() < -70 & bleDevice.getRssi() >= -80) {
                signalIcon.setImageResource(R.mipmap.icon_signal_2);
            }
            else if (bleDevice.getRssi() < -80 & bleDevice.getRssi() >= -90) {
                signalIcon.setImageResource(R.mipmap.icon_signal_1);
            }
            else if (bleDevice.getRssi() < -90) {
                signalIcon.setImageResource(R.mipmap.icon_signal_0);
            }

            return convertView;
        }
    }
}
