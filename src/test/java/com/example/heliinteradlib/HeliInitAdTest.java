package com.example.heliinteradlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.example.adservice.AdServiceStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeliInitAdTest {
    private static final String APP = "com.example.hostapp";
    private static final String[] AD_A = {"com.example.ada", "Ad A", "The first ad"};
    private static final String[] AD_B = {"com.example.adb", "Ad B", "The second ad"};

    private Activity activity;
    private AdServiceStub stub;
    private HeliInitAd heliInitAd;
    // what the listener was told, in order
    private final List<String> told = new ArrayList<>();
    private InterItems handed;

    @Before
    public void setUp() {
        // arrAdInter is static and so outlives each test. Clearing it here keeps ads loaded by an
        // earlier test out of this one.
        HeliInitAd.arrAdInter.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (stub != null) {
            stub.stop();
        }
    }

    private void startAd(int refreshRate, String[]... ads) throws Exception {
        stub = new AdServiceStub(refreshRate, ads);
        heliInitAd = new HeliInitAd(activity);
        heliInitAd.APIHBANNER = stub.url("interad.php");
        heliInitAd.APIHBANNER_RANDOM = stub.url("interad_random.php");
        heliInitAd.APIHCLICKCOUNT = stub.url("updateclickcount_native.php");
        heliInitAd.setHeliInterAdListener(new HeliInitAd.HeliInterAdListener() {
            @Override
            public void onInterAdLoaded(ArrayList<InterItems> arr_InterItems) {
                handed = arr_InterItems.get(0);
                told.add("loaded " + handed.getBanner_package());
            }

            @Override
            public void onInterAdReady(String status) {
                told.add("ready " + status);
            }

            @Override
            public void onInterAdError(String errorMessage) {
                told.add("error " + errorMessage);
            }
        });
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The same sleep-then-idle polling, up to 100 rounds. On timeout it returns quietly, so the
     * asserts that follow report the failure.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /**
     * -1 means no view count has been stored for that package.
     */
    private int views(String pkg) {
        return activity.getSharedPreferences("heli_inter_prefs", Context.MODE_PRIVATE)
                .getInt("heli_key_" + pkg, -1);
    }

    @Test
    public void loadsAnAd() throws Exception {
        startAd(3, AD_A, AD_B);
        heliInitAd.HeliLoadAd(activity, APP);
        idleUntil(() -> handed != null);

        // The listener hears exactly one "ready" status before the ad is handed over.
        assertEquals(List.of("ready loading..", "loaded com.example.ada"), told);
        assertEquals("Ad A", handed.getApp_name());
        assertEquals("The first ad", handed.getApp_desc());
        assertEquals(stub.url("img/com.example.ada.png"), handed.getApp_img());
        assertEquals(stub.url("img_native/com.example.ada.png"), handed.getApp_img_native());
        assertEquals(64, handed.getApp_bmp().getWidth());
        assertTrue(stub.requests.contains("/interad.php " + APP));
        assertEquals(1, views("com.example.ada"));
        // REFRESH_RATE is static and takes the refresh_rate value from the response.
        assertEquals(3, HeliInitAd.REFRESH_RATE);
    }

    @Test
    public void aCollectionAfterTheImageRequestStillDeliversTheAd() throws Exception {
        startAd(5, AD_A);
        heliInitAd.HeliLoadAd(activity, APP);
        idleUntil(() -> stub.requests.contains("/img/com.example.ada.png"));
        // A collection is forced while the image download is under way, and the ad must still
        // arrive afterwards.
        System.gc();
        idleUntil(() -> handed != null);

        assertNotNull(handed);
    }

    @Test
    public void showsTheAdAgainThenRotates() throws Exception {
        startAd(2, AD_A, AD_B);
        heliInitAd.HeliLoadAd(activity, APP);
        idleUntil(() -> handed != null);
        // The assert below runs without idling, so this repeat is delivered synchronously from
        // what is already loaded. With refresh rate 2, the view count goes 1 → 2.
        heliInitAd.HeliLoadAd(activity, APP);

        assertEquals(List.of("ready loading..", "loaded com.example.ada", "loaded com.example.ada"), told);
        assertEquals(2, views("com.example.ada"));

        // At 2 views of a refresh rate of 2, the next load switches to the random request, which
        // carries the current ad's package.
        heliInitAd.HeliLoadAd(activity, APP);
        idleUntil(() -> told.size() > 4);

        assertTrue(stub.requests.contains("/interad_random.php com.example.ada"));
        // Entries 0–2 come from the first two loads.
        assertEquals(List.of("ready loading in random..", "loaded com.example.adb"), told.subList(3, 5));
        assertEquals("Ad B", handed.getApp_name());
        // An ad from the random request has 0 views stored, not -1.
        assertEquals(0, views("com.example.adb"));
    }

    @Test
    public void anAdForAnInstalledAppIsSkipped() throws Exception {
        install("com.example.ada");
        startAd(5, AD_A, AD_B);
        heliInitAd.HeliLoadAd(activity, APP);
        idleUntil(() -> handed != null);

        // Ad A is installed, so it is not shown and the loader falls back to the random request.
        assertEquals(List.of("ready loading..", "ready loading in random..", "loaded com.example.adb"), told);
    }

    @Test
    public void aRandomAdWhoseImageFailsShowsAToast() throws Exception {
        install("com.example.ada");
        startAd(5, AD_A, AD_B);
        stub.missingImages.add("com.example.adb");
        heliInitAd.HeliLoadAd(activity, APP);
        // The listener is told nothing in this case, so the wait is for the toast instead.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Inter Ad Image Load Failed", ShadowToast.getTextOfLatestToast());
        assertNull(handed);
    }

    @Test
    public void aClickOpensTheStoreAndIsCounted() throws Exception {
        startAd(5);
        heliInitAd.AdClickNative("com.example.ada");
        idleUntil(() -> stub.clicks("com.example.ada") == 1);

        assertEquals(Uri.parse("market://details?id=com.example.ada"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(1, stub.clicks("com.example.ada"));

        // nothing handles market:, a browser handles the play-store address
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.example.ada"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        heliInitAd.AdClickNative("com.example.ada");

        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void statusZeroTellsTheMessage() throws Exception {
        startAd(5);
        heliInitAd.HeliLoadAd(activity, APP);
        idleUntil(() -> told.size() > 1);

        // A status of 0 passes the service's message to onInterAdError and leaves arrAdInter
        // empty.
        assertEquals(List.of("ready loading..", "error No ad available"), told);
        assertNull(handed);
        assertTrue(HeliInitAd.arrAdInter.isEmpty());
    }
}
