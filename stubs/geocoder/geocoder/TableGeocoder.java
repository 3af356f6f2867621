// Stand-in for the phone's geocoding service: a Robolectric shadow of android.location.Geocoder
// (registered in src/test/resources/robolectric.properties) that answers from a table of
// addresses and their coordinates that a run fills with put().
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class TableGeocoder {

    private static final List<Address> table = new ArrayList<>();

    public static void put(String address, double latitude, double longitude) {
        Address entry = new Address(Locale.getDefault());
        entry.setAddressLine(0, address);
        entry.setLatitude(latitude);
        entry.setLongitude(longitude);
        table.add(entry);
    }

    @Resetter
    public static void reset() {
        table.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        // Always true here; the real Geocoder says whether a geocoding backend exists.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address entry : table)
            if (found.size() < maxResults && entry.getAddressLine(0).equalsIgnoreCase(locationName.trim()))
                found.add(entry);
        return found;
    }

    /** The entries within about 100 m of the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // No range check, unlike Geocoder, which throws IllegalArgumentException for latitude
        // outside -90..90 or longitude outside -180..180.
        List<Address> found = new ArrayList<>();
        for (Address entry : table)
            if (found.size() < maxResults && Math.abs(entry.getLatitude() - latitude) < 0.001
                    && Math.abs(entry.getLongitude() - longitude) < 0.001)
                found.add(entry);
        return found;
    }
}
