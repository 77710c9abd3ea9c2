// Placeholder: inventory counts belong to issue 14 and are not there yet.
package com.garveza.pos_n_go;

public class Inventory {

    private MainActivity pos;

    public Inventory(MainActivity pos) {
        this.pos = pos;
    }

    public void showInventory() {
        pos.syslog("Inventory.showInventory: not there yet");
    }

    public void codeDone(String code) {
        pos.syslog("Inventory.codeDone: not there yet");
    }

    public void instantInventory(int productId, int qty) {
        pos.syslog("Inventory.instantInventory: not there yet");
    }
}
