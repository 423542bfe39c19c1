/*
 * Lets the user change one of three lock passwords over Bluetooth LE: the admin password, the
 * unlock password, or a common user's password. The "flag" intent extra picks the mode, which sets
 * the title, the old-password field's hint or visibility, the checks run and the command sent.
 * modifyPassword validates the fields, builds the command, encrypts it with the application key
 * and sends it through the bound service. The lock's reply comes back through mBleCallback and is
 * decrypted in HandleData; on success the screen returns RESULT_OK and closes.
 */
package com.weldator.lock.activity;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.weldator.lock.MainApplication;
import com.weldator.lock.R;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.utils.CommandList;
import com.weldator.lock.utils.CommandUtils;
import com.weldator.lock.utils.EncryptUtils;
import com.weldator.lock.utils.WeldatorLog;
import com.weldator.lock.utils.StringUtils;

public class ModifyPasswordActivity extends BaseActivity {

	private EditText mOldPasswordText;
	private EditText mNewPasswordText;
	private EditText mNewPasswordAgain;
	private CheckBox mSeePassword;
	private int mFlag;
	private BleDevice mBleDevice;
	/**
	 * Only read from the intent in common-user mode, where it takes the place of the old password
	 * in the command.
	 */
	private int mUserID;
	private RelativeLayout mOldPasswordArea;

	public static final int MODIFY_ADMIN_PASSWORD = 1;
	public static final int MODIFY_UNLOCK_PASSWORD = 2;
	public static final int MODIFY_COMMUSER_PASSWORD = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a "flag" extra the screen falls back to changing the admin password.
		mFlag = getIntent().getIntExtra("flag", MODIFY_ADMIN_PASSWORD);
		mBleDevice = getIntent().getParcelableExtra("device");
		if (mFlag == MODIFY_COMMUSER_PASSWORD) {
			mUserID = getIntent().getIntExtra("userID", 0);
		}
		BindService("ModifyPasswordActivity", mBleCallback);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same tag as the BindService call in onCreate, so the callback registered there
		// is the one removed before the service is unbound.
		removeCallback("ModifyPasswordActivity");
		unBindService();
	}

	private void initViews() {
		baseSetContentView(R.layout.modify_password_activity);
		getMoreBtn().setVisibility(View.GONE);
		mOldPasswordArea = findViewById(R.id.old_password_area);
		mSeePassword = findViewById(R.id.item_checkbox);
		mOldPasswordText = findViewById(R.id.old_password_text);
		mNewPasswordText = findViewById(R.id.new_password_text);
		mNewPasswordAgain = findViewById(R.id.new_password_again);

		if (mFlag == MODIFY_ADMIN_PASSWORD) {
			setTitleText(R.string.modify_admin_pwd);
			mOldPasswordText.setHint(getString(R.string.enter_old_pwd_hint));
		} else if (mFlag == MODIFY_UNLOCK_PASSWORD) {
			setTitleText(R.string.modify_unlock_pwd);
			// In this mode the first field is hinted as the admin password, and its text is sent
			// as the first argument of the set-password command.
			mOldPasswordText
					.setHint(getString(R.string.enter_admin_password_hint));
		} else if (mFlag == MODIFY_COMMUSER_PASSWORD) {
			setTitleText(R.string.modify_unlock_pwd);
			// A common user's password is set without an old one, so the field is hidden and its
			// text is never validated or sent.
			mOldPasswordArea.setVisibility(View.GONE);
		}

		findViewById(R.id.ensure_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						modifyPassword();
					}
				});

		mSeePassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mOldPasswordText
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							mNewPasswordText
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							mNewPasswordAgain
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							mOldPasswordText
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							mNewPasswordText
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							mNewPasswordAgain
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
						// Puts each field's cursor back at the end of its text after the display
						// change.
						mOldPasswordText.setSelection(mOldPasswordText
								.getText().length());
						mNewPasswordText.setSelection(mNewPasswordText
								.getText().length());
						mNewPasswordAgain.setSelection(mNewPasswordAgain
								.getText().length());
					}
				});

	}

	private void modifyPassword() {
		String oldPassword = mOldPasswordText.getText().toString();
		String newPassword = mNewPasswordText.getText().toString();
		String password2 = mNewPasswordAgain.getText().toString();

		// The old password only goes through the format check in the two modes where it is sent.
		if (mFlag == MODIFY_ADMIN_PASSWORD || mFlag == MODIFY_UNLOCK_PASSWORD) {
			String checkOld = StringUtils.checkPassword(mContext, oldPassword);
			if (checkOld != null) {
				CreateToast(checkOld);
				return;
			}
		}

		String checkNew = StringUtils.checkPassword(mContext, newPassword);
		if (checkNew != null) {
			CreateToast(checkNew);
			return;
		}
		
		// The new unlock password must differ from what was typed in the first field; admin mode
		// allows reusing it.
		if (mFlag == MODIFY_UNLOCK_PASSWORD) {
			if (newPassword.equals(oldPassword)) {
				CreateToast(getString(R.string.unloc_password_tip));
				return;
			}
		}

		//不能以0开头
		if( newPassword.substring(0, 1).equals("0")){
			CreateToast(getString(R.string.can_not_be_0));
			return;
		}

		// Confirmation must match exactly. It is checked last, so a format error in the new
		// password is reported first.
		if (!password2.equals(newPassword)) {
			CreateToast(getString(R.string.two_new_pwd_dif));
			return;
		}

		// Each mode builds its own request, then the same Encrypt call with mode 1 and the
		// application key wraps it before sending; replies are unwrapped with mode 2 in
		// HandleData.
		byte[] cmd;
		if (mFlag == MODIFY_ADMIN_PASSWORD) {
			cmd = CommandUtils.getCommand(CommandList.CMD_SET_ADMIN_PWD_REQ,
					oldPassword, newPassword);
			WeldatorLog.e("cmd: set admin password");
			mBleService.sendMessage(mBleDevice,
					EncryptUtils.Encrypt(cmd, 1, MainApplication
							.getInstance().getKey()));

		} else if (mFlag == MODIFY_UNLOCK_PASSWORD) {
			cmd = CommandUtils.getCommand(CommandList.CMD_SET_PASSWORD_REQ,
					oldPassword, newPassword);
			WeldatorLog.e("cmd: set unlock password");
			mBleService.sendMessage(mBleDevice,
					EncryptUtils.Encrypt(cmd, 1, MainApplication
							.getInstance().getKey()));
		} else if (mFlag == MODIFY_COMMUSER_PASSWORD) {
			cmd = CommandUtils.getCommand(
					CommandList.CMD_USER_SET_PASSWORD_REQ, mUserID,
					newPassword);
			WeldatorLog.e("cmd: set user password");
			mBleService.sendMessage(mBleDevice,
					EncryptUtils.Encrypt(cmd, 1, MainApplication
							.getInstance().getKey()));
		}
	}

	private BleCallback mBleCallback = new BleCallback() {

		@Override
		public void onWriteFailed(BleException e) {
			super.onWriteFailed(e);
		}
		
		@Override
		public void onCharacteristicChanged(byte[] receive) {
			HandleData(receive);
		}

		@Override
		public void onDisconnected(boolean isActive, BleDevice device,
				BluetoothGatt gatt, int status) {
			if (!isActive) {
				CreateToast(getString(R.string.device_disconnect));
			}
		}
	};

	/**
	 * Frames that fail to decrypt or are shorter than four bytes are ignored, because byte 2 holds
	 * the command code and byte 3 the result status.
	 */
	private void HandleData(byte[] receive) {
		receive = EncryptUtils.Encrypt(receive, 2, MainApplication
				.getInstance().getKey());
		if (receive == null || receive.length < 4) {
			return;
		}
		WeldatorLog.e("receive: " + StringUtils.byte2HexStr(receive));
		switch (receive[2]) {
		case CommandList.CMD_SET_PASSWORD_RSP:
		// Unlock and admin responses are handled alike: status 0 closes the screen with RESULT_OK,
		// and any other status shows the wrong-password message.
		case CommandList.CMD_SET_ADM_PWD_RSP:
			if (receive[3] == 0) {
				CreateToast(getString(R.string.success));
				setResult(RESULT_OK);
				finish();
			} else {
				CreateToast(getString(R.string.wrong_pwd));
			}
			break;
		// For user passwords, status 0 succeeds, 0xE6 shows the password-exists message, and
		// anything else shows a generic failure.
		case CommandList.CMD_USER_SET_PASSWORD_RSP:
			if (receive[3] == 0) {
				CreateToast(getString(R.string.success));
				setResult(RESULT_OK);
				finish();
			} else if (receive[3] == (byte) 0xE6) {
				// 密码已存在
				CreateToast(getString(R.string.password_exist));
			} else {
				CreateToast(getString(R.string.fail));
			}
			break;
		}
	}
}
