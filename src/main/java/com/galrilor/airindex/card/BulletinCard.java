package com.galrilor.airindex.card;

import com.galrilor.airindex.bean.Bulletin;

/**
 * The bulletin card of the older main screen: the latest bulletin of the first city and the one
 * before. An advisory card of its own type (2) whose priority sorts it after the 750 cards.
 */
public class BulletinCard extends AdvisoryCard {
    public Bulletin primary;
    public Bulletin secondary;

    public BulletinCard() {
        super(700);
        cardType = 2;
    }
}
