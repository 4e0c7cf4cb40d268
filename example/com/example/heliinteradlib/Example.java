/*
 * Drives the HeliInitAd library end to end under Robolectric, with a local AdServiceStub in place
 * of the ad service. The three endpoint fields point at the stub, and a listener keeps the first
 * loaded item. The test then clicks that ad and prints the started intent and the stub's click
 * count. Loading and click reporting finish later, so both waits poll while advancing the main
 * looper.
 */
package com.example.heliinteradlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.adservice.AdServiceStub;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// An app under Robolectric loads an ad from the stand-in ad service, prints it, then clicks it.
// Run with: mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {
    private InterItems ad;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The stub answers with a refresh rate of 5 and two ads, picking one whose package differs
        // from the caller's package.
        AdServiceStub stub = new AdServiceStub(5,
                new String[] {"com.example.puzzle", "Puzzle Quest", "A puzzle game"},
                new String[] {"com.example.racer", "Street Racer", "A racing game"});
        HeliInitAd heliInitAd = new HeliInitAd(activity);
        // Setting these fields routes every library request to the stub's local port.
        heliInitAd.APIHBANNER = stub.url("interad.php");
        heliInitAd.APIHBANNER_RANDOM = stub.url("interad_random.php");
        heliInitAd.APIHCLICKCOUNT = stub.url("updateclickcount_native.php");
        heliInitAd.setHeliInterAdListener(new HeliInitAd.HeliInterAdListener() {
            @Override
            public void onInterAdLoaded(ArrayList<InterItems> arr_InterItems) {
                // The polling loop below watches this field and stops once it is set.
                ad = arr_InterItems.get(0);
            }

            @Override
            public void onInterAdReady(String status) {
                System.out.println("ready: " + status);
            }

            @Override
            public void onInterAdError(String errorMessage) {
                System.out.println("error: " + errorMessage);
            }
        });
        heliInitAd.HeliLoadAd(activity, "com.example.myapp");
        // Each round sleeps 50 ms for background work, then advances the main looper 300 ms so
        // posted callbacks run; after 100 rounds with no ad, the print below throws
        // NullPointerException.
        for (int i = 0; i < 100 && ad == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        System.out.println("ad: " + ad.getBanner_package() + " \"" + ad.getApp_name() + "\" "
                + ad.getApp_bmp().getWidth() + "x" + ad.getApp_bmp().getHeight());

        heliInitAd.AdClickNative(ad.getBanner_package());
        // Read straight after the click; the loop below waits only until the stub has recorded a
        // click request for this package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        for (int i = 0; i < 100 && stub.clicks(ad.getBanner_package()) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        System.out.println("started: " + started.getAction() + " " + started.getData());
        System.out.println("clicks counted: " + stub.clicks(ad.getBanner_package()));
        stub.stop();
    }
}
