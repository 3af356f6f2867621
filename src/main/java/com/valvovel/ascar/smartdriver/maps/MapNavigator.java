/*
 * Turns free-text addresses into coordinates with the platform Geocoder, then opens the Google
 * Maps app with a route, turn-by-turn navigation or a pinned location. Each public action calls
 * geocode, which checks connectivity first and then looks the address up. A missing network is
 * signalled with ParseException and an unresolved address with AppException, and each action turns
 * these into a no-network or address-not-found toast. Every intent carries FLAG_ACTIVITY_NEW_TASK,
 * which Android needs when an activity is started from a context that is not itself an activity.
 */
package com.valvovel.ascar.smartdriver.maps;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.exceptions.AppException;
import com.valvovel.ascar.smartdriver.exceptions.ParseException;
import com.valvovel.ascar.smartdriver.notifications.Toaster;
import com.valvovel.ascar.smartdriver.orders.NetworkUtils;

import java.io.IOException;
import java.util.List;

public class MapNavigator {

    /**
     * Returns coordinates only when the network check and the lookup both succeed. Because of the
     * order of the checks, a missing network is reported as ParseException before any lookup is
     * tried.
     */
    public static Coordinates geocode(String adressFrom,
                                      Context context) throws AppException, ParseException {

        Log.e("PGISAL", "AddressFrom " + adressFrom);
        if (!isNetworkAvailable(context))
            throw new ParseException();

        Coordinates coordinatesFrom = lookupCoordinates(adressFrom, context);

        // lookupCoordinates returns null both when nothing matches and when the geocoder throws
        // IOException, so both cases end up here as AppException.
        if (coordinatesFrom == null
                || coordinatesFrom.getLatitude() == null
                || coordinatesFrom.getLongitude() == null)
            throw new AppException();
        Log.e("PGISAL", coordinatesFrom.getLatitude() + " "
                + coordinatesFrom.getLongitude());

        return coordinatesFrom;
    }

    /**
     * Geocodes the destination first and then the origin. If either fails, the exception skips
     * every later step and only one toast is shown for the whole action.
     */
    public static void showRoute(String adressFrom, String adressTo, Context context) {
        try {
            Coordinates coordinatesTo = geocode(adressTo, context);
            Coordinates coordinatesFrom = geocode(adressFrom, context);
            if (coordinatesFrom == null || coordinatesTo == null) {
                if (coordinatesFrom == null)
                    Toaster.showToast(R.string.from_address_not_found, context);
                else
                    Toaster.showToast(R.string.to_address_not_found, context);
                return;
            }
            // Puts both points in the query as "lat,lng" pairs, for example
            // saddr=52.1,21.0&daddr=50.06,19.94.
            Uri uri = Uri.parse("http://maps.google.com/maps?" + "saddr="
                    + coordinatesFrom.getLatitude() + ","
                    + coordinatesFrom.getLongitude() + "&daddr="
                    + coordinatesTo.getLatitude() + ","
                    + coordinatesTo.getLongitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricting the intent to the Maps package means only that app is chosen to handle
            // it.
            intent.setPackage("com.google.android.apps.maps");
            context.startActivity(intent);
        } catch (AppException e) {
            e.printStackTrace();
            showAddressNotFoundToast(context);
        } catch (ParseException e) {
            e.printStackTrace();
            showNoNetworkToast(context);
        }
    }

    /**
     * Passes the system ConnectivityManager to NetworkUtils, which makes the actual decision.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkUtils utilities = new NetworkUtils();
        return utilities.isNetworkAvailable(connectivityManager);
    }

    /**
     * Asks the Geocoder for at most one match and keeps the first. Returns null when the list is
     * null or empty, or when the lookup throws IOException, which is only printed. The lookup
     * blocks the calling thread.
     */
    public static Coordinates lookupCoordinates(String address, Context context) {
        Geocoder gc = new Geocoder(context);
        Coordinates coordinates = null;
        double lat;
        double lng;
        try {
            List<Address> list = gc.getFromLocationName(address, 1);
            if (list != null && list.size() > 0) {
                lat = list.get(0).getLatitude();
                lng = list.get(0).getLongitude();
                coordinates = new Coordinates(lat, lng);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return coordinates;
    }

    private static void showNoNetworkToast(Context context) {
        Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
    }

    private static void showAddressNotFoundToast(Context context) {
        Toast toast = Toast.makeText(context, R.string.address_not_found,
                Toast.LENGTH_LONG);
        toast.show();
    }

    public static void navigateTo(String adressTo, Context context) {
        try {
            Coordinates coordinatesTo = geocode(adressTo, context);
            // The q parameter holds the destination as "lat,lng"; mode=d requests driving
            // directions.
            Uri uri = Uri.parse("google.navigation:q="
                    + coordinatesTo.getLatitude() + ","
                    + coordinatesTo.getLongitude() + "&mode=d");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.google.android.apps.maps");
            context.startActivity(intent);
        } catch (AppException e) {
            showAddressNotFoundToast(context);
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
            showNoNetworkToast(context);
        }
    }

    /**
     * Shows one place rather than a route. The geo URI centres the map on the coordinates and
     * drops a pin labelled with the original address text.
     */
    public static void findLocation(String adressTo, Context context) {
        try {
            Coordinates coordinates = geocode(adressTo, context);
            Uri uri = Uri.parse("geo:" + coordinates.getLatitude() + ","
                    + coordinates.getLongitude() + "?q="
                    + coordinates.getLatitude() + ","
                    + coordinates.getLongitude() + "(" + Uri.encode(adressTo) + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.google.android.apps.maps");
            context.startActivity(intent);
        } catch (AppException e) {
            e.printStackTrace();
            showAddressNotFoundToast(context);
        } catch (ParseException e) {
            e.printStackTrace();
            showNoNetworkToast(context);
        }
    }
}
