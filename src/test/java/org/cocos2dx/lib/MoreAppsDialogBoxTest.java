package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsDialogBoxTest extends DialogTestBase {

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static List<String> listedNames(ExampleGameActivity activity) {
        RecyclerView list = activity.moreApps.dialog.findViewById(R.id.rcmoreapp);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvappname)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsNotInstalledAppsInAllAppsOrderInThisAppsColor() throws Exception {
        install("com.example.installed");
        ExampleGameActivity activity = launch(false);
        idleUntil(() -> dialogShown(activity));

        assertTrue(dialogShown(activity));
        verify(analytics).logEvent(eq("more_appsAnalytics"), argThat(b -> "Firebase".equals(b.getString("more_appstype"))));
        assertEquals(List.of("Racing Rivals: The Very Long Name Of A Street Raci", "Puzzle", "Older", "Any Age"),
                listedNames(activity));
        assertEquals(Color.parseColor("#1B5E20"),
                ((ColorDrawable) activity.moreApps.dialog.findViewById(R.id.rllayout).getBackground()).getColor());
        RecyclerView list = activity.moreApps.dialog.findViewById(R.id.rcmoreapp);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
