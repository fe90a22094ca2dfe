package com.galrilor.airindex.card;

/**
 * A card of the older main screen's list. cardType is its kind and its view type: 0 a place, 2 a
 * bulletin, 3 an advisory, 4 a device.
 */
public class CardItem2 {
    public int cardType;

    protected CardItem2(int cardType) {
        this.cardType = cardType;
    }
}
