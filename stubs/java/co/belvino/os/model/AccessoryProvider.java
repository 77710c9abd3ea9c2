// Stand-in for the Belvino device OS SDK: one accessory attached to the device.
package co.belvino.os.model;

public class AccessoryProvider {
    private final String name;
    private final AccessoryType type;

    public AccessoryProvider(String name, AccessoryType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return "AccessoryProvider [name=" + name + ", type=" + type + "]";
    }
}
