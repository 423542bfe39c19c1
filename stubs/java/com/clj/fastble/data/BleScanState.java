// Stand-in for the FastBle library's BleScanState: whether the BleManager stand-in is scanning.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE, STATE_SCANNING
}
