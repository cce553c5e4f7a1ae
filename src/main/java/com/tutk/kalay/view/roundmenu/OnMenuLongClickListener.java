/*
 * DLRoundMenuView calls onMenuLongClick when the timeout fires, then onMenuLongPress, with no
 * position, on release or cancel.
 */
package com.tutk.kalay.view.roundmenu;

/**
 * Long press on a sector of the round pad (positions as in OnMenuClickListener), and the release
 * that ends it.
 */
public interface OnMenuLongClickListener {
    void onMenuLongClick(int position);

    void onMenuLongPress();
}
