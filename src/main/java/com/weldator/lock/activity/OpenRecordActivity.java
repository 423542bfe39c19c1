/*
 * Fetches the lock's unlock records over Bluetooth LE and lists them, sortable by time or by name.
 * Once the service is bound, BindServiceSuccess sends one encrypted records request, and each
 * reply frame is decrypted in HandleData and parsed into an OpenRecordBean. A record whose name
 * fits in the first frame goes straight into openRecords. Longer names wait in tempRecords until
 * the second or third frame completes them. The adapter reads openRecords, so each addition or
 * sort is followed by notifyDataSetChanged.
 */
package com.weldator.lock.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.bean.OpenRecordBean;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.utils.CharacterParser;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.PinyinComparator;
import com.weldator.lock.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class OpenRecordActivity extends BaseActivity {

	/**
	 * Set between onPause and onResume; reply frames that arrive during that time are dropped, not
	 * buffered.
	 */
	private boolean isPause = false;
	private ListView mRecordList;
	private listAdapter mAdapter;
	private ArrayList<OpenRecordBean> openRecords = new ArrayList<OpenRecordBean>();
	/**
	 * Holds records whose name is longer than one byte until a later frame fills in the rest of
	 * their name bytes.
	 */
	private ArrayList<OpenRecordBean> tempRecords = new ArrayList<OpenRecordBean>();
	private BleDevice mBleDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BindService("OpenRecordActivity", mBleCallback);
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
		removeCallback("OpenRecordActivity");
		unBindService();
	}

	private void initViews() {
		baseSetContentView(R.layout.open_record_activity);
		setTitleText(R.string.setting);
		getMoreBtn().setVisibility(View.GONE);

		mRecordList = findViewById(R.id.open_record_list);
		mAdapter = new listAdapter();
		mRecordList.setAdapter(mAdapter);

		((RadioGroup) findViewById(R.id.sort_rg))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (group.getCheckedRadioButtonId()) {

						case R.id.rb_01:
							sort(1);
							break;
						case R.id.rb_02:
							sort(2);
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	protected void BindServiceSuccess() {
		// Both lists are emptied before the request, so each request starts from nothing.
		openRecords.clear();
		tempRecords.clear();
		byte[] cmd = CommandUtils.getCommand(
				CommandList.CMD_GET_RECORDS_REQ, null, null);
		WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(cmd));
		mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(cmd, 1,
				MainApplication.getInstance().getKey()));
	}

	private BleCallback mBleCallback = new BleCallback() {

		@Override
		public void onCharacteristicChanged(byte[] receive) {
			if (!isPause) {
				HandleData(receive);
			}
		}

		@Override
		public void onDisconnected(boolean isActive, BleDevice device,
				BluetoothGatt gatt, int status) {
			if (!isActive) {
				CreateToast(getString(R.string.device_disconnect));
			}
		}
	};

	private void HandleData(byte[] receive) {
		receive = EncryptUtils.Encrypt(receive, 2, MainApplication
				.getInstance().getKey());
		if (receive == null || receive.length < 4) {
			return;
		}
		if (receive[2] != CommandList.CMD_UPDATE_LOCK_STATUS) {
			WeldatorLog.e("receive: " + StringUtils.byte2HexStr(receive));
		}
		switch (receive[2]) {
		case CommandList.CMD_GET_RECORDS_RSP:
			if (receive[3] == 0) {
				// Record frames carry the segment number (1, 2 or 3) in byte 4 and a big-endian
				// record ID in bytes 5-6.
				if (receive.length < 7) {
					break;
				}
				if(receive[4] == 0x01){
					if (receive.length < 15) {
						break;
					}
					OpenRecordBean bean = new OpenRecordBean();
					// Masking with 0xFF stops sign extension. For example, bytes 0x01 and 0xF4
					// give (1<<8)|244 = 500, whereas an unmasked 0xF4 would be -12.
					int id = ((receive[5]&0x000000FF)<<8|
							(receive[6]&0x000000FF));
					bean.setRecordID(id);
					// Bytes 7-10 are a big-endian time in seconds; getView multiplies it by 1000
					// to build a Date.
					int time = (((receive[7]&0x000000FF) << 24)|
							((receive[8]&0x000000FF) << 16)|
							((receive[9]&0x000000FF) << 8)|
							(receive[10]&0x000000FF));
					bean.setTime(time);
					// Bytes 11, 12 and 13 are the user ID, unlock type and name length, and byte
					// 14 is the first name byte.
					bean.setUserID(receive[11]);
					bean.setType(receive[12]);
					bean.setNameLen(receive[13]);
					if (bean.getNameLen() < 0) {
						break;
					}
					byte[] name = new byte[bean.getNameLen()];
					// A one-byte name is complete at once. A zero length adds the record to
					// neither list.
					if(bean.getNameLen() == 1){
						name[0] = receive[14];
						bean.setNameByte(name);
						openRecords.add(bean);
						mAdapter.notifyDataSetChanged();
					}else if(bean.getNameLen() > 1){
						name[0] = receive[14];
						bean.setNameByte(name);
						tempRecords.add(bean);
					}
				}else if(receive[4] == 0x02){
					//第二条数据返回
					int id = ((receive[5]&0x000000FF)<<8|
							(receive[6]&0x000000FF));
					// Segment 2 carries name bytes from offset 7 into positions 1 onward of the
					// record with the matching ID. A name shorter than 10 bytes ends here: a
					// length of 6 fills positions 1-5. Longer names take positions 1-8 and wait
					// for segment 3.
					for(OpenRecordBean data : tempRecords){
						if(data.getRecordID() == id){
							if(data.getNameLen() <10){
								// The length check keeps a short frame from reading past its end;
								// any bytes it lacks stay zero.
								for(int i = 0; i < data.getNameLen()-1 && 7 + i < receive.length; i++){
									data.getNameByte()[i+1] = receive[7+i];
								}
								openRecords.add(data);
								mAdapter.notifyDataSetChanged();
							}else if(data.getNameLen() >=10){
								for(int i = 0; i < 8 && 7 + i < receive.length; i++){
									data.getNameByte()[i+1] = receive[7+i];
								}
							}
							break;
						}
					}
				}else if(receive[4] == 0x03){
					//第三条记录数据返回
					int id = ((receive[5]&0x000000FF)<<8|
							(receive[6]&0x000000FF));
					for(OpenRecordBean data : tempRecords){
						if(data.getRecordID() == id){
							if(data.getNameLen() >=10){
								// For a length of 12, 12-9 = 3 bytes fill positions 9-11, which
								// completes the name.
								for(int i = 0; i < data.getNameLen()-9 && 7 + i < receive.length; i++){
									data.getNameByte()[i+9] = receive[7+i];
								}
								openRecords.add(data);
								mAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			} else {
				CreateToast(getString(R.string.fail));
			}
			break;
		// The completion frame only refreshes the list, since records were already added as they
		// arrived.
		case CommandList.CMD_SEND_RECORDS_COMPLETE:
			if (receive[3] == 0) {
					mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	private class listAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return openRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return openRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.open_record_item, null);
			}
			TextView id, name, type, time;
			id = convertView.findViewById(R.id.item_id);
			name = convertView.findViewById(R.id.item_name);
			type = convertView.findViewById(R.id.item_type);
			time = convertView.findViewById(R.id.item_time);

			OpenRecordBean bean = (OpenRecordBean) getItem(position);
			id.setText(String.valueOf(bean.getRecordID()));
			// Name bytes are decoded with the platform default charset.
			name.setText(new String(bean.getNameByte()));
			int open_type = bean.getType();
			String open_type_str = getString(R.string.unknow);
			// Type codes 0, 1 and 2 map to the fingerprint, password and card strings; any other
			// code shows the unknown string.
			switch (open_type) {
			case 0:
				open_type_str = getString(R.string.unlock_by_fp);
				break;
			case 1:
				open_type_str = getString(R.string.unlock_by_pwd);
				break;
			case 2:
				open_type_str = getString(R.string.unlock_by_card);
				break;			
			}
			type.setText(open_type_str);

			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date(bean.getTime() * 1000L);
			time.setText(sdf.format(date));

			return convertView;
		}

	}

	private void sort(int mode) {
		if (mode == 1) {
			// Sort By Time
			for (int i = 0; i < openRecords.size() - 1; i++) {
				for (int j = openRecords.size() - 1; j > i; j--) {
					if (openRecords.get(j).getTime() > openRecords.get(j - 1)
							.getTime()) {
						OpenRecordBean temp = openRecords.get(j - 1);
						openRecords.set(j - 1, openRecords.get(j));
						openRecords.set(j, temp);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
		if (mode == 2) {
			// Sort By name
			CharacterParser characterParser = CharacterParser.getInstance();
			for (OpenRecordBean bean : openRecords) {
				// 汉字转换成拼音
				String pinyin = characterParser.getSelling(new String(bean
						.getNameByte()));
				WeldatorLog.e("pinyin: " + pinyin);
				// The sort key is the first pinyin letter in upper case. Letters and digits are
				// kept and anything else becomes "#" before PinyinComparator orders the list.
				String sortString = pinyin.substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z0-9]")) {
					bean.setSortLetters(sortString.toUpperCase());
				} else {
					bean.setSortLetters("#");
				}
			}

			// 根据a-z进行排序源数据
			Collections.sort(openRecords, new PinyinComparator());
			mAdapter.notifyDataSetChanged();
		}
	}
}
