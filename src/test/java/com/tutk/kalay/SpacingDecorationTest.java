/*
 * Checks that SpacingDecoration(12) puts the spacing only in the item's bottom offset, leaving
 * left, top and right at 0.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpacingDecorationTest {

    @Test
    public void putsTheSpacingBelowEachItemOnly() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView parent = new RecyclerView(context);
        Rect outRect = new Rect();

        new SpacingDecoration(12).getItemOffsets(outRect, new View(context), parent, new RecyclerView.State());

        assertEquals(new Rect(0, 0, 0, 12), outRect);
    }
}
