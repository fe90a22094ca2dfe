package com.obmevia.zmtfeeds.util;

/**
 * A cell tower the phone sees, as UtilTool reads it.
 */
public class CellInfo {
    private long cellId;

    public CellInfo(long cellId) {
        this.cellId = cellId;
    }

    public long getCellId() {
        return cellId;
    }
}
