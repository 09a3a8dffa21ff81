/*
 * Opens each of the three player screens under Robolectric as a user would and prints what each
 * one shows. For each screen it waits on a new ServiceHost until the grid has items, prints the
 * title, the column count and every item, taps the first item, waits for the second dialog, prints
 * the track list and that dialog's message, then closes the dialog and stops every service before
 * the next screen.
 */
package com.garbenor.kicau_buurng_trucukan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's command to open each player screen under Robolectric as a user does,
 * tap its first item, and print what the screen shows. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    public void openEachScreen() {
        for (Class<? extends AudioPlayerScreen> screen : java.util.Arrays.asList(Audioplayer_1588368169_7653f9afa4.class,
                Audioplayer_1588368168_58ebc976af.class, AudioPlayerActivity.class)) {
            // A new host for each screen, so no service instance or start id carries over from the
            // previous screen; the stopAll call at the end of the loop ends them.
            ServiceHost host = new ServiceHost();
            AudioPlayerScreen activity = Robolectric.buildActivity(screen).setup().get();
            RecyclerView grid = activity.findViewById(R.id.grid);
            // The grid is empty right after setup; it fills only once the host has run the started
            // services and the main looper.
            host.runUntil("the playlist", () -> grid.getChildCount() > 0);
            System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + "), a grid of "
                    + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns:");
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("   [" + ((TextView) grid.getChildAt(i)).getText() + "]");
            }
            grid.getChildAt(0).performClick();
            // A ProgressDialog can be the latest dialog first, so this waits until a later dialog
            // of another kind is showing.
            host.runUntil("dialog 2", () -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            });
            System.out.println("-- tapped the first item; below the grid: "
                    + ((TextView) activity.findViewById(R.id.track_list)).getText());
            System.out.println("-- dialog 2, " + activity.getString(R.string.track_info) + ":\n   "
                    + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().replace("\n", "\n   "));
            ShadowDialog.getLatestDialog().dismiss();
            host.stopAll();
        }
    }
}
