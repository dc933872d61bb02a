/*
 * A minimal game Activity that marks the dialog open in prefs and then shows it with iskids taken
 * from the "kids" extra. The tests check whether the close path and the fallback path clear the
 * mark.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The example: a game's Activity that shows the "more apps" dialog, as a game does from its menu.
 * It marks the dialog open in prefs "ismoreopen"; the dialog's close button or its fallback to the
 * store page clears the mark. A kids' game sets iskids first (here through the "kids" extra).
 */
public class ExampleGameActivity extends Activity {
    MoreAppsDialogBox moreApps = new MoreAppsDialogBox();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commit writes the mark synchronously, before showMoreAppDialog starts.
        getSharedPreferences("ismoreopen", Context.MODE_PRIVATE).edit().putBoolean("isopen", true).commit();
        moreApps.iskids = getIntent().getBooleanExtra("kids", false);
        moreApps.showMoreAppDialog(this);
    }
}
