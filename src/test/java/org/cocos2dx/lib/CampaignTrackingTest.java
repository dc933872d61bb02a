/*
 * Robolectric tests of how MoreAppsDialogBox passes on the install referrer and the campaign of a
 * dynamic link. A plain Activity is started after the default FirebaseApp is set up, and then
 * checkInstallReferrer or addFireBase is called on a new MoreAppsDialogBox. installStore registers
 * a fake Play Store referrer service that InstallReferrerClient can bind to and counts how often
 * it is asked. Results are read from ShadowLog lines or from calls on the mocked FirebaseAnalytics
 * that DialogTestBase provides, after idleUntil has let the asynchronous callbacks run.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J6 and J7: the campaign of a dynamic link, and the install referrer handed to the campaign tracker. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingTest extends DialogTestBase {
    /**
     * Package name of the Play Store app, which the referrer client binds to for the referrer
     * service.
     */
    static final String VENDING = "com.android.vending";
    /**
     * Counts calls to the fake service. The once-only test expects 1 after two checks, so the
     * second check must not query the store again.
     */
    int referrerRequests;

    /**
     * Initializes the default FirebaseApp with the current bucket first, then creates, starts and
     * resumes a plain Activity with the given launch intent.
     */
    Activity start(Intent launch) {
        initFirebase();
        return Robolectric.buildActivity(Activity.class, launch).setup().get();
    }

    /**
     * Counts log entries under the tag whose message equals the given text exactly, so the
     * "referrer: " prefix and the whole query string must match.
     */
    static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> message.equals(item.msg)).count();
    }

    /** The store app's referrer service, registered where installreferrer's client looks for it. */
    void installStore(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = VENDING;
        store.versionCode = 80837300;
        // Makes the store package known to the package manager. Without this the client finds no
        // store and reports the service as unavailable.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(VENDING, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = VENDING;
        resolved.serviceInfo.name = service.getClassName();
        // Lets the bind intent resolve to the store's service component. The resolve info must
        // name the same package and class as the component.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), resolved);
        // Makes bindService hand back this binder for the component, so the client's request
        // reaches the method below in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // The Bundle answers each request with the given referrer under the
                // "install_referrer" key, which the client reads.
                referrerRequests++;
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    @Test
    public void installReferrerReachesCampaignTrackerOnce() throws Exception {
        installStore("utm_source=moreapps&utm_medium=dialog");
        Activity activity = start(new Intent());
        MoreAppsDialogBox moreApps = new MoreAppsDialogBox();
        moreApps.checkInstallReferrer(activity);
        // Waits until the receiver has logged the referrer, since the bind and the reply arrive
        // through the main looper.
        idleUntil(() -> logged("CampaignTrackingReceiver", "referrer: utm_source=moreapps&utm_medium=dialog") == 1);

        assertEquals(1, logged("CampaignTrackingReceiver", "referrer: utm_source=moreapps&utm_medium=dialog"));
        // The preference "checkedInstallReferrer" in the activity's own preferences is expected to
        // be set once a referrer has been delivered.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false));
        InstallReferrerClient client = moreApps.referrerClient;
        moreApps.checkInstallReferrer(activity);
        // Runs anything the second call posted, so the checks below see its full effect.
        shadowOf(Looper.getMainLooper()).idle();
        // Same client and still one service request: the test expects the second check to neither
        // create a client nor query the store.
        assertSame(client, moreApps.referrerClient);
        assertEquals(1, referrerRequests);
    }

    @Test
    public void noStoreLeavesReferrerUncheckedAndTriesAgain() throws Exception {
        // Makes Log.isLoggable true at verbose level for the client's tag, so its verbose
        // messages, including the unavailable-service line counted below, pass its loggability
        // check.
        ShadowLog.setLoggable("InstallReferrerClient", Log.VERBOSE);
        Activity activity = start(new Intent());
        MoreAppsDialogBox moreApps = new MoreAppsDialogBox();
        moreApps.checkInstallReferrer(activity);
        // Two checks with no store installed are expected to give two unavailable lines, which
        // shows that each call tries again.
        moreApps.checkInstallReferrer(activity);
        idleUntil(() -> logged("InstallReferrerClient", "Install Referrer service unavailable on device.") == 2);

        assertEquals(2, logged("InstallReferrerClient", "Install Referrer service unavailable on device."));
        // The flag stays false, so a later launch would still ask for the referrer.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false));
    }

    @Test
    public void dynamicLinkCampaignIsLogged() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW);
        // Puts a DynamicLinkData into the intent under the extra that Firebase Dynamic Links
        // reads. The link carries the three utm parameters that are checked below.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null,
                        "https://example.com/play?utm_source=news&utm_medium=email&utm_campaign=spring", 0, 0L, null, null),
                launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        new MoreAppsDialogBox().addFireBase(start(launch));
        // Two invocations are expected in total: campaign_details and APP_OPEN, one each.
        idleUntil(() -> mockingDetails(analytics).getInvocations().size() == 2);

        for (String event : new String[] {"campaign_details", FirebaseAnalytics.Event.APP_OPEN}) {
            // Each event's bundle must hold the utm values in brackets. For example,
            // utm_source=news is expected as source "[news]".
            verify(analytics).logEvent(eq(event), argThat(b -> "[news]".equals(b.getString("source"))
                    && "[email]".equals(b.getString("medium")) && "[spring]".equals(b.getString("campaign"))));
        }
    }

    @Test
    public void noDynamicLinkLogsNothing() throws Exception {
        new MoreAppsDialogBox().addFireBase(start(new Intent()));
        // With no link in the intent, the lookup is expected to log this failure under the tag
        // "UPVC".
        idleUntil(() -> logged("UPVC", "getDynamicLink:onFailure") == 1);

        assertEquals(1, logged("UPVC", "getDynamicLink:onFailure"));
        // Only the instance mock is checked here, so calls to the static getInstance do not count
        // as interactions.
        verifyNoInteractions(analytics);
    }
}
