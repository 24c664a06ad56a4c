/*
 * Holds one device profile: a required name plus three optional identifiers for a service, a
 * notify characteristic and a config characteristic. Equality, hashing and the text form all cover
 * exactly these four fields, so two profiles with the same values compare equal and hash alike.
 */
package app.ble;

import app.text.StringUtils;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceType {
    public final String name;
    /**
     * Unlike the other fields this one is not final; changing it after the object sits in a
     * hash-based collection changes its hash and the entry can no longer be found.
     */
    public String serviceId;
    public final String notifyCharacteristicId;
    public final String configCharacteristicId;

    public DeviceType(String name,String service, String notifyCharacteristic, String configCharacteristic){
        // Only the name is checked; the three identifiers may be null, and equals treats a null
        // identifier as equal only to another null.
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name ;
        serviceId = service;
        notifyCharacteristicId = notifyCharacteristic;
        configCharacteristicId = configCharacteristic;

    }

    @Override
    public boolean equals(Object other) {
        if(this == other)
            return true;
        else
            return (other instanceof DeviceType)
                && Intrinsics.areEqual(name, ((DeviceType)other).name)
                && Intrinsics.areEqual(serviceId, ((DeviceType)other).serviceId)
                && Intrinsics.areEqual(notifyCharacteristicId, ((DeviceType)other).notifyCharacteristicId)
                && Intrinsics.areEqual(configCharacteristicId, ((DeviceType)other).configCharacteristicId);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 scheme with null fields adding 0, so a profile whose three
        // identifiers are all null hashes to the name's hash times 29791 (31 cubed), modulo int
        // overflow.
        int result = ((name != null) ? name.hashCode() : 0);
        result = (result * 31) + (serviceId != null ? serviceId.hashCode() : 0);
        result = (result * 31) + (notifyCharacteristicId != null ? notifyCharacteristicId.hashCode() : 0);
        result = (result * 31) + (configCharacteristicId != null ? configCharacteristicId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Gives the text DeviceType(name=..., serviceId=..., notifyCharacteristicId=...,
        // configCharacteristicId=...), with the last field added through StringUtils.appendTwo.
        return StringUtils.appendTwo(StringUtils.newBuilderAppend("DeviceType(name=").append(name).append(", serviceId=").append(serviceId).append(", notifyCharacteristicId=").append(notifyCharacteristicId).append(", configCharacteristicId="), configCharacteristicId, "");
    }


}
