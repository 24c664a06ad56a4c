/*
 * Declares the fixed set of device profiles and collects them in ALL. They differ in which
 * identifiers are present: NONE has none, GENERIC and ALT_GENERIC have no config characteristic,
 * and the other three carry all three identifiers.
 */
package app.ble;

public final class DeviceTypes {
        public static final DeviceType NONE = new DeviceType("", null, null, null);
        public static final DeviceType GENERIC = new DeviceType("",
                "",
                "",
                null);
        public static final DeviceType SERIAL_ONLY = new DeviceType("",
                "",
                "",
                "");
        public static final DeviceType ALT_GENERIC = new DeviceType("",
                "",
                "",
                null);
        public static final DeviceType MIGHTY_SAT = new DeviceType("MightySat",
                "",
                "",
                "");
        public static final DeviceType GMATE = new DeviceType("Gmate",
                "",
                "",
                "");
        /**
         * Lists the six profiles in declaration order, with NONE first.
         */
        public static final DeviceType ALL[] = {
        NONE,
        GENERIC,
        SERIAL_ONLY,
        ALT_GENERIC,
        MIGHTY_SAT,
        GMATE
    };

   }
