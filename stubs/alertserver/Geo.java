// Part of the alert server stand-in (see AlertServer): tells whether an alert shape covers a
// point, for the shape formats the app draws in AlertDetailsActivity.
package alertserver;

import java.util.ArrayList;
import java.util.List;

final class Geo {
    private static final double EARTH_RADIUS_METRES = 6371008.8;

    private Geo() {
    }

    /**
     * "C": "lat,lng:radius" with the radius in metres; "R": "lat,lng,lat,lng", two opposite
     * corners; "P": a polygon as a Google encoded polyline. Other types and bad data cover nothing.
     */
    static boolean covers(String type, String shapeData, double lat, double lng) {
        if (type == null || shapeData == null) {
            return false;
        }
        try {
            if (type.equalsIgnoreCase("C")) {
                String[] parts = shapeData.split(":");
                double[] centre = parseLatLng(parts[0]);
                return centre != null
                        && distanceMetres(centre[0], centre[1], lat, lng) <= Double.parseDouble(parts[1].trim());
            } else if (type.equalsIgnoreCase("R")) {
                String[] c = shapeData.split(",");
                double lat1 = Double.parseDouble(c[0].trim());
                double lng1 = Double.parseDouble(c[1].trim());
                double lat2 = Double.parseDouble(c[2].trim());
                double lng2 = Double.parseDouble(c[3].trim());
                return lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
                        && lng >= Math.min(lng1, lng2) && lng <= Math.max(lng1, lng2);
            } else if (type.equalsIgnoreCase("P")) {
                return insidePolygon(decodePolyline(shapeData), lat, lng);
            }
        } catch (RuntimeException e) {
            // malformed shape data: the shape covers nothing
        }
        return false;
    }

    /** "lat,lng" to {lat, lng}, or null when it is not two numbers. */
    static double[] parseLatLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle (haversine) distance in metres. */
    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Google's encoded polyline algorithm (5 decimals), as CommonUtil.decodePoly reads it. */
    static List<double[]> decodePolyline(String encoded) {
        List<double[]> points = new ArrayList<double[]>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new double[] {lat / 1e5, lng / 1e5});
        }
        return points;
    }

    /** Ray casting with longitude as x and latitude as y; the ring need not repeat its first point. */
    static boolean insidePolygon(List<double[]> ring, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i);
            double[] b = ring.get(j);
            if ((a[0] > lat) != (b[0] > lat)
                    && lng < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
