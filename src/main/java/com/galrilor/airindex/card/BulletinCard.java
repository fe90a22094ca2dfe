package com.galrilor.airindex.card;

import com.galrilor.airindex.bean.Bulletin;

/**
 * The bulletin card of the older main screen: the latest bulletin of the first city and the one
 * before.
 */
public class BulletinCard extends CardItem2 {
    public Bulletin primary;
    public Bulletin secondary;

    public BulletinCard() {
        super(2);
    }
}
