/*
 * Adds a fixed gap, in pixels, below every RecyclerView item and leaves the other sides of the
 * offset rectangle untouched.
 */
package com.tutk.kalay;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingDecoration(int _spacing) {
        this.spacing = _spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
    }
}
