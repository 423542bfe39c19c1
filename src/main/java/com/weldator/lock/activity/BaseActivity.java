/*
 * Base for the lock screens. It provides a shared layout with a back button, a title and a more
 * button, along with toast, alert and progress helpers, and it manages binding to BleService. A
 * subclass calls BindService with a tag and callback in onCreate. When the connection arrives, the
 * service reference is stored, the callback is registered under that tag, and BindServiceSuccess
 * runs, which is where subclasses send their first command. On teardown the subclasses shown call
 * removeCallback before unBindService, while mBleService is still set.
 */
package com.weldator.lock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldator.lock.R;
import com.weldator.lock.ble.BleCallback;
import com.weldator.lock.ble.BleService;
import com.weldator.lock.utils.WeldatorLog;

public class BaseActivity extends Activity {

    public Context mContext;
    /**
     * Null until onServiceConnected runs, and set back to null if the service connection is lost.
     */
    public BleService mBleService;

    /**
     * 被绑定后的回调写在这里
     */
    protected void BindServiceSuccess() {}

    //以下：控件相关
    private FrameLayout mContentView;
    private ImageView mBackBtn;
    private RelativeLayout mTitleLayout;
    private TextView mTitleText;
    private ImageView mMoreBtn;

    private String mTag;
    private BleCallback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);
        mContext = this;
        //初始化控件
        initBaseViews();
    }

    /**
     * 初始化基础布局
     */
    private void initBaseViews() {
        mBackBtn = findViewById(R.id.back);
        mTitleLayout = findViewById(R.id.title_layout);
        mTitleText = findViewById(R.id.title_text);
        mMoreBtn = findViewById(R.id.more_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置内容布局文件
     */
    public void baseSetContentView(int layout_id) {
        // Inflates the given layout into the id_content frame of base_activity, so it must be
        // called after super.onCreate. Each call adds another child to the frame rather than
        // replacing the existing one.
        mContentView = findViewById(R.id.id_content);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout_id, null);
        mContentView.addView(view);
    }

    /**
     * 显示或隐藏返回按钮
     */
    public void showBack(boolean b) {
        if(b) {
            mBackBtn.setVisibility(View.VISIBLE);
        } else {
            mBackBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 显示或隐藏标题
     */
    public void showTitle(boolean b) {
        if(b) {
            mTitleLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置标题内容
     */
    public void setTitleText(int res) {
        mTitleText.setText(res);
    }

    public ImageView getMoreBtn() {
        return mMoreBtn;
    }

    /**
     * The dialog is returned so the caller can dismiss it. Touching outside does not close it.
     */
    public ProgressDialog showProgress(String msg) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 用于提示用户
     * @param msg 提示内容
     */
    public void CreateToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 弹窗，确认使用
     */
    public void CreateAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getText(android.R.string.ok), null);
        builder.show();
    }

    /**
     * 绑定蓝牙服务
     */
    public void BindService(String tag, BleCallback callback) {
        // The callback is not registered yet; onServiceConnected registers it under this tag once
        // the service is available.
        mTag = tag;
        mCallback = callback;
        bindService(new Intent(mContext, BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 重新设置标签和回调
     */
    public void setCallback(String tag, BleCallback callback) {
        // Before binding completes this does nothing. It also leaves mTag and mCallback unchanged,
        // so a later reconnect registers the pair given to BindService.
        if(mBleService != null) {
            mBleService.setCallBack(callback, tag);
        }
    }

    /**
     * 移除这个标签和回调映射
     */
    public void removeCallback(String tag) {
        if(mBleService != null) {
            mBleService.removeCallBack(tag);
        }
    }

    /**
     * 解绑蓝牙服务
     */
    public void unBindService() {
        // Uses the same connection object passed to bindService, which Android requires for
        // unbinding.
        unbindService(mServiceConnection);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WeldatorLog.e("BindServiceSuccess");
            //绑定成功以后，保存mBleService对象，通过它对服务进行操作
            mBleService = ((BleService.LocalBinder) service).getService();
            // The callback is registered before BindServiceSuccess runs, so replies to the first
            // command already reach the subclass callback.
            mBleService.setCallBack(mCallback, mTag);
            BindServiceSuccess();
        }

        // Android calls this only when the service connection is lost unexpectedly, not after
        // unbindService. From then on, removeCallback and setCallback skip their work.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            //连接断开时，释放mBleService对象
            mBleService = null;
        }
    };
}
