// Placeholder: online shop orders belong to issue 14 and are not there yet.
package com.garveza.pos_n_go;

public class ShopOrder {

    private MainActivity pos;

    public ShopOrder(MainActivity pos) {
        this.pos = pos;
    }

    public void orderPoll() {
        pos.syslog("ShopOrder.orderPoll: not there yet");
    }

    public void showShopOrders() {
        pos.syslog("ShopOrder.showShopOrders: not there yet");
    }

    public void printShopOrderDone() {
        pos.syslog("ShopOrder.printShopOrderDone: not there yet");
    }
}
