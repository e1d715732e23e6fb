// Stands in for the ArcGIS Runtime SDK for Android: WGS84 projections, geodesic distance and area.
package com.esri.core.geometry;

/** Maths on the WGS84 ellipsoid; coordinates in degrees (longitude, latitude) unless said otherwise. */
final class Geodesy {

    static final double A = 6378137.0;
    static final double F = 1 / 298.257223563;
    static final double B = A * (1 - F);
    static final double E2 = F * (2 - F);
    static final double E = Math.sqrt(E2);
    private static final double MAX_MERCATOR_LAT = 85.0511287798066;

    // Transverse Mercator by Krueger's series in n (third order: well under a millimetre in a zone).
    private static final double N = F / (2 - F);
    private static final double K0 = 0.9996;
    private static final double AR = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
    private static final double[] ALPHA = {N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16,
            13 * N * N / 48 - 3 * N * N * N / 5, 61 * N * N * N / 240};
    private static final double[] BETA = {N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96,
            N * N / 48 + N * N * N / 15, 17 * N * N * N / 480};
    private static final double[] DELTA = {2 * N - 2 * N * N / 3 - 2 * N * N * N,
            7 * N * N / 3 - 8 * N * N * N / 5, 56 * N * N * N / 15};

    private Geodesy() {
    }

    /** UTM zone of a WGS84 UTM wkid (326zz north, 327zz south), or 0. */
    private static int utmZone(int wkid) {
        int zone = wkid % 100;
        return (wkid / 100 == 326 || wkid / 100 == 327) && zone >= 1 && zone <= 60 ? zone : 0;
    }

    /**
     * Only geographic WGS84, the web Mercators and the WGS84 UTM zones pass, so every projection
     * and geodesic measure in this stub is limited to them; the SDK handles far more coordinate
     * systems.
     */
    static boolean supports(SpatialReference sr) {
        return sr != null && (sr.getID() == SpatialReference.WKID_WGS84 || sr.isAnyWebMercator() || utmZone(sr.getID()) > 0);
    }

    /** {longitude, latitude} of a point given in the spatial reference (which must be supported). */
    static double[] toLonLat(double x, double y, SpatialReference sr) {
        if (sr.isAnyWebMercator()) {
            return new double[] {Math.toDegrees(x / A), Math.toDegrees(2 * Math.atan(Math.exp(y / A)) - Math.PI / 2)};
        }
        int zone = utmZone(sr.getID());
        if (zone > 0) {
            return fromUtm(x, y, zone, sr.getID() / 100 == 327);
        }
        return new double[] {x, y};
    }

    /** {x, y} in the spatial reference (which must be supported) of a longitude and latitude. */
    static double[] fromLonLat(double lon, double lat, SpatialReference sr) {
        if (sr.isAnyWebMercator()) {
            double phi = Math.toRadians(Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat)));
            return new double[] {A * Math.toRadians(lon), A * Math.log(Math.tan(Math.PI / 4 + phi / 2))};
        }
        int zone = utmZone(sr.getID());
        if (zone > 0) {
            return toUtm(lon, lat, zone, sr.getID() / 100 == 327);
        }
        return new double[] {lon, lat};
    }

    private static double[] toUtm(double lon, double lat, int zone, boolean south) {
        double phi = Math.toRadians(lat);
        double lam = Math.toRadians(lon - (zone * 6 - 183));
        double t = Math.sinh(atanh(Math.sin(phi)) - E * atanh(E * Math.sin(phi)));
        double xi = Math.atan2(t, Math.cos(lam));
        double eta = atanh(Math.sin(lam) / Math.sqrt(1 + t * t));
        double easting = eta;
        double northing = xi;
        for (int j = 1; j <= 3; j++) {
            easting += ALPHA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            northing += ALPHA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        return new double[] {500000 + K0 * AR * easting, (south ? 10000000 : 0) + K0 * AR * northing};
    }

    private static double[] fromUtm(double x, double y, int zone, boolean south) {
        double xi = (y - (south ? 10000000 : 0)) / (K0 * AR);
        double eta = (x - 500000) / (K0 * AR);
        double xi1 = xi;
        double eta1 = eta;
        for (int j = 1; j <= 3; j++) {
            xi1 -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
        double phi = chi;
        for (int j = 1; j <= 3; j++) {
            phi += DELTA[j - 1] * Math.sin(2 * j * chi);
        }
        double lam = Math.atan2(Math.sinh(eta1), Math.cos(xi1));
        return new double[] {zone * 6 - 183 + Math.toDegrees(lam), Math.toDegrees(phi)};
    }

    private static double atanh(double v) {
        return 0.5 * Math.log((1 + v) / (1 - v));
    }

    /** Geodesic distance in metres (Vincenty's inverse; a sphere for the rare nearly antipodal pair). */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double l = Math.toRadians(lon2 - lon1);
        double u1 = Math.atan((1 - F) * Math.tan(Math.toRadians(lat1)));
        double u2 = Math.atan((1 - F) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l;
        for (int i = 0; i < 200; i++) {
            double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
            double sinSigma = Math.hypot(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
            if (sinSigma == 0) {
                return 0;
            }
            double cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            double sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            double cos2Alpha = 1 - sinAlpha * sinAlpha;
            double cos2SigmaM = cos2Alpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cos2Alpha : 0;
            double c = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha));
            double previous = lambda;
            lambda = l + (1 - c) * F * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            if (Math.abs(lambda - previous) < 1e-12) {
                double u2s = cos2Alpha * (A * A - B * B) / (B * B);
                double bigA = 1 + u2s / 16384 * (4096 + u2s * (-768 + u2s * (320 - 175 * u2s)));
                double bigB = u2s / 1024 * (256 + u2s * (-128 + u2s * (74 - 47 * u2s)));
                double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                        - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
                return B * bigA * (sigma - deltaSigma);
            }
        }
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(l / 2), 2);
        return 2 * (2 * A + B) / 3 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** q of the authalic latitude (Snyder 3-12). */
    private static double q(double sinPhi) {
        return (1 - E2) * (sinPhi / (1 - E2 * sinPhi * sinPhi)
                - 1 / (2 * E) * Math.log((1 - E * sinPhi) / (1 + E * sinPhi)));
    }

    /**
     * Signed area in square metres of a ring (positive when clockwise), on the sphere of equal
     * area to the ellipsoid, through authalic latitudes, with great-circle edges.
     */
    static double ringArea(double[] lon, double[] lat, int count) {
        double qp = q(1);
        double sum = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            double b1 = Math.asin(q(Math.sin(Math.toRadians(lat[i]))) / qp);
            double b2 = Math.asin(q(Math.sin(Math.toRadians(lat[j]))) / qp);
            double dLon = Math.toRadians(lon[j] - lon[i]);
            dLon = Math.atan2(Math.sin(dLon), Math.cos(dLon));
            double t1 = Math.tan(b1 / 2), t2 = Math.tan(b2 / 2);
            sum += 2 * Math.atan2(Math.tan(dLon / 2) * (t1 + t2), 1 + t1 * t2);
        }
        return sum * A * A * qp / 2;
    }
}
