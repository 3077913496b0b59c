/*
 * Decides whether a beacon check may run and returns false at the first failed test. The Play
 * Services package must be installed and must hold RECORD_AUDIO as granted. This app must hold
 * fine location and, from Android Q on, background location. performCheck calls this before
 * subscribing, and a false result stops the periodic schedule.
 */
package com.my.tracker.plugins.beacon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.util.List;

final class PermissionChecker
{
    @WorkerThread
    static boolean hasRequiredPermissions(@NonNull final Context context)
    {
        PackageInfo targetPackageInfo;

        // A null package info means the Play Services package was not found among the installed
        // packages.
        if ((targetPackageInfo = findPlayServicesPackage(context)) == null)
        {
            return false;
        }
        else if (!hasGrantedPermission(targetPackageInfo, Manifest.permission.RECORD_AUDIO))
        {
            return false;
        }

        // checkPermission with this app's own package name checks the app's own grants.
        final PackageManager packageManager = context.getPackageManager();

        // check location permission
        if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        // check if access to the location is permitted in the background
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            (packageManager.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, context.getPackageName()) != PackageManager.PERMISSION_GRANTED))
        {
            return false;
        }

        return true;
    }

    @AnyThread
    private static boolean hasGrantedPermission(@NonNull final PackageInfo packageInfo,
                                                @NonNull final String permissionToCheck)
    {
        // Before API 16 the grant flags cannot be read, so the permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            // requested permission flags are not available before API 16
            return true;
        }

        // False is returned only when the permission is listed and its granted bit is clear. If
        // the permission is not listed at all, the loop ends and true is returned.
        for (int permissionIndex = 0; permissionIndex < packageInfo.requestedPermissions.length; ++permissionIndex)
        {
            final String permission = packageInfo.requestedPermissions[permissionIndex];

            if (permission.equals(permissionToCheck))
            {
                if ((packageInfo.requestedPermissionsFlags[permissionIndex] & PackageInfo.REQUESTED_PERMISSION_GRANTED) !=
                    PackageInfo.REQUESTED_PERMISSION_GRANTED)
                {
                    return false;
                }
                else
                {
                    break;
                }
            }
        }

        return true;
    }

    @WorkerThread
    @Nullable
    private static PackageInfo findPlayServicesPackage(@NonNull final Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        // GET_PERMISSIONS is needed for requestedPermissions and their flags to be filled in. The
        // list is scanned in full until the first name matches.
        final List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        PackageInfo targetPackageInfo = null;

        for (final PackageInfo packageInfo : installedPackages)
        {
            if (packageInfo.packageName.equals("com.google.android.gms"))
            {
                targetPackageInfo = packageInfo;

                break;
            }
        }

        return targetPackageInfo;
    }
}
