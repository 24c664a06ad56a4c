/*
 * Runnable that keeps the BleDeviceKit it is given and, each time it runs, calls that kit's
 * connect with a null argument.
 */
package app.ble;

public final class ScanStopRunnable implements Runnable {
    public final BleDeviceKit target;

    @Override
    public final void run() {
        target.connect(null);
    }

    public ScanStopRunnable(BleDeviceKit kit) {
        target = kit;
    }
}
