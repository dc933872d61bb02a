/*
 * Shows a dialog of other apps listed in two remote JSON files, keeping only apps not installed on
 * the device. showMoreAppDialog resolves both file URLs through Firebase Storage, with fixed
 * fallbacks. getData fetches the first file and collects uninstalled bundle names, and
 * getAllAPPSData fetches the second, filters its entries into the parallel lists behind
 * MoreAppsAdapter and shows the dialog. Instance fields carry URLs, lists, views and the progress
 * dialog between these callbacks. Each handled failure dismisses the progress dialog, clears the
 * "isopen" preference and opens moreAppsLink instead.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppsDialogBox {
    /**
     * When true, showMoreAppDialog and row taps skip the install-referrer check, getAllAPPSData
     * keeps only IsCoppa "YES" entries within the age limit, and taps open the plain Link. Set it
     * before calling showMoreAppDialog, since it is read during the fetch and on each tap.
     */
    public boolean iskids = false;

    /**
     * Builds the dialog but does not show it. It is shown only at the end of getAllAPPSData, once
     * the filtered list is ready. The "more apps" URL and the "all apps" URL are resolved in
     * parallel below. allapp_url is read only after the first JSON has been fetched and parsed, and
     * only once its lookup has finished.
     */
    public void showMoreAppDialog(final Activity activity) {
        // Stored in a field because both storage lookup callbacks below log through it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);


        // The referrer read is handed to a background thread, so this returns at once and does not
        // delay the lookups below.
        if (!iskids) {
            checkInstallReferrer(activity);
        }
        // The default Firebase app is initialised before the Storage instance is taken, which both
        // URL lookups use.
        FirebaseApp.initializeApp(activity);
        storage = FirebaseStorage.getInstance();
        StorageReference pathReference = storage.getReference().child("itn_nutbolt_android_more_apps.json");
        // On success the Firebase download URL becomes url, the JSON source for getData; the
        // failure handler below does the same setup with a fixed fallback URL and a store link
        // without the language parameter.
        pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                System.out.println("URL : 0" + uri.toString());
                url = uri.toString();

                Bundle bundle = new Bundle();
                bundle.putString("more_appsClick", "MoreApps");
                bundle.putString("more_appstype", "Firebase");
                firebaseAnalytics.logEvent("more_appsAnalytics", bundle);

                // These fields must be set before getData runs: getData reads url, moreAppName and
                // PACKAGE_NAME, and getAllAPPSData reads moreAllApp, PACKAGE_NAME and
                // moreAppsLink.
                PACKAGE_NAME = activity.getPackageName();
                moreAppName = activity.getResources().getString(R.string.moreAppName);
                moreAllApp = activity.getResources().getString(R.string.moreAllApp);
                moreAppsLink = "https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en";
                Log.d("PackageName", "showMoreAppDialog: " + PACKAGE_NAME);
                // The dialog, its root layout and its RecyclerView are created here but filled and
                // shown only later by getAllAPPSData, which writes the background colour to
                // rllayout and the adapter to recyclerView.
                dialog = new Dialog(activity, R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the close button below is the only way to leave the dialog
                // once it is shown.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.moreapps_layout);
                rllayout = dialog.findViewById(R.id.rllayout);
                recyclerView = dialog.findViewById(R.id.rcmoreapp);
                // getData only shows the progress dialog and queues the request, so the close
                // listener below is attached before Volley delivers any response on the main
                // thread.
                getData(activity, activity);
                Button btnclose = dialog.findViewById(R.id.btnclose);
                btnclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences ismoreopen = activity.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = ismoreopen.edit();
                        editor.putBoolean("isopen", false);
                        // commit writes synchronously, so the flag is saved before the dialog goes
                        // away.
                        editor.commit();
                        dialog.dismiss();
                    }
                });
            }
        });
        pathReference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle any errors
                System.out.println("URL : 1" + exception.getMessage());
                // The more_appstype value records which source supplied the list, so Firebase and
                // fallback loads can be told apart in analytics.
                Bundle bundle = new Bundle();
                bundle.putString("more_appsClick", "MoreApps");
                bundle.putString("more_appstype", "Examplesoft");
                firebaseAnalytics.logEvent("more_appsAnalytics", bundle);
                url = "https://www.examplesoft.example/itn_nutbolt_android_more_apps.json";
                PACKAGE_NAME = activity.getPackageName();
                moreAppName = activity.getResources().getString(R.string.moreAppName);
                moreAllApp = activity.getResources().getString(R.string.moreAllApp);
                moreAppsLink = "https://play.google.com/store/apps/developer?id=Sample+Studio";
                Log.d("PackageName", "showMoreAppDialog: " + PACKAGE_NAME);
                dialog = new Dialog(activity, R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.moreapps_layout);
                rllayout = dialog.findViewById(R.id.rllayout);
                recyclerView = dialog.findViewById(R.id.rcmoreapp);
                getData(activity, activity);
                Button btnclose = dialog.findViewById(R.id.btnclose);
                btnclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences ismoreopen = activity.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = ismoreopen.edit();
                        editor.putBoolean("isopen", false);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
            }
        });

        // This lookup only stores the URL. getData waits for it before getAllAPPSData reads it.
        allappUrlTask = storage.getReference().child("itn_android_all_apps.json").getDownloadUrl();
        allappUrlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                System.out.println("URL : 0" + uri.toString());
                allapp_url = uri.toString();
            }
        });
        allappUrlTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle any errors
                System.out.println("URL : 1" + exception.getMessage());
                // Fallback for the all-apps file, used when its Storage lookup fails.
                allapp_url = "https://www.examplesoft.example/itn_android_all_apps.json";
            }
        });
    }

    /**
     * Created in a lookup callback of showMoreAppDialog, shown by getAllAPPSData and dismissed by
     * the close button.
     */
    Dialog dialog;

    /**
     * Expects a body shaped {moreAppName: [{PACKAGE_NAME: [{"bundle_name": ...}, ...]}, ...]}.
     * Each outer element must carry a PACKAGE_NAME array, or getJSONArray throws and the fallback
     * link opens. Both parameters receive the same activity from showMoreAppDialog.
     */
    private void getData(Activity activity, Context c) {
        // pd stays on screen across both requests; getAllAPPSData or a fallback branch dismisses
        // it.
        pd = new ProgressDialog(c);
        pd.setMessage("Loading MoreApps..");
        pd.show();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            System.out.println("Response: " + response);
                            // The lists are rebuilt on each response, so a second call does not
                            // add to the rows of the first.
                            moreapp_isCoppa = new ArrayList<String>();
                            moreapp_name = new ArrayList<String>();
                            moreapp_icon = new ArrayList<String>();
                            moreapps_bundle = new ArrayList<String>();
                            moreapp_link = new ArrayList<String>();
                            mixbundles = new ArrayList<String>();
                            moreapp_account = new ArrayList<String>();
                            moreapps_age = new ArrayList<String>();
                            moreapps_utmlink = new ArrayList<String>();
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray moreapps = jsonObject.getJSONArray(moreAppName);
                            if (moreapps.length() > 0) {
                                // Example: for [{"com.a":
                                // [{"bundle_name":"com.b"},{"bundle_name":"com.c"}]}] with
                                // PACKAGE_NAME "com.a" and com.b installed, mixbundles ends as
                                // ["com.c"]. A bundle listed in two elements is added twice, which
                                // getAllAPPSData tolerates because it only checks for at least one
                                // match.
                                for (int i = 0; i < moreapps.length(); i++) {
                                    JSONObject obj = moreapps.getJSONObject(i);
                                    JSONArray moreApplist = obj.getJSONArray(PACKAGE_NAME);
                                    System.out.println("ViewPoints" + moreApplist);
                                    if (moreApplist.length() > 0) {
                                        for (int j = 0; j < moreApplist.length(); j++) {
                                            JSONObject moreAppsObject = moreApplist.getJSONObject(j);
                                            PackageManager pm = c.getPackageManager();
                                            // Installed apps are left out, so only apps the user
                                            // does not have reach the second request.
                                            if (isPackageInstalled(moreAppsObject.getString("bundle_name"), pm)) {
                                                //yes is installed
                                                Log.d("Data", "Installed onResponse: " + moreAppsObject.getString("bundle_name"));
                                            } else {
                                                //not is installed
                                                mixbundles.add(moreAppsObject.getString("bundle_name"));
                                                Log.d("Data", "Not Installed onResponse: " + moreAppsObject.getString("bundle_name"));
                                            }
                                        }
                                    } else {
                                        //no moreapps Link Failed
                                        try {
                                            // Each fallback branch here and in getAllAPPSData
                                            // repeats these steps: close the progress dialog,
                                            // reset "isopen" only when it is true, then open
                                            // moreAppsLink in a browser, ignoring any exception
                                            // from starting the activity.
                                            pd.dismiss();
                                            SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                                            if (ismoreopen.getBoolean("isopen", false)) {
                                                SharedPreferences.Editor editor = ismoreopen.edit();
                                                editor.putBoolean("isopen", false);
                                                editor.commit();
                                            }
                                            Log.d("Failed1", "onResponse: ");
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                                            c.startActivity(browserIntent);
                                        } catch (Exception e) {
                                        }
                                        // An empty per-package array opens moreAppsLink instead of
                                        // the dialog and stops scanning the remaining elements.
                                        return;
                                    }
                                }
                                //Check Array of Bundles Like Installed or not
                                Log.d("MixBundleSize", "onResponse: " + mixbundles.size());
                                // The second file is fetched only when something remains to offer;
                                // otherwise the store link opens.
                                if (mixbundles.size() > 0) {
                                    // addOnCompleteListener fires whether the lookup succeeded or
                                    // failed, and right away if it has already finished.
                                    allappUrlTask.addOnCompleteListener(task -> getAllAPPSData(activity, activity, mixbundles));
                                } else {
                                    try {
                                        pd.dismiss();
                                        SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                                        if (ismoreopen.getBoolean("isopen", false)) {
                                            SharedPreferences.Editor editor = ismoreopen.edit();
                                            editor.putBoolean("isopen", false);
                                            editor.commit();
                                        }
                                        Log.d("Failed2", "onResponse: ");
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                                        c.startActivity(browserIntent);
                                    } catch (Exception e) {
                                    }
                                }

                            } else {
                                try {
                                    pd.dismiss();
                                    SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                                    if (ismoreopen.getBoolean("isopen", false)) {
                                        SharedPreferences.Editor editor = ismoreopen.edit();
                                        editor.putBoolean("isopen", false);
                                        editor.commit();
                                    }
                                    Log.d("Failed3", "onResponse: ");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                                    c.startActivity(browserIntent);
                                } catch (Exception e) {
                                }
                            }
                        } catch (JSONException e) {
                            pd.dismiss();
                            SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                            if (ismoreopen.getBoolean("isopen", false)) {
                                SharedPreferences.Editor editor = ismoreopen.edit();
                                editor.putBoolean("isopen", false);
                                editor.commit();
                            }
                            try {
                                Log.d("Failed4", "onResponse: ");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                                c.startActivity(browserIntent);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors from Volley take the same fallback as a bad body.
                pd.dismiss();
                SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                if (ismoreopen.getBoolean("isopen", false)) {
                    SharedPreferences.Editor editor = ismoreopen.edit();
                    editor.putBoolean("isopen", false);
                    editor.commit();
                }
                try {
                    Log.d("Failed5", "onResponse: ");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                    c.startActivity(browserIntent);
                } catch (Exception e) {
                }
            }
        });
        // The static queue is made lazily from the application context, so it does not hold on to
        // the activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(c.getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * the only case reported as false. The result is also left in the field found.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        found = true;
        try {
            packageManager.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Expects {moreAllApp: [{"AppBundleID", "Age", "ColorCode", "Link", "IsCoppa", "AppName",
     * "Icon", "Account", "UTM_Link"}, ...]}. Kept entries follow the order of this array, not of
     * mixbundles, and each appends to all eight lists together, so one index names one app across
     * them.
     */
    private void getAllAPPSData(Activity activity, Context c, List<String> mixbundles) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, allapp_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            moreapp_isCoppa = new ArrayList<String>();
                            moreapp_name = new ArrayList<String>();
                            moreapp_icon = new ArrayList<String>();
                            moreapps_bundle = new ArrayList<String>();
                            moreapp_link = new ArrayList<String>();
                            moreapp_account = new ArrayList<String>();
                            moreapps_age = new ArrayList<String>();
                            moreapps_utmlink = new ArrayList<String>();

                            // pd is dismissed as soon as the body parses; later dismiss calls on
                            // the same dialog have no further effect.
                            JSONObject jsonObject = new JSONObject(response);
                            pd.dismiss();
                            if (mixbundles.size() > 0) {
                                JSONArray allApps = jsonObject.getJSONArray(moreAllApp);
                                String currentAge = "";
                                // First pass: find this app's own entry to take its Age and
                                // ColorCode. If there is no match, currentAge stays "" and WhichColor
                                // keeps its current value.
                                for (int i = 0; i < allApps.length(); i++) {
                                    JSONObject object = allApps.getJSONObject(i);
                                    if (object.getString("AppBundleID").equalsIgnoreCase(PACKAGE_NAME)) {
                                        currentAge = object.getString("Age");
                                        WhichColor = object.getString("ColorCode");
                                        System.out.println("Current Age" + currentAge);
                                        break;
                                    }
                                }
                                // Second pass: an entry is kept when its AppBundleID matches an
                                // uninstalled bundle, ignoring case, and its Link is not blank; in
                                // kids mode it must also have IsCoppa "YES" and an Age no greater
                                // than currentAge.
                                for (int i = 0; i < allApps.length(); i++) {

                                    JSONObject object = allApps.getJSONObject(i);
                                    System.out.println("AllResponse: Object " + object);
                                    // matchCount is only tested for being above zero, so duplicate
                                    // bundle names in mixbundles still yield one row.
                                    int matchCount = 0;
                                    for (int j = 0; j < mixbundles.size(); j++) {
                                        if (object.getString("AppBundleID").equalsIgnoreCase(mixbundles.get(j))) {
                                            matchCount++;
                                            System.out.println("AllResponse: tmp " + object);
                                        }
                                    }
                                    if (matchCount > 0) {
                                        System.out.println("AllResponse: under tmp ");
                                        // A blank Link drops the entry even when its UTM_Link is
                                        // set.
                                        if (!object.getString("Link").trim().isEmpty()) {
                                            System.out.println("AllResponse: under link " + object.getString("Link"));
                                            if (iskids) {
                                                System.out.println("AllResponse: kids " + object.getString("Link"));
                                                // In kids mode an entry whose IsCoppa is not "YES"
                                                // is dropped without any age check.
                                                if (object.getString("IsCoppa").equalsIgnoreCase("YES")) {
                                                    try {
                                                        System.out.println("Ages:" + Integer.parseInt(object.getString("Age")) + "<=" + Integer.parseInt(currentAge));
                                                        // Example: currentAge "6" keeps an entry with Age
                                                        // "4" and drops one with Age "8". If either value is
                                                        // not an integer, such as currentAge "" when this
                                                        // app has no entry, parseInt throws and the catch
                                                        // below keeps the entry.
                                                        if (Integer.parseInt(object.getString("Age")) <= Integer.parseInt(currentAge)) {
                                                            moreapp_name.add(object.getString("AppName"));
                                                            moreapp_icon.add(object.getString("Icon"));
                                                            moreapp_link.add(object.getString("Link"));
                                                            moreapps_bundle.add(object.getString("AppBundleID"));
                                                            moreapp_isCoppa.add(object.getString("IsCoppa"));
                                                            moreapp_account.add(object.getString("Account"));
                                                            moreapps_age.add(object.getString("Age"));
                                                            moreapps_utmlink.add(object.getString("UTM_Link"));
                                                        }
                                                    } catch (Exception ex) {
                                                        // Entries whose ages cannot be compared are kept
                                                        // rather than dropped.
                                                        System.out.println("Ages:ERROR" + appage + " => " + object.getString("Age"));
                                                        moreapp_name.add(object.getString("AppName"));
                                                        moreapp_icon.add(object.getString("Icon"));
                                                        moreapp_link.add(object.getString("Link"));
                                                        moreapps_bundle.add(object.getString("AppBundleID"));
                                                        moreapp_isCoppa.add(object.getString("IsCoppa"));
                                                        moreapp_account.add(object.getString("Account"));
                                                        moreapps_age.add(object.getString("Age"));
                                                        moreapps_utmlink.add(object.getString("UTM_Link"));
                                                    }
                                                }
                                            } else {
                                                System.out.println("AllResponse: non kids " + object.getString("Link"));
                                                moreapp_name.add(object.getString("AppName"));
                                                moreapp_icon.add(object.getString("Icon"));
                                                moreapp_link.add(object.getString("Link"));
                                                moreapps_bundle.add(object.getString("AppBundleID"));
                                                moreapp_isCoppa.add(object.getString("IsCoppa"));
                                                moreapp_account.add(object.getString("Account"));
                                                moreapps_age.add(object.getString("Age"));
                                                moreapps_utmlink.add(object.getString("UTM_Link"));
                                            }
                                        }
                                    }
                                }
                                // WhichColor tints the dialog background here and each row's
                                // button in the adapter, so it must be settled before the adapter
                                // is built.
                                if (WhichColor != null) {
                                    rllayout.setBackgroundColor(Color.parseColor(WhichColor));
                                }
                                // The adapter keeps references to these list objects rather than
                                // copies; a later getAllAPPSData call builds new lists and a new
                                // adapter.
                                adapter = new MoreAppsAdapter(activity, c, moreapp_name, moreapps_bundle, moreapp_icon, moreapp_link, moreapp_isCoppa, moreapps_utmlink);
                                RecyclerView.LayoutManager mLayoutManager;
                                // Two columns in landscape and one in portrait, fixed at the
                                // orientation the dialog was built in.
                                if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    mLayoutManager = new GridLayoutManager(c, 2);
                                } else {
                                    mLayoutManager = new GridLayoutManager(c, 1);
                                }
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                                pd.dismiss();
                                // The dialog is shown only here; it can open with zero rows when
                                // every matched entry had a blank Link or failed the kids checks.
                                dialog.show();

                            } else {
                                try {
                                    pd.dismiss();
                                    SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                                    if (ismoreopen.getBoolean("isopen", false)) {
                                        SharedPreferences.Editor editor = ismoreopen.edit();
                                        editor.putBoolean("isopen", false);
                                        editor.commit();
                                    }
                                    Log.d("Failed2", "onResponse: ");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                                    c.startActivity(browserIntent);
                                } catch (Exception e) {
                                }
                            }
                        } catch (JSONException e) {
                            pd.dismiss();
                            SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                            if (ismoreopen.getBoolean("isopen", false)) {
                                SharedPreferences.Editor editor = ismoreopen.edit();
                                editor.putBoolean("isopen", false);
                                editor.commit();
                            }
                            try {
                                Log.d("Failed41", "onResponse: ");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                                c.startActivity(browserIntent);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                SharedPreferences ismoreopen = c.getSharedPreferences("ismoreopen", Context.MODE_PRIVATE);
                if (ismoreopen.getBoolean("isopen", false)) {
                    SharedPreferences.Editor editor = ismoreopen.edit();
                    editor.putBoolean("isopen", false);
                    editor.commit();
                }
                try {
                    Log.d("Failed5", "onResponse: ");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsLink));
                    c.startActivity(browserIntent);
                } catch (Exception e) {
                }
            }
        });
        // Shares the static queue with getData.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(c.getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

    /**
     * Parallel lists: index i in each describes the same app, filled together by getAllAPPSData.
     */
    private List<String> moreapp_isCoppa;
    private List<String> moreapp_name;
    private List<String> moreapp_icon;
    private List<String> moreapps_bundle;
    /**
     * Bundle names from the first file that are not installed; rebuilt in getData and passed to
     * getAllAPPSData.
     */
    private List<String> mixbundles;
    private List<String> moreapps_age;
    private List<String> moreapp_link;
    private List<String> moreapp_account;
    private List<String> moreapps_utmlink;
    private RecyclerView recyclerView;
    private MoreAppsAdapter adapter;
    /**
     * URL of the first JSON file, set in a lookup callback before getData reads it.
     */
    private String url;
    private String currentVersion;
    /**
     * URL of the all-apps JSON file, set by the listeners on allappUrlTask.
     */
    private String allapp_url;
    /**
     * One queue for the whole app, made on first use: its dispatcher threads run for as long as
     * the app does.
     */
    private static RequestQueue requestQueue;
    /**
     * Kept so getData can chain getAllAPPSData onto completion of the all-apps lookup.
     */
    private Task<Uri> allappUrlTask;
    /**
     * Created by getData and dismissed by whichever callback ends the load.
     */
    ProgressDialog pd;
    RelativeLayout rllayout;
    /**
     * Scratch result for isPackageInstalled.
     */
    boolean found;

    /**
     * Browser target for each fallback branch, set in the lookup callbacks of showMoreAppDialog.
     * These fields are static, so all instances share them and the latest assignment wins.
     */
    public static String moreAppsLink;
    /**
     * moreAppName names the outer array in the first file and moreAllApp the app array in the
     * second; both come from string resources.
     */
    public static String moreAppName;
    public static String moreAllApp;
    public static String appage;
    public static String moreJsonLink;
    /**
     * This app's package name: the key for its list in the first file and the AppBundleID matched
     * for Age and ColorCode in the second.
     */
    String PACKAGE_NAME;
    /**
     * Default colour until this app's entry in the second file supplies a ColorCode.
     */
    String WhichColor = "#0D47A1";
    private String TAG = "UPVC";

    /**
     * Binds one row per app from the parallel lists; getItemCount uses moreapp_name and binding
     * reads each list by the same position, so every list passed in must be at least that long.
     */
    public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.MyViewHolder> {
        private Context mContext;

        Activity activity;

        /**
         * Holds the row views found in R.layout.moreapp_custlayout.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView moreapp_title;
            public ImageView moreapp_icon;
            public Button moreapp_btn;
            public CardView moreapp_card;
            public RelativeLayout moreapp_layout;

            public MyViewHolder(View view) {
                super(view);
                moreapp_title = view.findViewById(R.id.tvappname);
                moreapp_icon = view.findViewById(R.id.imgappicon);
                moreapp_btn = view.findViewById(R.id.btndownload);
                moreapp_card = view.findViewById(R.id.cdmoreapp);
                moreapp_layout = view.findViewById(R.id.rlmoreapp);
            }
        }

        private List<String> moreapp_name;
        private List<String> moreapp_icon;
        private List<String> moreapps_bundle;
        private List<String> moreapp_link;
        private List<String> moreapp_isCoppa;
        private List<String> moreapps_utmlink;

        public MoreAppsAdapter(Activity activity, Context mContext, List<String> moreapp_name, List<String> moreapps_bundle, List<String> moreapp_icon, List<String> moreapp_link, List<String> moreapp_isCoppa, List<String> moreapps_utmlink) {
            this.mContext = mContext;
            this.moreapp_name = moreapp_name;
            this.moreapps_bundle = moreapps_bundle;
            this.moreapp_icon = moreapp_icon;
            this.moreapp_link = moreapp_link;
            this.activity = activity;
            this.moreapp_isCoppa = moreapp_isCoppa;
            this.moreapps_utmlink = moreapps_utmlink;
        }

        @Override
        public MoreAppsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView adds the row to its parent
            // itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.moreapp_custlayout, parent, false);

            return new MoreAppsAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MoreAppsAdapter.MyViewHolder holder, final int position) {
            // Names over 50 characters are cut to their first 50: a 60-character name shows
            // characters 0 to 49.
            String moreappname = moreapp_name.get(position);

            if (moreappname.length() > 50) {
                holder.moreapp_title.setText(moreappname.substring(0, 50));
            } else {
                holder.moreapp_title.setText(moreapp_name.get(position));
            }

            holder.moreapp_icon.layout(0, 0, 0, 0);
            // Orientation is read at bind time and captured for the async callbacks, which size
            // the icon to 150 by 150 pixels in landscape and 120 by 120 in portrait.
            final int orientation = mContext.getResources().getConfiguration().orientation;
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // The Icon value is first tried as a Firebase Storage path; if that lookup fails, the
            // failure handler loads it from the web instead.
            StorageReference pathReference = storage.getReference().child(moreapp_icon.get(position));
            pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    System.out.println("App ICON Data : 0" + uri.toString());
                    // The row may have been reused for another app while the lookup ran.
                    if (holder.getBindingAdapterPosition() != position) {
                        return;
                    }
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Glide.with(mContext)
                                .load(uri.toString())
                                .override(150, 150)
                                .into(holder.moreapp_icon);
                    } else {
                        Glide.with(mContext)
                                .load(uri.toString())
                                .override(120, 120)
                                .into(holder.moreapp_icon);
                    }
                }
            });
            pathReference.getDownloadUrl().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle any errors
                    System.out.println("App ICON Data : 1" + exception.getMessage());
                    if (holder.getBindingAdapterPosition() != position) {
                        return;
                    }
                    // An Icon value that already contains the fixed host is loaded as it is; any
                    // other value is treated as a path and prefixed with that host, so
                    // "icons/a.png" becomes the host URL followed by "icons/a.png".
                    if (moreapp_icon.get(position).contains("examplesoft.example/")) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Glide.with(mContext)
                                    .load(moreapp_icon.get(position))
                                    .override(150, 150)
                                    .into(holder.moreapp_icon);
                        } else {
                            Glide.with(mContext)
                                    .load(moreapp_icon.get(position))
                                    .override(120, 120)
                                    .into(holder.moreapp_icon);

                        }
                    } else {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Glide.with(mContext)
                                    .load("https://www.examplesoft.example/" + moreapp_icon.get(position))
                                    .override(150, 150)
                                    .into(holder.moreapp_icon);
                        } else {
                            Glide.with(mContext)
                                    .load("https://www.examplesoft.example/" + moreapp_icon.get(position))
                                    .override(120, 120)
                                    .into(holder.moreapp_icon);

                        }
                    }
                }
            });

            // Button colour comes from WhichColor, which getAllAPPSData settles before creating
            // the adapter.
            if (WhichColor != null) {
                holder.moreapp_btn.setBackgroundColor(Color.parseColor(WhichColor));
            }

            holder.moreapp_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside kids mode a non-blank UTM_Link takes priority over Link; in kids
                    // mode Link is used. Any exception, such as no activity able to open the URL,
                    // is caught, which also skips the analytics calls after it.
                    try {
                        System.out.println("UTMLINK:" + moreapps_utmlink.get(position));
                        if (!iskids) {
                            if (!moreapps_utmlink.get(position).trim().isEmpty()) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreapps_utmlink.get(position)));
                                mContext.startActivity(browserIntent);
                            } else {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreapp_link.get(position)));
                                mContext.startActivity(browserIntent);
                            }

                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreapp_link.get(position)));
                            mContext.startActivity(browserIntent);
                        }
                        Log.d("MoreApps", "onClick: " + moreapp_link.get(position));
                        // Analytics and the referrer check run after the link opens, on each tap.
                        addFireBase(activity);
                        if (!iskids) {
                            checkInstallReferrer(activity);
                        }

                    } catch (Exception e) {

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count follows moreapp_name.
            return moreapp_name.size();
        }
    }

    /**
     * Holds the most recent client; each checkInstallReferrer call that gets past the preference
     * check builds a new one.
     */
    InstallReferrerClient referrerClient;

    void checkInstallReferrer(Activity activity) {
        // getPreferences uses this activity's own preference file, so the flag is tracked per
        // activity class.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        if (prefs.getBoolean(prefKey, false)) {
            // The Install Referrer data has already been read in.
            return;
        }
        referrerClient = InstallReferrerClient.newBuilder(activity).build();
        // Copied to a local so the background task uses the client from this call even if a later
        // call replaces the field. The task runs on backgroundExecutor's single thread, and
        // exceptions from starting the connection are swallowed.
        InstallReferrerClient client = referrerClient;
        // The Install Referrer data has not been read in yet, so start reading the data.
        backgroundExecutor.execute(() -> {
            try {
                getInstallReferrerFromClient(client, activity);
            } catch (Exception e) {
            }
        });
    }

    /**
     * prefKey is set only on OK. FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE and a RemoteException
     * leave it false, so the next call tries again. endConnection is called on each of these paths.
     */
    void getInstallReferrerFromClient(InstallReferrerClient referrerClient, Activity activity) {
        // startConnection returns at once; the result arrives later in
        // onInstallReferrerSetupFinished.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerResponse.OK:
                        // Connection established.
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            referrerClient.endConnection();
                            return;
                        }
                        // The referrer string goes to trackInstallReferrer, and the flag is
                        // written only after getInstallReferrer has returned.
                        String referrerUrl = response.getInstallReferrer();
                        trackInstallReferrer(referrerUrl, activity);
                        // apply writes in the background; once stored, the flag stops
                        // checkInstallReferrer from starting another connection.
                        activity.getPreferences(Context.MODE_PRIVATE).edit()
                                .putBoolean(prefKey, true)
                                .apply();

                        referrerClient.endConnection();
                        break;
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });


    }

    /**
     * Hands the referrer to the Analytics campaign receiver by calling onReceive directly with a
     * built INSTALL_REFERRER intent. Posting to the main looper runs it on the main thread, where
     * a delivered broadcast would run.
     */
    private void trackInstallReferrer(String referrerUrl, Activity activity) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                intent.putExtra("referrer", referrerUrl);
                intent.putExtra("MoreApps_Click", "Cursive Game");
                receiver.onReceive(activity, intent);
            }
        });


    }

    /**
     * Same as trackInstallReferrer, but feeds the Tag Manager referrer receiver instead.
     */
    private void trackInstallReferrerforGTM(String referrerUrl, Activity activity) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InstallReferrerReceiver receiver = new InstallReferrerReceiver();
                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                intent.putExtra("referrer", referrerUrl);
                intent.putExtra("MoreApps_Click", "Cursive Game");
                receiver.onReceive(activity, intent);
            }
        });


    }

    private final String prefKey = "checkedInstallReferrer";
    /**
     * One worker thread runs the referrer connection start and the dynamic-link callbacks in the
     * order they are submitted.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    FirebaseAnalytics firebaseAnalytics;
    FirebaseStorage storage;

    /**
     * Reads any pending dynamic link from the activity's launch intent and, if one exists, logs
     * its utm values as campaign_details and as APP_OPEN. The listeners run on backgroundExecutor,
     * not on the main thread.
     */
    public void addFireBase(Activity activity) {
        FirebaseAnalytics mfirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener(backgroundExecutor, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            // getQueryParameters returns a list, and String.valueOf turns it into
                            // bracketed text: ?utm_source=news gives "[news]", and an absent
                            // parameter gives "[]".
                            String source = String.valueOf(deepLink.getQueryParameters("utm_source"));
                            String campaign = String.valueOf(deepLink.getQueryParameters("utm_campaign"));
                            String medium = String.valueOf(deepLink.getQueryParameters("utm_medium"));
                            if (source != null && campaign != null) {
                                Bundle params = new Bundle();
                                params.putString("source", source);
                                params.putString("medium", medium);
                                params.putString("campaign", campaign);
                                mfirebaseAnalytics.logEvent("campaign_details", params);
                                mfirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
                            }
                        }
                    }
                })
                .addOnFailureListener(backgroundExecutor, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure is only logged; by this point the tap has already opened its
                        // link.
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }


}
