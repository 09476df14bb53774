/*
 * Holds one process-wide set of device and app readings (package info, display metrics,
 * orientation and memory figures) that other code fills in through setters and the crash handler
 * reads back when building a report. A single instance is created lazily by getInstance and shared
 * by every caller, and each numeric or boolean field keeps its zero or false default until its
 * setter runs. Static helpers probe network and GPS state and look for an su binary. Their
 * permission checks read the package name from the stored PackageInfo, so setPackageInfo must run
 * before getStatus or getStatusLocation, or those calls throw a NullPointerException.
 */
package com.torvovan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class SystemVariables {

    /**
     * Reported as lib_client in each crash report built by TorvovanExceptionHandler.
     */
    private final String CLIENT = "TorvoVan";
    /**
     * Reported as lib_version alongside the client name.
     */
    private final String CLIENT_VERSION = "7.0";
    /**
     * Null until setPackageInfo is called; the status checks and the crash report dereference it
     * without a null check.
     */
    private PackageInfo packageInfo;
    private float density = 0;
    private float x_dpi = 0;
    private float y_dpi = 0;
    private int density_dpi = 0;
    private int height_pixel = 0;
    private int width_pixel = 0;
    private int orientation = 0;
    private long avail_mem = 0;
    private long thres_memory = 0;
    private long free_memory = 0;
    private long max_memory = 0;
    private long total_memory = 0;
    private boolean is_low_mem = false;
    /**
     * The shared instance, null until the first getInstance call.
     */
    private static SystemVariables systemVariables;

    private SystemVariables() {
    }

    public String getCLIENT() {

        return CLIENT;
    }

    public String getCLIENT_VERSION() {

        return CLIENT_VERSION;
    }

    /**
     * The first call creates the instance, and every later call returns that same object, so
     * values set through one reference are seen by all.
     */
    public static SystemVariables getInstance() {

        if (systemVariables == null) {

            systemVariables = new SystemVariables();
        }

        return systemVariables;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getX_dpi() {
        return x_dpi;
    }

    public void setX_dpi(float x_dpi) {
        this.x_dpi = x_dpi;
    }

    public float getY_dpi() {
        return y_dpi;
    }

    public void setY_dpi(float y_dpi) {
        this.y_dpi = y_dpi;
    }

    public int getDensity_dpi() {
        return density_dpi;
    }

    public void setDensity_dpi(int density_dpi) {
        this.density_dpi = density_dpi;
    }

    public int getHeight_pixel() {
        return height_pixel;
    }

    public void setHeight_pixel(int height_pixel) {
        this.height_pixel = height_pixel;
    }

    public int getWidth_pixel() {
        return width_pixel;
    }

    public void setWidth_pixel(int width_pixel) {
        this.width_pixel = width_pixel;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public long getAvail_mem() {
        return avail_mem;
    }

    public void setAvail_mem(long avail_mem) {
        this.avail_mem = avail_mem;
    }

    public long getThres_memory() {
        return thres_memory;
    }

    public void setThres_memory(long thres_memory) {
        this.thres_memory = thres_memory;
    }

    public long getTotal_memory() {
        return total_memory;
    }

    public void setTotal_memory(long total_memory) {
        this.total_memory = total_memory;
    }

    public boolean isIs_low_mem() {
        return is_low_mem;
    }

    public void setIs_low_mem(boolean is_low_mem) {
        this.is_low_mem = is_low_mem;
    }

    public long getFree_memory() {
        return free_memory;
    }

    public void setFree_memory(long free_memory) {
        this.free_memory = free_memory;
    }

    public long getMax_memory() {
        return max_memory;
    }

    public void setMax_memory(long max_memory) {
        this.max_memory = max_memory;
    }

    /**
     * Returns the MOBILE or WIFI status on the device.
     *
     * @param type ("MOBILE" or "WIFI")
     * @return 1 if a network of that type is connected, otherwise 0.
     */
    public static int getStatus(Context context, String type) {

        int intStatus = 0;
        // Without ACCESS_NETWORK_STATE granted to the stored package, the scan below is skipped
        // and 0 is returned.
        PackageManager pkgManager = context.getPackageManager();

        if (pkgManager.checkPermission(
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                SystemVariables.getInstance().getPackageInfo().packageName) == PackageManager.PERMISSION_GRANTED) {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Every network is scanned. The type match ignores case, so "wifi" matches a "WIFI"
            // entry, and the result becomes 1 once any matching network is connected. It stays 1
            // even if a later match is disconnected.
            for (NetworkInfo netInfo : connManager.getAllNetworkInfo()) {

                if (netInfo.getTypeName().equalsIgnoreCase(type))
                    if (netInfo.isConnected())
                        intStatus = 1;

            }

        }

        return intStatus;

    }

    /**
     * Function to check if the device is rooted or not.
     *
     * @return true if rooted otherwise false.
     */
    public static boolean isRooted() {
        return findBinary("su");
    }

    /**
     * Checks each fixed directory for a file named binaryName, stopping at the first one that
     * exists. For "su", "/sbin/su" is tried first and "/data/local/su" last, and the method
     * returns false only when none of the eight paths exists.
     */
    private static boolean findBinary(String binaryName) {
        boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the GPS status on the device.
     *
     * @return -1 without location permission, 1 if GPS is enabled, otherwise 0.
     */
    public static int getStatusLocation(Context context) {

        // -1 survives only when ACCESS_FINE_LOCATION is not granted, which lets callers tell "no
        // permission" apart from "GPS off" (0).
        int intStatus = -1;
        PackageManager pkgManager = context.getPackageManager();

        if (pkgManager.checkPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                SystemVariables.getInstance().getPackageInfo().packageName) == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // Only the GPS provider is consulted, so network-based location being enabled still
            // yields 0.
            if (!locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                intStatus = 0;
            } else {
                intStatus = 1;
            }
        }

        return intStatus;

    }
}
