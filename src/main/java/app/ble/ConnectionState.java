/*
 * Names the five states a scan or device connection can be in.
 */
package app.ble;

public enum ConnectionState {
                NOT_ENABLED,
                SCAN_STARTED,
                SCAN_STOPPED,
                CONNECTED,
                DISCONNECTED
            }
