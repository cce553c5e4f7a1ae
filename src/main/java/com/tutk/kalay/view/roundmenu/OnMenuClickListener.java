/*
 * DLRoundMenuView calls it at most once per gesture, never after a long press.
 */
package com.tutk.kalay.view.roundmenu;

/**
 * Tap on a sector of the round pad: 0 up, 1 right, 2 down, 3 left.
 */
public interface OnMenuClickListener {
    void onMenuClick(int position);
}
