// Placeholder: the online shop host requests belong to issue 14 and are not there yet.
package com.garveza.pos_n_go;

public class HostShop {

    public class ShopTicket {
        String ship_address_1;
        String ship_address_2;
        String ship_city;
        String ship_postal;
        String ship_province;
        String ship_country;
    }
}
