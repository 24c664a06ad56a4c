/*
 * Runnable holding a BleDeviceKit; running it calls the kit's connect with null, the same call
 * ScanStopRunnable makes.
 */
package app.ble;

public final class ScanTimeoutRunnable implements Runnable {
    public final BleDeviceKit target;

    @Override
    public final void run() {
        target.connect(null);
    }

    public ScanTimeoutRunnable(BleDeviceKit kit) {
        target = kit;
    }
}
