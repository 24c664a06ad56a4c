/*
 * Runs a popup activity that looks for a stored BLE device of the type given by the phrType extra,
 * scans for it or connects to it, and returns its readings to the caller as a result. onCreate
 * reads the extras, asks for fine location permission when needed, and then calls startBleSetup,
 * which initialises the scanner and calls checkDevice. The scanner reports back through the
 * DeviceScanCallback methods: onStateChanged redraws the popup on the main thread, onDevicesFound
 * prepares a registration dialog, and onValuesReceived debounces readings on a Timer before
 * setResult and finish. Every popup change goes through updatePopup, whose button tag drives
 * ButtonClickListener.
 */
package com.melvirio.ctc.views.device;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.BleDeviceKit;
import app.ble.ConnectionState;
import app.device.register.ui.BleDeviceScanner;
import app.device.register.ui.DeviceInfo;
import app.device.register.ui.DeviceScanCallback;
import app.web.common.dialog.DialogShowListener;

import com.melvirio.ctc.R;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class DeviceConnectActivity extends AppCompatActivity implements DeviceScanCallback
{


    public static final int DEFAULT_INDEX = 0;
    /**
     * Checked with bleHelper.hasPermissions in onCreate and onResume, and requested under request
     * code 2.
     */
    public final String[] requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Resolved through index 1 of ImageViewProvider on first use. That use must come after
     * setContentView in onCreate, or findViewById finds nothing.
     */
    public final Lazy thumbnail = LazyKt.lazy(new ImageViewProvider(1, this));
    public final Lazy messageView = LazyKt.lazy(new TextViewProvider());
    /**
     * Index 0 of ImageViewProvider; onCreate gives this view the close listener.
     */
    public final Lazy closeButton = LazyKt.lazy(new ImageViewProvider(DEFAULT_INDEX, this));
    /**
     * Built at most once, on the first denied permission result, and never cleared, so later
     * denials do not stack another dialog.
     */
    public AlertDialog permissionDialog;
    /**
     * Set by onDevicesFound. onStateChanged shows it and clears it on SCAN_STOPPED when no device
     * is stored.
     */
    public AlertDialog registerDialog;
    /**
     * onCreate always overwrites this default, with the callbackFn extra or with an empty string
     * when the extra is absent. The value is echoed back in the result Intent.
     */
    public String callbackName = "getPhrValue";
    /**
     * Device type key. It selects the stored device in checkDevice, filters scan results in
     * onDevicesFound and is echoed in the result.
     */
    public String phrType = "";
    public final Lazy progressBar = LazyKt.lazy(new ProgressBarProvider());
    public final Lazy actionButton = LazyKt.lazy(new ButtonProvider());
    /**
     * Created with this activity. startBleSetup calls its init, and finish stops its scan and
     * disconnects its bleKit.
     */
    public BleDeviceScanner bleHelper = new BleDeviceScanner(this);
    /**
     * Set by checkDevice from the stored registration. Null means none is stored, which changes
     * several branches in onStateChanged.
     */
    public DeviceInfo connectedDevice;
    /**
     * Read by ButtonClickListener, which refuses a second scan while BLE_SCAN is set.
     */
    public ScanState scanState = ScanState.NONE;
    /**
     * Becomes true only in startBleSetup. onPause finishes the activity only once this is set, so
     * a pause before setup, such as the one caused by the permission prompt, does not close the
     * popup.
     */
    public boolean initialized;
    /**
     * dataTimer, readyToSend and latestData are written by onValuesReceived and read by the timer
     * task to debounce readings.
     */
    public Timer dataTimer;
    public boolean readyToSend=true;
    public DeviceData latestData;
    /**
     * Assigned only after the switch in onStateChanged, so inside the switch it still holds the
     * previous state.
     */
    public ConnectionState bleState = ConnectionState.NOT_ENABLED;

    public enum ScanState
    {
        NONE, BLE_SCAN, BLE_CONNECT
    }

    /**
     * Each status pairs the popup message with a subMessage. updatePopup uses a non-empty
     * subMessage as the button text and hides the button when it is empty, so only
     * DEVICE_NO_REGISTER, DEVICE_DISCONNECT_CONNECT and DEVICE_SCAN_STOP show it.
     */
    public enum ConnectStatus
    {
        DEVICE_NOT_CONNECT("기기를 찾는 중..", ""), DEVICE_NO_REGISTER("등록 된 디바이스가 없습니다.\n주위에 기기가 있으면 기기 검색을 눌러주세요", "기기 검색"), DEVICE_CONNECT("연결 되었습니다.\n측정해주세요.",""), DEVICE_DISCONNECT_CONNECT("연결 해제 되었습니다\n다시 연결을 시도해주세요.", "기기 연결 시도"),
        DEVICE_CONNECT_USER("측정 해 주세요.\n측정이 끝나면 창이 종료 됩니다.",""),DEVICE_MEASUREMENT("측정 중입니다. 잠시만 기다려주세요.",""),DEVICE_SCAN("기기 찾는 중..",""),DEVICE_SCAN_STOP("기기 검색 중지", "기기 연결 시도");

        public final String message, subMessage;

        ConnectStatus(String message, String subMessage)
        {
            this.message = message;
            this.subMessage = subMessage;
        }
    }

    /**
     * Lazy initialiser for progressBar with arity 0. The not-null check fails at once if the
     * layout has no pbDevicePopup view.
     */
    private final class ProgressBarProvider extends Lambda<ProgressBar> implements Function0<ProgressBar>
    {
        ProgressBarProvider()
        {
            super(0);
        }

        @Override
        public ProgressBar invoke()
        {
            View view = DeviceConnectActivity.this.findViewById(R.id.pbDevicePopup);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.pbDevicePopup)");
            return (ProgressBar) view;
        }
    }

    /**
     * Lazy initialiser for messageView, failing at once if tvDevicePopup is missing.
     */
    private final class TextViewProvider extends Lambda<TextView> implements Function0<TextView>
    {
        TextViewProvider()
        {
            super(0);
        }

        @Override
        public TextView invoke()
        {
            View view = DeviceConnectActivity.this.findViewById(R.id.tvDevicePopup);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.tvDevicePopup)");
            return (TextView) view;
        }
    }

    /**
     * Lazy initialiser for actionButton, failing at once if btnDevicePopup is missing.
     */
    private final class ButtonProvider extends Lambda<Button> implements Function0<Button>
    {
        ButtonProvider()
        {
            super(0);
        }

        @Override
        public Button invoke()
        {
            View view = DeviceConnectActivity.this.findViewById(R.id.btnDevicePopup);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btnDevicePopup)");
            return (Button) view;
        }
    }

    /* msk 1: 진행바 표시, msk 4: 썸네일 숨김 */
    public static void showStatus(DeviceConnectActivity activity, int progressVisibility, int buttonVisibility, int image, ConnectStatus text, int msk)
    {
        // The mask overrides the passed values. With msk 4, which every caller uses, the thumbnail
        // is always hidden. For example, showStatus(a, View.VISIBLE, View.GONE, View.VISIBLE,
        // DEVICE_NOT_CONNECT, 4) shows the spinner and hides the thumbnail.
        if ((msk & 1) != 0)
        {
            progressVisibility = View.VISIBLE;
        }
        if ((msk & 4) != 0)
        {
            image = View.GONE;
        }
        activity.updatePopup(progressVisibility, image, text);
    }

    /**
     * The single place where the popup's views change. The status is stored as the action button's
     * tag, and ButtonClickListener branches on that tag, so the status shown here also decides
     * what the next click does. For example, DEVICE_NO_REGISTER sets its message, button text and
     * a visible button, while DEVICE_CONNECT has an empty subMessage, so its button goes GONE.
     */
    public final void updatePopup(int progressVisibility, int thumbVisibility, ConnectStatus status)
    {
        ((ProgressBar) progressBar.getValue()).setVisibility(progressVisibility);
        getActionButton().setTag(status);
        getThumbnail().setVisibility(thumbVisibility);
        ((TextView) messageView.getValue()).setText(status.message);
        getActionButton().setText(status.subMessage);
        getActionButton().setVisibility(status.subMessage.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * On API level 26 (O) the request is ignored; every other level passes it to the superclass.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Returns false only for ACTION_OUTSIDE events, and true for all others, including a null
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return event == null || event.getAction() != MotionEvent.ACTION_OUTSIDE;
    }

    /**
     * Left empty, so the back key does not close the popup; it closes through finish, for example
     * from the close button, onPause or the result timer.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);
        // Both extras fall back to an empty string when the Intent, its extras or the key is
        // missing.
        Intent intent = this.getIntent();
        String value = "";
        String extraValue;
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                extraValue = extras.getString("phrType");
                if (extraValue != null)
                {
                    value = extraValue;
                }
            }
        }

        this.phrType = value;
        intent = this.getIntent();
        value = "";
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                extraValue = extras.getString("callbackFn");
                if (extraValue != null)
                {
                    value = extraValue;
                }
            }
        }

        this.callbackName = value;
        // Starts in the searching state with the spinner shown, before any permission or device
        // check.
        showStatus(this, View.VISIBLE, View.GONE, View.VISIBLE, ConnectStatus.DEVICE_NOT_CONNECT, 4);
        // Below API 23 no runtime check is made. Request code 2 must match
        // onRequestPermissionsResult, which calls startBleSetup once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.bleHelper.hasPermissions(this, this.requiredPermissions))
        {
            this.requestPermissions(this.requiredPermissions, 2);
        }
        else
        {
            this.startBleSetup();
        }

        ((ImageView) this.closeButton.getValue()).setOnClickListener((new ButtonClickListener(DEFAULT_INDEX, this)));
        // The close image uses index 0 and the action button index 1 of ButtonClickListener.
        this.getActionButton().setOnClickListener((new ButtonClickListener(1, this)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2)
        {
            // Only the first grant result is checked.
            if (permissions.toString().length() > 0 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.startBleSetup();
            }
            else if (this.permissionDialog == null)
            {
                // On denial the dialog is built only when none exists yet. It is made
                // non-cancelable, so it closes only through one of its two buttons, handled by
                // PermissionDialogListener indexes 0 and 1.
                DialogInterface.OnClickListener settings = new PermissionDialogListener(0, this);
                DialogInterface.OnClickListener cancel = new PermissionDialogListener(1, this);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert));
                builder.setTitle("확인");
                builder.setMessage("권한 거절로 인해 일부 기능이 제한됩니다.\n취소를 누르시면 팝업이 닫힙니다.");
                builder.setPositiveButton("권한 설정하러 가기", settings);
                builder.setNegativeButton("취소", cancel);
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(null, null, dialog));

                this.permissionDialog = dialog;
                dialog.setCancelable(false);
                AlertDialog shown = this.permissionDialog;
                if (shown != null)
                {
                    shown.show();
                }
            }
        }
    }

    /**
     * Once setup has run, leaving the foreground finishes the activity, and finish also stops the
     * scan and disconnects.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (this.initialized)
        {
            this.finish();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // If permission was withdrawn while the activity was away, initialized is cleared, so
            // later pauses no longer finish it.
            if (this.initialized && !this.bleHelper.hasPermissions(this, this.requiredPermissions))
            {
                this.initialized = false;
            }
        }

    }

    /**
     * super.finish runs first. The scan is then stopped and any BleDeviceKit disconnected on every
     * call, whether it comes from a button, onPause, onActivityResult or the result timer.
     */
    @Override
    public void finish()
    {
        super.finish();
        BleDeviceScanner helper = this.bleHelper;
        helper.stopScan();
        BleDeviceKit kit = helper.bleKit;
        if (kit != null)
        {
            kit.disconnect();
        }
    }

    /**
     * Reloads the registration for phrType and picks the next step from the device type's
     * valueCount. A count of 1 scans with argument 120, and a count of 2 scans with 240. Any other
     * count, or a missing deviceType, shows the manual-measure prompt with the device image and
     * starts no scan. With no stored device, the popup shows DEVICE_NO_REGISTER and its search
     * button.
     */
    public final void checkDevice()
    {
        this.connectedDevice = this.bleHelper.loadDevice(this, this.phrType);
        if (this.connectedDevice == null)
        {
            showStatus(this, View.VISIBLE, View.VISIBLE, View.VISIBLE, ConnectStatus.DEVICE_NO_REGISTER, 4);
        }
        else
        {
            /* 초기 메세지 표시. 이후에는 변경된 상태로 덮여쓰기됨 */
            showStatus(this, View.VISIBLE, View.GONE, View.VISIBLE, ConnectStatus.DEVICE_NOT_CONNECT, 4);
            Integer valueCount = null;
            if (connectedDevice != null && connectedDevice.deviceType != null)
            {
                valueCount = connectedDevice.deviceType.valueCount;
            }
            if (valueCount != null && valueCount.intValue() == 1)
            {
                DeviceInfo selected = this.connectedDevice;
                if (selected != null)
                {
                    this.bleHelper.scanForDevice(selected, 120);
                }
            }
            else if (valueCount != null && valueCount.intValue() == 2)
            {
                DeviceInfo selected = this.connectedDevice;
                if (selected != null)
                {
                    this.bleHelper.scanForDevice(selected, 240);
                }

            } else {
                updatePopup(View.GONE, View.VISIBLE, ConnectStatus.DEVICE_CONNECT_USER);
                DeviceInfo selected = this.connectedDevice;
                if (selected != null && selected.deviceType != null)
                {
                    this.getThumbnail().setImageResource(selected.deviceType.imageRes);
                }
            }
        }
    }

    public final void setScanState(ScanState scanState)
    {
        this.scanState = scanState;
    }

    /**
     * Among found devices whose type key equals phrType, keeps the one with the highest rssi, and
     * builds a registration dialog for it unless one is already showing.
     */
    @Override
    public void onDevicesFound(ArrayList<DeviceInfo> devices)
    {
        // The ObjectRef is shared with RegisterClickListener, so RegisterRunnable later saves the
        // device chosen here.
        Ref.ObjectRef<DeviceInfo> selected = new Ref.ObjectRef<>();

        for (DeviceInfo found : devices)
        {
            if (Intrinsics.areEqual(found.deviceType.typeKey, this.phrType))
            {
                // A later device with equal or higher rssi replaces the earlier one. For example,
                // rssi -70, then -60, then -80 keeps -60, because -60 > -80 skips the last.
                if (selected.element != null && selected.element.rssi > found.rssi)
                {
                    continue;
                }

                selected.element = found;
            }
        }

        if (selected.element != null)
        {
            // The dialog is only built here and is shown from onStateChanged. A dialog
            // already on screen is never replaced.
            if (this.registerDialog == null || !registerDialog.isShowing())
            {
                String message = "검색 된 기기(" + selected.element.deviceName + ")가 있습니다. 등록하시겠습니까?";
                DialogInterface.OnClickListener register = new RegisterClickListener(this, selected);
                // Declining returns the popup to the no-device state with its search button.
                DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        showStatus(DeviceConnectActivity.this, View.VISIBLE, View.VISIBLE, View.VISIBLE, DeviceConnectActivity.ConnectStatus.DEVICE_NO_REGISTER, 4);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert));
                builder.setTitle("알림");
                builder.setMessage(message);
                builder.setPositiveButton("확인", register);
                builder.setNegativeButton("취소", cancel);
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(null, null, dialog));

                this.registerDialog = dialog;
            }
        }
    }

    /**
     * The work is posted to the main looper, so the view changes run on the UI thread whatever
     * thread reports the state.
     */
    @Override
    public void onStateChanged(ConnectionState state)
    {
        (new Handler(Looper.getMainLooper())).post(new Runnable()
        {
            @Override
            public final void run()
            {
                ScanState none = ScanState.NONE;
                ScanState connect = ScanState.BLE_CONNECT;
                DeviceInfo device;

                /* 연결 상태에 따라 팝업을 갱신 */
                switch (state)
                {
                    case NOT_ENABLED:
                        Toast.makeText(DeviceConnectActivity.this, "블루투스 설정을 확인해주세요", Toast.LENGTH_LONG).show();
                        break;
                    // A single-value device shows the searching spinner, and a two-value device
                    // shows the manual-measure prompt with its image. With no stored device the
                    // spinner shows without the image; other counts leave the popup as it is.
                    case SCAN_STARTED:
                        DeviceConnectActivity.this.setScanState(ScanState.BLE_SCAN);
                        device = DeviceConnectActivity.this.connectedDevice;
                        if (device != null && device.deviceType != null && device.deviceType.valueCount == 1)
                        {
                            DeviceConnectActivity.showStatus(DeviceConnectActivity.this, View.VISIBLE, View.GONE, View.VISIBLE, DeviceConnectActivity.ConnectStatus.DEVICE_SCAN, 4);
                        }
                        else if (device != null && device.deviceType != null && device.deviceType.valueCount == 2)
                        {
                            /* 수동 측정을 유도한다. */
                            updatePopup(View.GONE, View.VISIBLE, DeviceConnectActivity.ConnectStatus.DEVICE_CONNECT_USER);
                            DeviceInfo current = DeviceConnectActivity.this.connectedDevice;
                            if (current != null)
                            {
                                getThumbnail().setImageResource(current.deviceType.imageRes);
                            }
                        }
                        else if (device == null)
                        {
                            updatePopup(View.VISIBLE, View.GONE, DeviceConnectActivity.ConnectStatus.DEVICE_NOT_CONNECT);
                        }
                        DeviceConnectActivity.this.setScanState(ScanState.BLE_SCAN);
                        break;
                    // For a single-value device the stop message waits 3000 ms and is skipped if
                    // bleState by then reads CONNECTED or DISCONNECTED. For example, a CONNECTED
                    // report 1 s after the stop sets bleState before the check, so the connected
                    // popup stays.
                    case SCAN_STOPPED:
                        device = DeviceConnectActivity.this.connectedDevice;
                        if (device != null && device.deviceType != null && device.deviceType.valueCount == 1)
                        {
                            (new Handler()).postDelayed(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    ConnectionState current = DeviceConnectActivity.this.bleState;
                                    if (current != ConnectionState.CONNECTED && current != ConnectionState.DISCONNECTED)
                                    {
                                        showStatus(DeviceConnectActivity.this, View.GONE, View.VISIBLE, View.VISIBLE, DeviceConnectActivity.ConnectStatus.DEVICE_SCAN_STOP, 4);
                                    }

                                }
                            }, 3000L);
                        }
                        else if (device == null)
                        {
                            // With no stored device the scan ends in the unregistered state. A
                            // dialog prepared by onDevicesFound is shown now and the field is
                            // cleared, so the next scan builds a new one.
                            DeviceConnectActivity.this.setScanState(none);
                            AlertDialog dialog = DeviceConnectActivity.this.registerDialog;
                            if (dialog != null)
                            {
                                dialog.show();
                                DeviceConnectActivity.this.registerDialog = null;
                            }

                            DeviceConnectActivity.this.updatePopup(View.VISIBLE, View.GONE, DeviceConnectActivity.ConnectStatus.DEVICE_NO_REGISTER);
                        }
                        break;
                    // Only a single-value device changes the popup on connect, but scanState
                    // becomes BLE_CONNECT in every case, and DISCONNECTED reads it next.
                    case CONNECTED:
                        device = DeviceConnectActivity.this.connectedDevice;
                        if (device != null)
                        {
                            if (device.deviceType != null && device.deviceType.valueCount == 1)
                            {
                                updatePopup(View.GONE, View.VISIBLE, DeviceConnectActivity.ConnectStatus.DEVICE_CONNECT);
                                DeviceInfo current = DeviceConnectActivity.this.connectedDevice;
                                if (current != null)
                                {
                                    getThumbnail().setImageResource(current.deviceType.imageRes);
                                }
                            }
                        }
                        DeviceConnectActivity.this.setScanState(connect);
                        break;
                    // A single-value device offers the reconnect button. Otherwise, if the link
                    // had been connected, a new scan with argument 240 starts, and scanState is
                    // reset to NONE; a SCAN_STARTED report handled after this runnable would set
                    // BLE_SCAN again.
                    case DISCONNECTED:
                        device = DeviceConnectActivity.this.connectedDevice;
                        if (device != null && device.deviceType != null && device.deviceType.valueCount == 1)
                        {
                            DeviceConnectActivity.showStatus(DeviceConnectActivity.this, View.VISIBLE, View.VISIBLE, View.VISIBLE, DeviceConnectActivity.ConnectStatus.DEVICE_DISCONNECT_CONNECT, 4);
                        }
                        else
                        {
                            if (device != null && DeviceConnectActivity.this.scanState == connect)
                            {
                                bleHelper.scanForDevice(device, 240);
                            }

                            DeviceConnectActivity.this.setScanState(none);
                        }
                        break;
                    default:
                        break;
                }

                DeviceConnectActivity.this.bleState = state;

            }
        });
    }

    /**
     * Debounces readings. Each call stores the newest values and clears readyToSend, and one
     * Timer, started on the first reading, ticks at once and then every 2000 ms. A tick that finds
     * the flag cleared only sets it again; a tick that finds it set sends the stored values and
     * finishes. For example, readings at 0 and 1500 ms clear the flag for the ticks at 0 and 2000
     * ms, so the result goes out at 4000 ms.
     */
    @Override
    public void onValuesReceived(float value1, Float value2, Float value3)
    {
        DeviceInfo device = this.connectedDevice;
        String brand;
        if (device != null && device.deviceType != null)
        {
            brand = device.deviceType.brand;
        }
        else
        {
            brand = null;
        }
        // For this brand, a reading whose first value is zero or less is dropped before it can
        // touch the debounce state.
        if (Intrinsics.areEqual(brand, "PTD400") && value1 <= 0.0)
        {
            return;
        }

        this.readyToSend = false;
        this.latestData = new DeviceData(value1, value2, value3);

        /* 2초 마다 한번씩 응답 */
        if (this.dataTimer == null)
        {
            // A non-daemon timer; the tick that sends the result cancels it and clears the field.
            Timer timer = new Timer(false);

            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (readyToSend)
                    {
                        Intent intent = new Intent();
                        DeviceData data = latestData;
                        // Each extra is a Float, or null when latestData is null; data2 and data3
                        // may also be null on their own.
                        intent.putExtra("data1", data != null ? Float.valueOf(data.data1) : null);
                        data = latestData;
                        intent.putExtra("data2", data != null ? data.data2 : null);
                        data = latestData;
                        intent.putExtra("data3", data != null ? data.data3 : null);
                        intent.putExtra("callbackFn", callbackName);
                        intent.putExtra("phrType", phrType);
                        // setResult and finish run on the timer thread here, and callbackFn and
                        // phrType are echoed back with the values.
                        DeviceConnectActivity.this.setResult(RESULT_OK, intent);
                        DeviceConnectActivity.this.finish();
                        Timer current = dataTimer;
                        if (current != null)
                        {
                            current.cancel();
                        }

                        dataTimer = null;
                    }

                    readyToSend = true;

                }
            }, 0L, 2000L);
            this.dataTimer = timer;
        }
    }

    /**
     * A request with code 6002 that returns anything but RESULT_OK closes the popup; other codes
     * and successful results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6002 && resultCode != RESULT_OK)
        {
            this.finish();
        }
    }

    /**
     * Holds one reading. equals compares data1 with Float.compare, so two NaNs are equal and 0.0
     * differs from -0.0, and compares data2 and data3 null-aware. hashCode computes (bits(data1) *
     * 31 + hash(data2)) * 31 + hash(data3), with 0 for null, which keeps it consistent with
     * equals.
     */
    public static final class DeviceData
    {
        public final float data1;
        public final Float data2;
        public final Float data3;

        public DeviceData(float data1, Float data2, Float data3)
        {
            this.data1 = data1;
            this.data2 = data2;
            this.data3 = data3;
        }

        @Override
        public boolean equals(Object other)
        {
            if (this != other)
            {
                if (other instanceof DeviceData)
                {
                    DeviceData that = (DeviceData) other;
                    if (Float.compare(this.data1, that.data1) != 0 || !Intrinsics.areEqual(this.data2, that.data2) || !Intrinsics.areEqual(this.data3, that.data3))
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = Float.floatToIntBits(this.data1) * 31;
            Float value = this.data2;
            int hash;
            if (value != null)
            {
                hash = value.hashCode();
            }
            else
            {
                hash = 0;
            }

            result = (result + hash) * 31;
            value = this.data3;
            hash = 0;
            if (value != null)
            {
                hash = value.hashCode();
            }

            return result + hash;
        }

        @Override
        public String toString()
        {
            return "DeviceData(data1=" + this.data1 + ", data2=" + this.data2 + ", data3=" + this.data3 + ")";
        }
    }

    /**
     * Both getters resolve their lazy view on the first call, so neither may run before
     * setContentView.
     */
    public final ImageView getThumbnail()
    {
        return (ImageView) thumbnail.getValue();
    }

    public final Button getActionButton()
    {
        return (Button) actionButton.getValue();
    }

    /**
     * Called from onCreate when permission is already held, or after it is granted. initialized is
     * set last, which turns on finish-on-pause in onPause.
     */
    public final void startBleSetup()
    {
        this.bleHelper.init(this);
        this.checkDevice();
        this.initialized = true;
    }

}
