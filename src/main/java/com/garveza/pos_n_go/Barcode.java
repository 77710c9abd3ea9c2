/*
 * Recognises price and weight barcodes by their prefixes and puts their product on the ticket.
 * init reads the two prefixes from preferences, and it must run before embeddedCode, which
 * compares the code against both. embeddedCode takes the product code and the value from fixed
 * places after the prefix and looks up the product through pos.db. It then adds a ticket line and
 * either overwrites its price or passes the weight on to pos.ticketlineWeight.
 */
package com.garveza.pos_n_go;

//*****************************************************************************
// Barcode Class
//*****************************************************************************
/**
 * Barcodes that carry a price or a weight: a prefix, five digits of product code, five digits of
 * value and a check digit, as the store's scale labels print them. CFG_HDW_BPR is the prefix of
 * price codes (value in cents) and CFG_HDW_BWT the prefix of weight codes (value in grams); an
 * empty setting turns that kind off. With prefix "2", "2" "01234" "00250" "7" sells product 01234
 * at 2.50.
 */
public class Barcode {
    private MainActivity pos;
    private String pricePrefix;
    private String weightPrefix;

    public Barcode(MainActivity pos) {
        this.pos = pos;
    }

    public void init() {
        pricePrefix = pos.preferences.getString("CFG_HDW_BPR", "");
        weightPrefix = pos.preferences.getString("CFG_HDW_BWT", "");
    }

    /**
     * Adds the product of a price or weight code at its price or weight and returns true. Any other
     * code, or one whose product code is not found, returns false for the plain code lookup.
     */
    public boolean embeddedCode(String code) {
        boolean price = isEmbedded(code, pricePrefix);
        boolean weight = isEmbedded(code, weightPrefix);

        // A code is also treated as plain when the current screen has no R.id.code view.
        if ((!price && !weight) || pos.findViewById(R.id.code) == null) return false;

        // start is the first digit after the prefix. A 12-digit code with prefix 2 gives 1, so the
        // product code is characters 1 to 5, the value is characters 6 to 10, and the last digit
        // is not read.
        int start = code.length() - 11;
        pos.db.product.code = code.substring(start, start + 5);
        if (pos.db.selectProductWhereCode() != 0) return false;
        String value = code.substring(start + 5, start + 10);

        pos.syslog("Embedded code: " + pos.db.product.code + " " + value);
        pos.addProductTicketline(pos.db.product.id);

        // When both settings hold the same prefix, the price reading wins.
        if (price) {
            pos.db.ticketline.price = pos.trans.intToAmount(Integer.parseInt(value));
            pos.db.updateTicketlinePriceWhereId();
        } else {
            // The weight prices the line as the scale does, by the product's weighed attribute
            // (2, 4, 8 or 16). A product without one keeps its own price.
            pos.db.productAttribute.product_id = pos.db.product.id;
            if (pos.db.selectProductAttributeWhereProductId() == 0
                    && pos.db.productAttribute.attribute >= 2 && pos.db.productAttribute.attribute <= 16) {
                pos.scaleMode();
                pos.ticketlineWeight(value);
            }
        }

        /* refresh details view */
        pos.showOrderDetails(true);
        return true;
    }

    private boolean isEmbedded(String code, String prefix) {
        return !prefix.equals("") && code.length() == prefix.length() + 11
                && code.startsWith(prefix) && code.matches("[0-9]+");
    }
}
