/*
 * Converts degrees to and from fixed-point ints with six decimals, builds LatLng values from
 * nullable pairs, and orders items by their distance to a given point.
 */
package common;

import com.javadocmd.simplelatlng.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;

import tiny.Func;

import java.util.Comparator;

public class Geocoding {

  private static final int LAT_LNG_MULTIPLIER = 1000000;

  public static double latLngToDouble(int n) {
    return n / 1000000.0;
  }

  public static int latLngToInt(double d) {
    // Rounds to the nearest millionth, so 12.3456789 becomes 12345679. 180 degrees gives
    // 180000000, well within int range.
    return (int) Math.round(LAT_LNG_MULTIPLIER * d);
  }

  public static LatLng toLatLng(Double latitude, Double longitude) {
    return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
  }

  public static LatLng toLatLng(Integer latitude, Integer longitude) {
    return latitude == null || longitude == null ? null
        : new LatLng(latLngToDouble(latitude), latLngToDouble(longitude));
  }

  public static <X> Comparator<X> createDistanceComparator(final LatLng latLng,
      final Func<X, LatLng> xToPosition) {
    return new Comparator<X>() {
      @Override
      public int compare(X x1, X x2) {
        return Double.compare(distance(x1), distance(x2));
      }

      private double distance(X x) {
        LatLng l = xToPosition.call(x);
        if (l == null) {
          // Items without a position compare as farthest, so they sort last.
          return Double.MAX_VALUE;
        }
        return LatLngTool.distanceInRadians(l, latLng);
      }
    };
  }
}
