package com.obmevia.zmtfeeds.util;

import android.content.Context;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cell towers the phone sees.
 */
public class UtilTool {

    /**
     * The GSM, WCDMA and LTE cells the phone reports, registered one first; an empty list without
     * a phone or without the location permission.
     */
    public static ArrayList<CellInfo> init(Context context) {
        ArrayList<CellInfo> cells = new ArrayList<>();
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<android.telephony.CellInfo> all = manager.getAllCellInfo();
            if (all == null) return cells;
            for (android.telephony.CellInfo info : all) {
                long id;
                if (info instanceof CellInfoGsm) id = ((CellInfoGsm) info).getCellIdentity().getCid();
                else if (info instanceof CellInfoWcdma) id = ((CellInfoWcdma) info).getCellIdentity().getCid();
                else if (info instanceof CellInfoLte) id = ((CellInfoLte) info).getCellIdentity().getCi();
                else continue;
                if (info.isRegistered()) cells.add(0, new CellInfo(id));
                else cells.add(new CellInfo(id));
            }
        } catch (Exception e) {
            // no phone, or no permission to see the cells
        }
        return cells;
    }
}
