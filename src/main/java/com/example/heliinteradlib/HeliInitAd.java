/*
 * Fetches one interstitial ad from a remote service, downloads its image and hands it to the
 * caller through HeliInterAdListener, while counting in SharedPreferences how many times each
 * advertised package has been shown. HeliLoadAd is the entry point. getlocalbanner reuses the ad
 * cached in the static arrAdInter until its count reaches REFRESH_RATE or the app gets installed,
 * and then getlocalbanner_random asks for a replacement ad. The list, REFRESH_RATE and the
 * per-package counts are shared by all instances. AdClickNative reports a click and opens the
 * advertised app's store page.
 */
package com.example.heliinteradlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HeliInitAd {
    /**
     * Replaced on every HeliLoadAd call; used for preferences, the package manager, Picasso and
     * starting activities.
     */
    Context context;
    String app_img_native;
    /**
     * Static, so the cached ad survives across instances and calls; the code only reads index 0,
     * and an empty list is what triggers a fresh request in getlocalbanner. Listeners receive this
     * list object itself, not a copy.
     */
    public static ArrayList<InterItems> arrAdInter = new ArrayList<>();
    /**
     * Copied from the latest successful response before being put into an InterItems; each later
     * response overwrites them.
     */
    String banner_package, app_name, app_desc, app_img;
    /**
     * In-memory copy of the stored view count for the current ad's package. HeliLoadAd resets it
     * to 0, and that value is compared against REFRESH_RATE when a package has no stored count
     * yet.
     */
    private int heli_banner_view;
    // Number of views of one ad before another one is fetched
    public static int REFRESH_RATE = 5;
    /**
     * Reopened on each getlocalbanner and getlocalbanner_random call; keys are "heli_key_" plus
     * the advertised package name, values are view counts.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    // Picasso holds its target only weakly
    private Target target;
    /**
     * Service endpoints for the first ad, a replacement ad and click reporting; each is sent a
     * single packagename form parameter.
     */
    String APIHBANNER = "http://adservice.example/inter_adservice/interad.php";
    String APIHBANNER_RANDOM = "http://adservice.example/inter_adservice/interad_random.php";
    String APIHCLICKCOUNT = "http://adservice.example/inter_adservice/updateclickcount_native.php";

    //    From here listeners of interface
    private HeliInterAdListener listener = null;

    /**
     * Callbacks run from the HTTP and Picasso handlers. onInterAdReady gets a status text when a
     * request starts, onInterAdLoaded gets the shared ad list once the image is decoded, and
     * onInterAdError gets the server's message when status is not 1. Network failures and
     * malformed JSON reach none of them.
     */
    public interface HeliInterAdListener {

        void onInterAdLoaded(ArrayList<InterItems> arr_InterItems);

        void onInterAdReady(String status);

        void onInterAdError(String errorMessage);
    }

    /**
     * Set this before HeliLoadAd to receive anything; most view-count updates also sit inside the
     * listener checks, so without a listener they are skipped.
     */
    public void setHeliInterAdListener(HeliInterAdListener listener) {
        this.listener = listener;
    }
    //    To here listeners of interface

    public HeliInitAd(Context context) {
        // HeliLoadAd replaces this context, so the one passed here is only used until then.
        this.context = context;


    }

    /**
     * Clears the in-memory count so a package with no stored count starts from 0, swaps in the
     * given context, and passes pkgname on unchanged.
     */
    public void HeliLoadAd(Context context, String pkgname) {
        this.heli_banner_view = 0;
        this.context = context;
        getlocalbanner(pkgname);
    }

    /**
     * Chooses between showing the cached ad and fetching one. With an empty arrAdInter it requests
     * an ad for pkgname; otherwise pkgname is unused and the cached ad's stored count decides.
     * Example with REFRESH_RATE 5: a stored count of 4 passes 4 < 5, so the ad is reported and the
     * count becomes 5; on the next call 5 < 5 fails and getlocalbanner_random is asked for a new
     * ad.
     */
    public void getlocalbanner(String pkgname) {
        sp = context.getSharedPreferences("heli_inter_prefs",
                Context.MODE_PRIVATE);
        editor = sp.edit();
        if (arrAdInter.isEmpty()) {
            RequestParams rp = new RequestParams();
            rp.put("packagename", pkgname);
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.post(APIHBANNER, rp, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    if (listener != null) {
                        listener.onInterAdReady("loading..");
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        if (status != 1) {
                            if (listener != null) {
                                listener.onInterAdError(response.getString("message"));
                            }
                        } else {
                            // Only the first element of interads is used; an empty array throws
                            // JSONException, which is only printed.
                            JSONObject interad = response.getJSONArray("interads")
                                    .getJSONObject(0);

                            banner_package = interad.getString("app_package");
                            app_name = interad.getString("app_name");
                            app_desc = interad.getString("app_desc");
                            app_img = interad.getString("app_img");
                            app_img_native = interad.getString("app_img_native");
                            // Overwrites the static default for every instance; later comparisons
                            // against the view count read this value.
                            REFRESH_RATE = interad.getInt("refresh_rate");

                            final InterItems obj_InterItems = new InterItems();
                            // A known package gets its stored count plus one. A new package is
                            // stored as 0, and heli_banner_view keeps its current value, which is
                            // 0 right after HeliLoadAd.
                            if (sp.contains("heli_key_" + banner_package)) {
                                heli_banner_view = sp.getInt("heli_key_"
                                        + banner_package, 0);
                                heli_banner_view++;
                                editor.putInt("heli_key_"
                                        + banner_package, heli_banner_view);
                                editor.commit();
                            } else {
                                editor.putInt("heli_key_"
                                        + banner_package, 0);
                                editor.commit();
                            }
                            // The ad is shown only while its count is below REFRESH_RATE and the
                            // app is not installed on the device; otherwise the service is asked
                            // for a different ad, using this package.
                            if (heli_banner_view < REFRESH_RATE && !appInstalledOrNot(banner_package)) {
                                obj_InterItems.setBanner_package(banner_package);
                                obj_InterItems.setApp_name(app_name);
                                obj_InterItems.setApp_desc(app_desc);
                                obj_InterItems.setApp_img(app_img);
                                obj_InterItems.setApp_img_native(app_img_native);
                                // The ad enters arrAdInter only once the bitmap arrives, so when
                                // the image fails nothing is cached and the next call requests
                                // again.
                                Picasso.with(context).load(app_img).into(target = new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        obj_InterItems.setApp_bmp(bitmap);
                                        arrAdInter.add(obj_InterItems);

                                        if (listener != null) {
                                            listener.onInterAdLoaded(arrAdInter);
                                            // The key already exists at this point, so the count
                                            // is raised again here. A package seen before thus
                                            // gains 2 per display (3 becomes 5), while a new one
                                            // goes from 0 to 1.
                                            if (sp.contains("heli_key_"
                                                    + arrAdInter.get(0).getBanner_package())) {
                                                heli_banner_view = sp
                                                        .getInt("heli_key_"
                                                                + arrAdInter.get(0).getBanner_package(), 0);
                                                heli_banner_view++;
                                                editor.putInt("heli_key_"
                                                        + arrAdInter.get(0).getBanner_package(), heli_banner_view);
                                                editor.commit();
                                            } else {
                                                editor.putInt("heli_key_"
                                                        + arrAdInter.get(0).getBanner_package(), heli_banner_view);
                                                editor.commit();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }


                                });
                            } else {
                                getlocalbanner_random(banner_package);
                            }

                        }
                    } catch (JSONException e) {
                        // Missing keys or wrong value types end here with no listener call.
                        e.printStackTrace();
                    }
                }

                // HTTP failures are ignored; nothing gets cached, so the next call sends the
                // request again.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                }

                @Override
                public void onFinish() {
                }
            });

        } else {
            // Without a stored key, heli_banner_view keeps whatever value it already holds in
            // memory.
            if (sp.contains("heli_key_" + arrAdInter.get(0).getBanner_package())) {
                heli_banner_view = sp.getInt("heli_key_"
                        + arrAdInter.get(0).getBanner_package(), 0);
            }
            if (heli_banner_view < REFRESH_RATE && !appInstalledOrNot(arrAdInter.get(0).getBanner_package()))
            {
                if(listener != null) {
                    listener.onInterAdLoaded(arrAdInter);
                    // The count rises only when a listener receives the ad; a missing key is
                    // written as 0.
                    if (sp.contains("heli_key_"
                            + arrAdInter.get(0).getBanner_package())) {
                        heli_banner_view = sp
                                .getInt("heli_key_"
                                        + arrAdInter.get(0).getBanner_package(), 0);
                        heli_banner_view++;
                        editor.putInt("heli_key_"
                                + arrAdInter.get(0).getBanner_package(), heli_banner_view);
                        editor.commit();
                    } else {
                        editor.putInt("heli_key_"
                                + arrAdInter.get(0).getBanner_package(), 0);
                        editor.commit();
                    }
                }
            }else {
                // The cached ad stays in arrAdInter until a replacement image has loaded.
                getlocalbanner_random(arrAdInter.get(0).getBanner_package());
            }

        }
    }
    /**
     * Requests a replacement ad, sending the package of the ad being replaced. Unlike
     * getlocalbanner, it neither reads refresh_rate nor checks a view count; the new ad's count is
     * set to 0 once its image arrives.
     */
    public void getlocalbanner_random(String exist_pkgname) {
        sp = context.getSharedPreferences("heli_inter_prefs",
                Context.MODE_PRIVATE);
        editor = sp.edit();

        RequestParams rp = new RequestParams();
        rp.put("packagename", exist_pkgname);

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        asyncHttpClient.post(APIHBANNER_RANDOM, rp, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onInterAdReady("loading in random..");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {

                try {

                    int status = response.getInt("status");
                    if (status != 1) {
                        if (listener != null) {
                            listener.onInterAdError(response.getString("message"));
                        }
                    } else {
                        JSONObject interad = response.getJSONArray("interads")
                                .getJSONObject(0);

                        banner_package = interad.getString("app_package");
                        app_name = interad.getString("app_name");
                        app_desc = interad.getString("app_desc");
                        app_img = interad.getString("app_img");
                        app_img_native = interad.getString("app_img_native");

                        final InterItems obj_InterItems = new InterItems();
                        // An installed app is never shown: the request is repeated with that
                        // package, and this goes on for as long as the service keeps returning
                        // installed apps.
                        if (appInstalledOrNot(banner_package)) {

                            getlocalbanner_random(banner_package);

                        } else {

                            obj_InterItems.setBanner_package(banner_package);
                            obj_InterItems.setApp_name(app_name);
                            obj_InterItems.setApp_desc(app_desc);
                            obj_InterItems.setApp_img(app_img);
                            obj_InterItems.setApp_img_native(app_img_native);

                            Picasso.with(context).load(app_img).into(target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    obj_InterItems.setApp_bmp(bitmap);
                                    // The old item is removed from the list object listeners
                                    // already hold, and a fresh list is then assigned, so
                                    // arrAdInter ends up holding only the new ad.
                                    if(!arrAdInter.isEmpty())
                                    {
                                        arrAdInter.remove(0);
                                        arrAdInter = new ArrayList<>();
                                    }
                                    arrAdInter.add(obj_InterItems);

                                    if (listener != null) {
                                        listener.onInterAdLoaded(arrAdInter);
                                        // A replacement starts from a count of 0, so it can be
                                        // shown REFRESH_RATE times before being replaced; the 0 is
                                        // also read back into heli_banner_view.
                                        editor.putInt("heli_key_"
                                                + arrAdInter.get(0).getBanner_package(), 0);
                                        editor.commit();
                                        heli_banner_view = sp
                                                .getInt("heli_key_"
                                                        + arrAdInter.get(0).getBanner_package(), 0);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    // Here an image failure is shown to the user, and the previous
                                    // ad stays cached.
                                    Toast.makeText(context, "Inter Ad Image Load Failed", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {

            }

            @Override
            public void onFinish() {
            }
        });


    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device, which
     * is the only case that returns false.
     */
    boolean appInstalledOrNot(String pkgname) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reports the click without waiting for the response, then opens the package's store page
     * through the market scheme, falling back to the web store page when no app handles that
     * scheme.
     */
    public void AdClickNative(String app_pkg) {
        updateAdClick(app_pkg);
        try {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + app_pkg)));

        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + app_pkg)));
        }
    }

    /**
     * Every callback is empty, so a failed report is neither retried nor surfaced.
     */
    private void updateAdClick(String pkgname) {
        RequestParams rp = new RequestParams();
        rp.put("packagename", pkgname);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        asyncHttpClient.post(APIHCLICKCOUNT, rp, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

}
