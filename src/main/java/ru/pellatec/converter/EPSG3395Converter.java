package ru.pellatec.converter;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

/**
 * Converts from EPSG4326 (WGS 84) to EPSG3395 (WGS 84 / World Mercator) and back
 */
public class EPSG3395Converter {

    private static final double PI = Math.PI;
    private static final double GLOBAL_SCALE_3395 = 6378137.0;
    private static final double EXCENTRICITY_3395 = 0.08181919084262157;
    private static final int MAXIMUM_ITERATIONS = 15;
    private static final double ITERATION_TOLERANCE = 1e-10;
    private static final double LEFT = -20037508.34279;
    private static final double RIGHT = 20037508.34279;
    private static final double TOP = -20037508.34279;
    private static final double BOTTOM = 20037508.34279;

    /**
     * Converts EPSG4326 longitude into EPSG3395 X coordinate
     *
     * @param lon EPSG4326 longitude
     * @return EPSG3395 X
     */
    public static double lonToX(final double lon) {
        // Limits X to plus or minus pi times the radius, so longitudes beyond 180 degrees are
        // pinned to the edge instead of wrapping.
        return Math.min(RIGHT, Math.max(LEFT, toRadians(lon) * GLOBAL_SCALE_3395));
    }

    /**
     * Converts EPSG4326 latitude into EPSG3395 y coordinate
     *
     * @param lat EPSG4326 latitude
     * @return EPSG3395 Y
     */
    public static double latToY(final double lat) {
        double latRad = toRadians(lat);
        // Clamped like lonToX; at the poles tsfn tends to 0 or infinity, so the raw log is
        // unbounded and the clamp keeps Y finite.
        return Math.min(BOTTOM, Math.max(TOP, -log(tsfn(latRad, Math.sin(latRad))) * GLOBAL_SCALE_3395));
    }

    /**
     * Converts EPSG4326 to EPSG3395
     *
     * @param lat EPSG4326 latitude
     * @param lon EPSG4326 longitude
     * @return EPSG3395 (X, Y)
     */
    public static double[] epsg4326To3395(double lat, double lon) {
        double lonRad = toRadians(lon);
        double latRad = toRadians(lat);
        // Unlike lonToX/latToY this result is not clamped, so latitudes near 90 give very large or
        // infinite Y.
        final double y = -log(tsfn(latRad, Math.sin(latRad)));
        return new double[] {lonRad * GLOBAL_SCALE_3395, y * GLOBAL_SCALE_3395};
    }

    /**
     * Converts EPSG3395 to EPSG4326
     *
     * @param x EPSG3395 X coordinate
     * @param y EPSG3395 Y coordinate
     * @return EPSG4326 latitude and longitude
     */
    public static double[] epsg3395To4326(double x, double y) {
        double lon = x / GLOBAL_SCALE_3395;
        double t = exp(-y / GLOBAL_SCALE_3395);
        double lat = cphi2(t);
        return new double[] {toDegrees(lat), toDegrees(lon)};
    }

    private static double toRadians(double degrees) {
        return degrees / 180.0 * PI;
    }

    private static double tsfn(final double phi, final double sinPhi) {
        final double esin = EXCENTRICITY_3395 * sinPhi;
        // Conformal latitude term; for phi = 0 both factors are 1, so the result is 1 and log
        // gives Y = 0.
        return tan(0.5 * (PI / 2 - phi)) / pow((1.0 - esin) / (1.0 + esin), 0.5 * EXCENTRICITY_3395);
    }

    // Iteratively solves for latitude; returns 0.0 if it does not converge
    private static final double cphi2(double t) {
        double con, phi = PI / 2 - 2 * atan(t);
        for (int i = 0; i < MAXIMUM_ITERATIONS; i++) {
            con = EXCENTRICITY_3395 * sin(phi);
            // Each step reapplies the ellipsoid correction to the spherical estimate; t = 1 (y =
            // 0) gives latitude 0 at once.
            double dphi = PI / 2 - 2 * atan(t * pow((1.0 - con) / (1.0 + con), 0.5 * EXCENTRICITY_3395)) - phi;
            phi += dphi;
            // Continues until a step is within 1e-10 radians; after 15 steps without that, 0.0 is
            // returned, which is indistinguishable from the equator.
            if (abs(dphi) > ITERATION_TOLERANCE) continue;
            return phi;
        }
        return 0.0;
    }
    public static double toDegrees(double radians){
        return (radians * 180) / Math.PI;
    }
}
