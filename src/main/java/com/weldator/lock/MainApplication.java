package com.weldator.lock;

import android.app.Application;

/**
 * Holds what every screen shares about the connected lock: the AES key it sent and its feature
 * bits.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    private byte[] mKey;
    /**
     * The lock's feature bits, as StringUtils.getBooleanArray gives them; null until first read.
     */
    private byte[] mConfigBit;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public byte[] getKey() {
        return mKey;
    }

    public void setKey(byte[] key) {
        mKey = key;
    }

    public byte[] getConfigBit() {
        return mConfigBit;
    }

    public void setConfigBit(byte[] configBit) {
        mConfigBit = configBit;
    }
}
