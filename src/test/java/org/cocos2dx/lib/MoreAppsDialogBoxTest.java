/*
 * Robolectric tests of the shown dialog. Each test launches ExampleGameActivity against the JSON
 * resources served by DialogTestBase and waits until the dialog shows. The helpers read the
 * RecyclerView rcmoreapp: listedNames takes the tvappname text of each child, and download clicks
 * a card's btndownload and returns the URL of the VIEW intent it started. The tests cover which
 * apps are listed and in what order, the colors, the grid width by orientation, the download links
 * and closing.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsDialogBoxTest extends DialogTestBase {

    static RecyclerView list(ExampleGameActivity activity) {
        return activity.moreApps.dialog.findViewById(R.id.rcmoreapp);
    }

    static List<String> listedNames(ExampleGameActivity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        // Only laid-out children are counted, so this lists the cards on screen, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvappname)).getText().toString());
        }
        return names;
    }

    static String download(ExampleGameActivity activity, int position) {
        // The position must be laid out, because findViewHolderForAdapterPosition gives no holder
        // otherwise.
        View card = list(activity).findViewHolderForAdapterPosition(position).itemView;
        card.findViewById(R.id.btndownload).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call reads the intent of
        // its own click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void showsNotInstalledAppsInAllAppsOrderInThisAppsColor() throws Exception {
        ExampleGameActivity activity = launch(false);
        idleUntil(() -> dialogShown(activity));

        assertTrue(dialogShown(activity));
        // The storage path is expected to report the type "Firebase". The fallback test expects
        // "Examplesoft" when storage fails.
        verify(analytics).logEvent(eq("more_appsAnalytics"), argThat(b -> "Firebase".equals(b.getString("more_appstype"))));
        // com.example.installed is installed by launch and is expected to be absent. The first
        // expected name is exactly 50 characters and ends mid-word.
        assertEquals(List.of("Racing Rivals: The Very Long Name Of A Street Raci", "Puzzle", "Older", "Any Age"),
                listedNames(activity));
        // The layout background must be a ColorDrawable with the color given for this app.
        assertEquals(Color.parseColor("#1B5E20"),
                ((ColorDrawable) activity.moreApps.dialog.findViewById(R.id.rllayout).getBackground()).getColor());
        // In the default portrait configuration, one card per row is expected.
        assertEquals(1, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void kidsModeListsOnlyCoppaAppsUpToThisAppsAgeAndDownloadsFromLink() throws Exception {
        ExampleGameActivity activity = launch(true);
        idleUntil(() -> dialogShown(activity));

        // In kids mode only these two entries remain, out of the four listed without it.
        assertEquals(List.of("Puzzle", "Any Age"), listedNames(activity));
        // In kids mode no referrer client is created, so the install referrer is never checked.
        assertNull(activity.moreApps.referrerClient);
        // The "land" qualifier is expected to give two columns.
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        // Position 1 is "Any Age". Its plain store link is expected.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.anyage", download(activity, 1));
    }

    @Test
    public void downloadOpensUtmLinkElseLink() throws Exception {
        ExampleGameActivity activity = launch(false);
        idleUntil(() -> dialogShown(activity));

        // Racing has a utm link, which is used, with its '=' encoded as %3D. Puzzle has none, so
        // its plain link is used.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.racing&referrer=utm_source%3Dmoreapps",
                download(activity, 0));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", download(activity, 1));
    }

    @Test
    public void closeClearsIsOpenAndDismisses() throws Exception {
        ExampleGameActivity activity = launch(false);
        idleUntil(() -> dialogShown(activity));

        activity.moreApps.dialog.findViewById(R.id.btnclose).performClick();
        assertFalse(dialogShown(activity));
        // getBoolean defaults to true here, so a missing key fails the check just like an
        // unchanged one.
        assertFalse(activity.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE).getBoolean("isopen", true));
    }
}
