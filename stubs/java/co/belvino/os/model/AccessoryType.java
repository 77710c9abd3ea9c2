// Stand-in for the Belvino device OS SDK: kinds of accessory attached to the device.
package co.belvino.os.model;

public enum AccessoryType {
    CASH_DRAWER
}
