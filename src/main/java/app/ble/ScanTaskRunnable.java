package app.ble;

public final class ScanTaskRunnable implements Runnable {
    public final BleDeviceKit target;

    @Override
    public final void run() {
        target.connect(null);
    }

    public ScanTaskRunnable(BleDeviceKit kit) {
        target = kit;
    }
}
