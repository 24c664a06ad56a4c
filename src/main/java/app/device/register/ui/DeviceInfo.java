/*
 * Holds one device found by a scan or loaded from preferences, and works out its DeviceType by
 * matching substrings of its name. toString writes the fields as JSON; DeviceType.loadSavedDevice
 * reads that JSON back from preferences under the type's typeKey and rebuilds the object through
 * the same constructor, so the type is derived again from the stored name rather than stored.
 */
package app.device.register.ui;

import android.content.Context;

import app.common.util.PreferenceUtils;

import com.melvirio.ctc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public String deviceAddress = "";
    public String deviceName = "";
    public String deviceModel = "";
    public DeviceType deviceType = null;
    public int rssi = 0;

    /**
     * name must be non-null, because the checks call name.contains. The first match wins; for
     * example "Gmate_310" contains "Gmate_31" but not "Gmate_301", so it becomes PG310.
     */
    public DeviceInfo(String name, String address, String model, int rssi) {
        this.deviceName = name;
        this.deviceAddress = address;
        this.deviceModel = model;
        this.rssi = rssi;
        // The local type is only a working value; with no match it stays PG301 while the field
        // stays null.
        DeviceType type = DeviceType.PG301;

        // The type is taken from the device name; it stays null for unknown devices.
        if ( name.contains( "Gmate Voice Plus" ) ) {
            type = DeviceType.PG301;
            this.deviceType = type;
        } else if ( name.contains( "Gmate_301" ) ) {
            type = DeviceType.PG301_2;
            this.deviceType = type;
        } else if ( name.contains( "Gmate_31" ) ) {
            type = DeviceType.PG310;
            this.deviceType = type;
        } else if ( name.contains( "MightySat" ) ) {
            type = DeviceType.OXI;
            this.deviceType = type;
        } else if ( name.contains( "BP170B" ) ) {
            type = DeviceType.BP170B;
            this.deviceType = type;
        } else if ( name.contains( "A&D_UA-651BLE" ) ) {
            type = DeviceType.UA651BLE;
            this.deviceType = type;
        } else if ( name.contains( "BC-03" ) ) {
            type = DeviceType.BC03;
            this.deviceType = type;
        } else if ( name.contains( "PTD400" ) ) {
            type = DeviceType.PTD400;
            this.deviceType = type;
        }
    }

    /**
     * deviceType is left out because the constructor derives it from deviceName. If put throws,
     * the keys already added are still returned.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("deviceAddress", deviceAddress);
            jsonObject.put("deviceModel", deviceModel);
            jsonObject.put("rssi", rssi);
        } catch (JSONException e) {

        }
        return jsonObject.toString();
    }

    /**
     * Each modelName is the same substring the constructor matches for that constant.
     */
    public enum DeviceType {
        PG301("혈당계", "bloodsugar", "Gmate Voice Plus", "Gmate", R.drawable.glucometer_pg_301, 2),
        PG301_2("혈당계", "bloodsugar", "Gmate_301", "Gmate", R.drawable.glucometer_pg_301, 2),
        PG310("혈당계", "bloodsugar", "Gmate_31", "Gmate", R.drawable.glucometer_pg_310, 2),
        OXI("산소포화도", "oxysaturation", "MightySat", "MightySat", R.drawable.oximeter_mightysat_rx_9907, 1),
        BP170B("혈압계", "bloodpressure", "BP170B", "BP170", R.drawable.sphygmomanometer_bp170b, 1),
        UA651BLE("혈압계", "bloodpressure", "A&D_UA-651BLE", "UA-651BLE", R.drawable.sphygmomanometer_ua_651_ble, 2),
        BC03("체온계", "thermometer", "BC-03", "BC-03", R.drawable.thermometer_bc_03, 1),
        PTD400("체온계", "thermometer", "PTD400", "PTD400", R.drawable.thermometer_ptd_400, 2);

        public String categoryName;
        /**
         * typeKey is the preference key for the saved device, so types with the same key (PG301,
         * PG301_2 and PG310 all use bloodsugar) share one stored slot and overwrite each other.
         */
        public String typeKey;
        public String modelName;
        public String brand;
        public int imageRes;
        public int valueCount;

        DeviceType(String categoryName, String typeKey, String modelName, String brand, int imageRes, int valueCount) {
            this.categoryName = categoryName;
            this.typeKey = typeKey;
            this.modelName = modelName;
            this.brand = brand;
            this.imageRes = imageRes;
            this.valueCount = valueCount;
        }

        /**
         * Returns null when nothing is stored under typeKey or the JSON fails to parse. A missing
         * name, address or rssi falls back to "", "" or 0, but a missing deviceModel makes
         * getString throw, which also returns null. The result's type comes from its stored name,
         * so it may differ from this constant.
         */
        public DeviceInfo loadSavedDevice( Context context ) {
            if ( PreferenceUtils.loadString( context, this.typeKey ) != null ) {
                String jsonStr = PreferenceUtils.loadString( context, this.typeKey );

                try {
                    JSONObject jsonObject = new JSONObject( jsonStr );

                    return new DeviceInfo(
                            jsonObject.optString("deviceName"),
                            jsonObject.optString("deviceAddress"),
                            jsonObject.getString("deviceModel"),
                            jsonObject.optInt("rssi"));
                } catch (JSONException ignored) {
                }
            }

            return null;
        }
    }
}
