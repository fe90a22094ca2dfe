/*
 * Single callback that hands over the item bean selected after a move.
 */
package com.obmevia.zmtfeeds.listen;

import com.obmevia.zmtfeeds.model.ZMTItemProBean;

public interface OnNewsMoveDetailListener {

    /**
     * 移动之后点击事件
     */
    void onMoveListener(ZMTItemProBean itemBean);

}
