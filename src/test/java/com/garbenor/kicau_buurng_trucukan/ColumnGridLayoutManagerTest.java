/*
 * Checks that ColumnGridLayoutManager keeps the column count it is given until its RecyclerView is
 * laid out, and then sets the count from the screen width in pixels: 1080 px gives 6 columns. Each
 * test attaches a new view, idles the main looper so that layout runs, and then reads
 * getSpanCount.
 */
package com.garbenor.kicau_buurng_trucukan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A 360 dp screen at xxhdpi is 1080 px wide, the javadoc's example. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * The view is built with a minimum of 2 columns, and the count must still be 2 right after
     * attaching because no layout pass has run yet.
     */
    private ColumnGridLayoutManager attachBeforeLayout(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        assertEquals("not adapted before the view has a width", 2, manager.getSpanCount());
        // Idling the main looper runs the layout pass, which is when the count changes.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void adaptsColumnsOnceTheViewIsLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(6, attachBeforeLayout(activity).getSpanCount());
    }

    @Test
    public void keepsTheColumnsWhenTheViewIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = attachBeforeLayout(activity);
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Detaching the view and attaching it again must not reset the count to 2.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void keepsTheMinimumWhenTheScreenWidthIsUnknown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A screen width of zero leaves the starting count of 2 in place.
        activity.getResources().getDisplayMetrics().widthPixels = 0;
        assertEquals(2, attachBeforeLayout(activity).getSpanCount());
    }
}
