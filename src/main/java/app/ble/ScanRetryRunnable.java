package app.ble;

public final class ScanRetryRunnable implements Runnable {
    public final BleDeviceKit target;

    @Override
    public final void run() {
        target.connect(null);
    }

    public ScanRetryRunnable(BleDeviceKit kit) {
        target = kit;
    }
}
