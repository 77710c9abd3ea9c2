/*
 * Adds nothing to PrinterStar, so the bytes it sends are PrinterStar's; PrinterStarRasterUSB
 * extends it and changes only the transport.
 */
package com.garveza.pos_n_go;

/**
 * Star raster printer. It is sent the Star line mode commands of PrinterStar; the callers do
 * not use bold on it for receipts (locking off).
 */
public class PrinterStarRaster extends PrinterStar {

    public PrinterStarRaster(MainActivity pos) {
        super(pos);
    }
}
