// Stand-in for the Baidu location SDK (native code and Baidu's server are not usable here).
// start() and requestLocation() post one BDLocation to the listeners on the main looper: with a
// location permission, the last known fix of LocationManager (GPS first, then network) and, when
// the option asks, the address from Geocoder; otherwise TypeNone with no fix.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Each call posts one result only; the real client keeps reporting at the interval set in its
     * option.
     */
    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void requestLocation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                BDLocation location = locate();
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return location;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reads only Android's last cached fix, which may be stale or absent, unlike the real SDK,
        // which locates afresh through GPS, Wi-Fi, cell data and Baidu's server.
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        location.locType = BDLocation.TypeGpsLocation;
        if (fix == null) {
            fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            location.locType = BDLocation.TypeNetWorkLocation;
        }
        if (fix == null) {
            // With no cached fix this stub reports TypeNone, where the real SDK returns one of its
            // own error codes.
            location.locType = BDLocation.TypeNone;
            return location;
        }
        location.latitude = fix.getLatitude();
        location.longitude = fix.getLongitude();
        if ((option.needAddress || option.needLocationDescribe) && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.latitude, location.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    if (option.needAddress) {
                        location.country = address.getCountryName();
                        location.province = address.getAdminArea();
                        location.city = address.getLocality();
                        location.district = address.getSubLocality();
                        location.street = address.getThoroughfare();
                    }
                    if (option.needLocationDescribe) {
                        location.locationDescribe = address.getFeatureName();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return location;
    }
}
