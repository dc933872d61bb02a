/*
 * Robolectric tests that each give the dialog nothing to show: no storage bucket, every app
 * installed, an empty list, a malformed file, or a missing all-apps file. assertStorePageOpened
 * expects the same outcome every time: a VIEW intent for the developer's store page, the progress
 * dialog hidden, no dialog shown other than ProgressDialogs, and the open mark cleared.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3: each way of having nothing to show opens the store page instead of the dialog. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsFallbackTest extends DialogTestBase {
    /**
     * The page expected when the storage files were reachable. The no-bucket test expects the same
     * page without hl=en.
     */
    static final String STORE = "https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en";

    static void assertStorePageOpened(ExampleGameActivity activity, String link) throws Exception {
        // Peeking leaves the intent queued for the get below.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        assertFalse(activity.moreApps.pd.isShowing());
        // Any shown dialog that is not a progress dialog would mean the list dialog appeared.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue(shown instanceof ProgressDialog);
        }
        assertFalse(activity.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE).getBoolean("isopen", true));
    }

    @Test
    public void storageLookupFailsThenFixedUrlIsUnreachable() throws Exception {
        // Must be set before launch, which reads bucket in initFirebase. With no bucket,
        // getDownloadUrl fails.
        bucket = null;
        ExampleGameActivity activity = launch(false);
        assertStorePageOpened(activity, "https://play.google.com/store/apps/developer?id=Sample+Studio");
        verify(analytics).logEvent(eq("more_appsAnalytics"), argThat(b -> "Examplesoft".equals(b.getString("more_appstype"))));
    }

    @Test
    public void everyListedAppInstalled() throws Exception {
        // The only entry for this package is the one launch installs, so nothing is left to list.
        files.put(MORE_APPS, "{\"MoreApps\": [{\"org.cocos2dx.lib\": [{\"bundle_name\": \"com.example.installed\"}]}]}");
        assertStorePageOpened(launch(false), STORE);
    }

    @Test
    public void emptyMoreAppsArray() throws Exception {
        files.put(MORE_APPS, "{\"MoreApps\": []}");
        assertStorePageOpened(launch(false), STORE);
    }

    @Test
    public void malformedMoreAppsFile() throws Exception {
        // The JSON is cut off after the array opens, so parsing fails.
        files.put(MORE_APPS, "{\"MoreApps\": [");
        assertStorePageOpened(launch(false), STORE);
    }

    @Test
    public void httpErrorForAllAppsFile() throws Exception {
        // With the key removed, the server answers this file with 404.
        files.remove(ALL_APPS);
        assertStorePageOpened(launch(false), STORE);
    }
}
