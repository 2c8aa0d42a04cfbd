/*
 * Callbacks for moving list items between positions, ending a move, and removing an item by
 * position.
 */
package com.alrevex.enter.helper;

public interface ItemTouchHelperAdapter {

    //拖动
    boolean onItemMove(int fromPosition, int toPosition);

    //拖动结束
    void onItemMoveCompleted();

    //侧着滑动
    void onItemDismiss(int position);
}
