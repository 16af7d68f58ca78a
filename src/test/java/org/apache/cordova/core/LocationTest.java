/*
 * Tests getLocation, which answers the page through onGetLocation with a success flag, longitude,
 * latitude and six address parts. A Geocoder shadow answers every lookup with the address that fix
 * stores. fix also grants fine location and sets a last known GPS position. When location services
 * are off a dialog appears; tests click its buttons, then pause and resume the activity to check
 * that the helper tries again on the way back from settings.
 */
package org.apache.cordova.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@Config(shadows = LocationTest.AddressBook.class)
public class LocationTest extends AppTest {
    /**
     * What the page gets on failure: flag 0, zero coordinates and null for every address part.
     */
    private static final String FAILED = "0, 0, 0, null, null, null, null, null, null";

    /** The address that any Geocoder finds. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static so that fix can set it on the shadow class before the helper creates any
         * Geocoder.
         */
        static Address address;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available whatever the test environment provides.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private void fix(double longitude, double latitude) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setFeatureName("天安门");
        AddressBook.address = address;
    }

    private static String located(double longitude, double latitude) {
        // The address parts are single-quoted, and the coordinates use Java's double formatting,
        // so 116.397 prints as 116.397.
        return js("onGetLocation", "1, " + longitude + ", " + latitude + ", '中国', '北京市', '北京市', '东城区', '东长安街', '天安门'");
    }

    private void answerOpenLocation(int button) {
        // Turning the service off is what makes getLocation show the dialog whose button is
        // clicked below.
        locationManager().setLocationEnabled(false);
        helper.getLocation();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void locatesWithAddress() {
        fix(116.397, 39.908);
        helper.getLocation();
        assertEquals(located(116.397, 39.908), lastUrl());
    }

    @Test
    public void noFixWhileServiceOnFails() {
        helper.getLocation();
        // With no last known position the flag is 0. Only the prefix is checked, so the rest of
        // the answer is left open.
        assertTrue(lastUrl().startsWith("javascript:if(typeof onGetLocation == 'function')onGetLocation(0, "));
    }

    @Test
    public void serviceOffCancelFails() {
        answerOpenLocation(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(js("onGetLocation", FAILED), lastUrl());
    }

    @Test
    public void serviceOffConfirmOpensSettingsAndAsksAgainOnResume() {
        answerOpenLocation(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app's own package.
        assertEquals(Uri.parse("package:org.apache.cordova.core"), settings.getData());
        // Resuming with nothing changed gives the failure answer, because the service is still
        // off.
        controller.pause().resume();
        assertEquals(js("onGetLocation", FAILED), lastUrl());

        answerOpenLocation(DialogInterface.BUTTON_POSITIVE);
        // This time the service is on and a fix exists before resume, so the same path ends in
        // success.
        locationManager().setLocationEnabled(true);
        fix(121.47, 31.23);
        controller.pause().resume();
        assertEquals(located(121.47, 31.23), lastUrl());
    }
}
