package com.galrilor.airindex.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
 public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second purchase or details entry for the same SKU
     * replaces the first one.
     */
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** Adds a purchase to the current inventory. */
    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    /** Adds a SKU to the current inventory. */
    void addSkuDetails(SkuDetails sd) {
        skuMap.put(sd.getSku(), sd);
    }

    /** Returns a list of all owned product IDs of a given type */
    List<String> getSkusByType(String itemType) {
        List<String> result = new ArrayList<String>();

        // Only purchases are scanned, so SKUs known only from details are never returned; item
        // types are matched case-sensitively.
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType))
                result.add(p.getSku());
        }

        return result;
    }

    /** Returns the purchase information for an in-app product. */
    public Purchase getPurchase(String sku) {
        // Returns null when the SKU has no recorded purchase.
        return purchaseMap.get(sku);
    }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

     @Override
     public String toString() {
         return "Inventory{" +
                 "mSkuMap=" + skuMap +
                 ", mPurchaseMap=" + purchaseMap +
                 '}';
     }
 }
