/*
 * Declares the status values and the three listener interfaces through which BLEManager reports
 * scan results, received data and connection changes to its callers.
 */
package com.actions.voicebletest.ble;

import java.util.ArrayList;

public class BLEManagerCallback {
    // BLE 连接状态枚举
    public enum ConnectStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        /**
         * Reported by BLEManager after a new connection has queued its device-id read and
         * notification setup.
         */
        CONNETMQTT,
        /**
         * Reported when a long audio write takes more than 800 ms to succeed.
         */
        DELIVERY_SLOWLY,
        UNKNOWN
    }

    // callback interface
    public interface onBleScanListener {
        void onScanDeviceReceived(BLEDevice devcie);
        void onScanStatusChange(boolean scanning);
        void doFinally();
        void onScanFailure(Throwable throwable);
    }

    // callback interface for receive BLE Data
    public interface onBleDataListener {
        void OnReceiveVoiceData(byte[] data);
        void OnReceiveOpAction(String opAction);
        void OnReceiveVoiceDataArray(ArrayList<byte[]> voiceData);
        void OnReceiveWavFile(String filePath, String fileState, long ts);
        void OnReceiveShortData(short[] voiceData);
    }

    // callback interface for connection status
    public interface onConnectionStatusListener {
        void OnConnectionStatus(ConnectStatus status);
    }
}
