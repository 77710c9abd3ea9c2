// Stand-in for the Belvino device OS SDK: selects the accessory providers of one type.
package co.belvino.os.model;

public class AccessoryProviderFilter {
    private final AccessoryType type;

    public AccessoryProviderFilter(AccessoryType type) {
        this.type = type;
    }

    public AccessoryType getType() {
        return type;
    }
}
