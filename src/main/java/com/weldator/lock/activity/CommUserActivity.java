/*
 * Lists the lock's common users over BLE and lets the user add, open or delete them. Once the
 * service bind succeeds, getAllUser clears both lists and sends an encrypted get-user request.
 * Each notification then reaches HandleData through mBleCallback unless the activity is paused.
 * HandleData decrypts the frame, builds user records from one or two packets into commUsers, and
 * refreshes listAdapter, which reads commUsers directly. Adding and deleting send their own
 * commands from dialogs, and a success reply to either triggers a full reload.
 */
package com.weldator.lock.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;

public class CommUserActivity extends BaseActivity {
    /**
     * Set in onPause and cleared in onResume; while true, incoming notifications are dropped
     * instead of parsed.
     */
    private boolean isPause = false;

    private ListView mUserList;
    private listAdapter mAdapter;
    private AlertDialog mEnterDialog;
    /**
     * Backs listAdapter directly. Only complete records are appended here, and it is emptied on
     * every reload.
     */
    private ArrayList<CommUserBean> commUsers = new ArrayList<>();
    // users whose name is still waiting for its second packet
    private ArrayList<CommUserBean> temp = new ArrayList<>();
    private BleDevice mBleDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers mBleCallback under this tag; onDestroy removes it by the same tag before
        // unbinding.
        BindService("CommUserActivity", mBleCallback);
        // The same device is passed on to CommUserSettingActivity, so both screens address one
        // lock.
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
        removeCallback("CommUserActivity");
        unBindService();
    }

    private void initViews() {
        baseSetContentView(R.layout.comm_user_activity);
        setTitleText(R.string.setting);
        getMoreBtn().setVisibility(View.GONE);
        mUserList = findViewById(R.id.comm_user_list);
        mAdapter = new listAdapter();
        mUserList.setAdapter(mAdapter);
        findViewById(R.id.add_user_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUser();
            }
        });
        mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, CommUserSettingActivity.class);
                // Passes the tapped user's id so the settings screen can request that single
                // record.
                intent.putExtra("userID", ((CommUserBean) parent.getAdapter().getItem(position)).getUserId());
                intent.putExtra("device", mBleDevice);
                mContext.startActivity(intent);
            }
        });
        mUserList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the item click listener does not also
                // open the settings screen.
                deleteUser(((CommUserBean) parent.getAdapter().getItem(position)).getUserId());
                return true;
            }
        });
    }

    @Override
    protected void BindServiceSuccess() {
        getAllUser();
    }

    private void getAllUser() {
        // Both lists are cleared first so that a reload after add or remove neither duplicates
        // entries nor completes a stale split name.
        temp.clear();
        commUsers.clear();
        // The request carries 0xff as its argument instead of a single user id. The replies come
        // back as CMD_GET_USER_RSP frames handled in HandleData.
        byte[] b = CommandUtils.getCommand(CommandList.CMD_GET_USER_REQ, 0xff, null);
        WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(b));
        mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(b, 1, MainApplication.getInstance().getKey()));
    }

    private void addUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edittext, null);
        final EditText itemText = view.findViewById(R.id.item_text);
        TextView itemTitle = view.findViewById(R.id.item_title);
        itemText.setHint(R.string.enter_user_name);
        itemText.setInputType(InputType.TYPE_CLASS_TEXT);
        itemTitle.setText(R.string.add_user);
        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = itemText.getText().toString();
                // checkName returns an error text for an invalid name, or null when the name
                // passes. On error the text is shown as a toast and the dialog stays open.
                String result = StringUtils.checkName(mContext, name);
                if (result != null) {
                    CreateToast(result);
                    return;
                }
                byte[] b = CommandUtils.getCommand(CommandList.CMD_ADD_USER_REQ, name, null);
                WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(b));
                mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(b, 1, MainApplication.getInstance().getKey()));
                // The dialog closes as soon as the command is sent; the outcome arrives later as
                // CMD_ADD_USER_RSP in HandleData.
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

    private void deleteUser(final int userID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.delete_tip);
        builder.setMessage(R.string.delete_user_tip);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // userID is final so the listener can capture it; the result comes back as
                // CMD_REMOVE_USER_RSP.
                byte[] b = CommandUtils.getCommand(CommandList.CMD_REMOVE_USER_REQ, userID, null);
                WeldatorLog.e("cmd: " + StringUtils.byte2HexStr(b));
                mBleService.sendMessage(mBleDevice, EncryptUtils.Encrypt(b, 1, MainApplication.getInstance().getKey()));
            }
        });
        builder.show();
    }

    private void HandleData(byte[] data) {
        // mode 2 decrypts the received frame
        byte[] b = EncryptUtils.Encrypt(data, 2, MainApplication.getInstance().getKey());
        // Byte 2 holds the command code. Frames carrying CMD_UPDATE_LOCK_STATUS are not logged and
        // match no case below.
        if (b[2] != CommandList.CMD_UPDATE_LOCK_STATUS) {
            WeldatorLog.e("receive: " + StringUtils.byte2HexStr(b));
        }
        switch (b[2]) {
            case CommandList.CMD_ADD_USER_RSP:
            case CommandList.CMD_REMOVE_USER_RSP:
                // Byte 3 is the status, with 0x00 as success. On success the whole list is fetched
                // again instead of being edited locally.
                if (b[3] == 0x00) {
                    CreateToast(getString(R.string.success));
                    getAllUser();
                } else {
                    CreateToast(getString(R.string.fail));
                }
                break;
            case CommandList.CMD_GET_USER_RSP:
                if (b[3] == 0x00) {
                    // Byte 4 is the packet number and byte 5 the user id; frames with id 0 are
                    // skipped. Byte 6 is a status bitfield and byte 7 the name length.
                    if (b[5] != 0x00) {
                        // names longer than 7 bytes are split over two packets
                        if (b[4] == 0x01) {
                            CommUserBean user = new CommUserBean();
                            user.setUserId(b[5]);
                            user.setUserStatus(StringUtils.getBooleanArray(b[6]));
                            int nameLen = b[7];
                            // b[7] is a signed byte, so lengths of 0x80 and up are negative. Those
                            // frames, and frames too short for the name's first part, are
                            // discarded. For example, nameLen 5 needs at least 13 bytes.
                            if (nameLen < 0 || b.length < 8 + Math.min(nameLen, 7)) {
                                break;
                            }
                            user.setNameLen((byte) nameLen);
                            byte[] nameByte = new byte[nameLen];
                            // Names of up to 7 bytes fit in this packet, so the record is complete
                            // and shown at once.
                            if (nameLen < 8) {
                                for (int i = 0; i < nameLen; i++) {
                                    nameByte[i] = b[i + 8];
                                }
                                user.setNameByte(nameByte);
                                commUsers.add(user);
                                mAdapter.notifyDataSetChanged();
                            } else if (nameLen > 7) {
                                for (int i = 0; i < 7; i++) {
                                    nameByte[i] = b[i + 8];
                                }
                                user.setNameByte(nameByte);
                                temp.add(user);
                            }
                        } else if (b[4] == 0x02) {
                            // A second packet carries the user id in byte 5 and the rest of the
                            // name from byte 6. It is matched against temp by id, and without a
                            // matching first packet it is ignored.
                            int userID = b[5];
                            for (CommUserBean user : temp) {
                                if (user.getUserId() == userID) {
                                    // Continuing the nameLen 10 example, restLen is min(3,
                                    // b.length - 6), so b[6..8] fill nameByte[7..9]. The copy is
                                    // clipped if the frame is shorter.
                                    int restLen = Math.min(user.getNameLen() - 7, b.length - 6);
                                    for (int i = 0; i < restLen; i++) {
                                        user.getNameByte()[i + 7] = b[i + 6];
                                    }
                                    commUsers.add(user);
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    CreateToast(getString(R.string.fail));
                }
                break;
            case CommandList.CMD_SEND_USERS_COMPLETE:
                if (b[3] == 0x00) {
                    // The final frame of a list transfer triggers one more redraw.
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private class listAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return commUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return commUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.comm_user_item, null);
            }
            ((TextView) convertView.findViewById(R.id.item_name)).setText(new String(commUsers.get(position).getNameByte()));
            return convertView;
        }
    }

    private BleCallback mBleCallback = new BleCallback() {
        @Override
        public void onDisconnected(boolean isActive, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Only a disconnect not flagged as active raises the toast.
            if (!isActive) {
                CreateToast(getString(R.string.device_disconnect));
            }
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            if (!isPause) {
                HandleData(data);
            }
        }
    };
}
