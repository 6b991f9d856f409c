package com.zaldevel.locsdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zaldevel.commutils.CommFunClass;

import java.util.List;
import java.util.Locale;

/**
 * One-shot locating on the platform's LocationManager and Geocoder. init() takes the last known
 * fix, or waits for the next one from the enabled providers, then looks the city up with the
 * Geocoder on a worker thread and reports once, on the main thread, through
 * GetLocInterface.onGetBaiduLoc(lat, lng, cityNo, cityName, address). An empty cityName means
 * that no location or no city could be found. cityNo is always "": the platform has no city code.
 */
public class BaiduLocHelper {

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private LocationManager mLocManager;
    private LocationListener mListener;

    public BaiduLocHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Starts locating. A call while an earlier one is still waiting replaces it.
     */
    public void init(final GetLocInterface callback) {
        destroyLocManager();
        try {
            mLocManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            List<String> providers = mLocManager.getProviders(true);
            for (String p : providers) {
                Location l = mLocManager.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            if (best != null) {
                resolve(best, callback);
                return;
            }
            if (providers.isEmpty()) {
                report(callback, 0, 0, "", "");
                return;
            }
            mListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    destroyLocManager();
                    resolve(location, callback);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String p : providers) {
                mLocManager.requestLocationUpdates(p, 0, 0, mListener, Looper.getMainLooper());
            }
        } catch (RuntimeException e) {
            // No permission or no location service: report failure.
            CommFunClass.LogE(e.getMessage());
            destroyLocManager();
            report(callback, 0, 0, "", "");
        }
    }

    /** Stops waiting for a fix. Safe to call more than once. */
    public void destroyLocManager() {
        if (mLocManager != null && mListener != null) {
            try {
                mLocManager.removeUpdates(mListener);
            } catch (RuntimeException e) {
                CommFunClass.LogE(e.getMessage());
            }
        }
        mListener = null;
    }

    /** Reverse-geocodes the fix on a worker thread (the Geocoder blocks), then reports. */
    private void resolve(final Location loc, final GetLocInterface callback) {
        new Thread() {
            @Override
            public void run() {
                String city = "";
                String addr = "";
                try {
                    if (Geocoder.isPresent()) {
                        List<Address> list = new Geocoder(mContext, Locale.CHINA)
                                .getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                        if (list != null && !list.isEmpty()) {
                            Address a = list.get(0);
                            city = a.getLocality() != null ? a.getLocality()
                                    : a.getSubAdminArea() != null ? a.getSubAdminArea() : "";
                            addr = a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null
                                    ? a.getAddressLine(0) : "";
                        }
                    }
                } catch (Exception e) {
                    CommFunClass.LogE(e.getMessage());
                }
                report(callback, loc.getLatitude(), loc.getLongitude(), city, addr);
            }
        }.start();
    }

    private void report(final GetLocInterface callback, final double lat, final double lng,
            final String city, final String addr) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onGetBaiduLoc(lat, lng, "", city, addr);
            }
        });
    }

    /**
     * Great-circle distance in metres between two points; note the longitude-first order.
     */
    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }
}
