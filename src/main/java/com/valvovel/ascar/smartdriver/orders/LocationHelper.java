/*
 * Records the device's last known position once, when the helper is constructed, and
 * reverse-geocodes it on request into a multi-line address string. The constructor picks the best
 * enabled provider for fine accuracy at low power. getAddress never asks for a new position, so a
 * new helper must be built to reflect movement. Any failure, including having no stored position,
 * returns fallback text instead of an address.
 */
package com.valvovel.ascar.smartdriver.orders;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.valvovel.ascar.smartdriver.exceptions.DataException;

import java.util.List;
import java.util.Locale;

public class LocationHelper {

    private Criteria criteria;
    private LocationManager locationManager;
    /**
     * Snapshot taken at construction time. It is null when no provider is enabled or the chosen
     * provider has no cached fix.
     */
    private Location lastLocation;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        // The provider chooser weighs these settings together: fine accuracy, no altitude or
        // bearing, cost allowed and low power.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // With every provider off there is no best provider and no last location.
        String provider = locationManager.getBestProvider(criteria, true);
        lastLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
    }

    public String getAddress(Context context) throws DataException {

        String address = "No address found";
        try {
            // Throwing here sends a missing position to the catch below, so the caller gets the
            // default text.
            if (lastLocation == null)
                throw new DataException();
            double latitude = lastLocation.getLatitude();
            double longitude = lastLocation.getLongitude();
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Reverse geocoding asks for a single result and blocks while the lookup runs.
            List<Address> list = geocoder.getFromLocation(latitude, longitude,
                    1);
            StringBuilder sb = new StringBuilder();
            if (list.size() > 0) {
                Address locationAddress = list.get(0);
                for (int i = 0; i < list.size(); i++) {
                    sb.append(locationAddress.getAddressLine(i)).append("\n");
                    sb.append(locationAddress.getLocality()).append("\n");
                    sb.append(locationAddress.getPostalCode()).append(" - ");
                    sb.append(locationAddress.getCountryName());
                }
                address = sb.toString();
            } else {
                address = "No address found";
            }
        } catch (Exception e) {
            // any failure leaves the default text in place
        }
        return address;
    }

}
