/*
 * Hooks a row receives when it becomes selected and when that state clears.
 */
package com.alrevex.enter.helper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
