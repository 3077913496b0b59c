/*
 * Checks two sets of rules that the plugin's jobs depend on. The first is the config's defaults
 * and its lower bound on the check period. The second is what
 * PermissionChecker.hasRequiredPermissions requires of the Play services package and of the app's
 * own location permissions at different SDK levels. Packages are installed and edited in place
 * through the package manager shadow.
 */
package com.my.tracker.plugins.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the jobs rest on: the check period and the permissions a check needs.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest
{
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void checkPeriodIsAtLeastOneMinuteAndTrackingIsOffByDefault()
    {
        final MyTrackerBeaconPluginConfig config = MyTrackerBeaconPluginConfig.newConfig();

        assertFalse(config.isTrackingBeaconsEnabled());
        assertEquals(60, config.getCheckPeriodSec());
        // 59 is raised to the 60-second floor, while 61 is kept; each setter returns the config,
        // so the getter chains.
        assertEquals(60, config.setCheckPeriodSec(59).getCheckPeriodSec());
        assertEquals(61, config.setCheckPeriodSec(61).getCheckPeriodSec());
    }

    @Test
    public void playServicesMustBeInstalledWithRecordAudioGrantedIfRequested()
    {
        // With no Play services package installed, the check fails.
        assertFalse(PermissionChecker.hasRequiredPermissions(application));

        // RECORD_AUDIO is requested but not granted, so the check fails.
        AndroidHost.installPlayServices(application, false);
        assertFalse(PermissionChecker.hasRequiredPermissions(application));

        AndroidHost.installPlayServices(application, true);
        assertTrue(PermissionChecker.hasRequiredPermissions(application));

        final PackageInfo playServices = shadowOf(application.getPackageManager())
            .getInternalMutablePackageInfo("com.google.android.gms");

        // Once RECORD_AUDIO is no longer requested, the ungranted INTERNET flag does not matter:
        // the audio rule applies only when that permission is requested.
        playServices.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        playServices.requestedPermissionsFlags = new int[] {0};
        assertTrue(PermissionChecker.hasRequiredPermissions(application));
    }

    @Test
    public void appNeedsFineLocationAndFromApi29BackgroundLocation()
    {
        final int sdk = Build.VERSION.SDK_INT;

        AndroidHost.installPlayServices(application, true);
        deny(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        try
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
            // At API 29 background location is required, and it is no longer requested.
            assertFalse(PermissionChecker.hasRequiredPermissions(application));

            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            // At API 28 background location is not needed, so the same state passes.
            assertTrue(PermissionChecker.hasRequiredPermissions(application));

            deny(Manifest.permission.ACCESS_FINE_LOCATION);
            assertFalse(PermissionChecker.hasRequiredPermissions(application));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Robolectric grants this app what its manifest requests, so a denied permission is one that
     * is no longer requested.
     */
    private void deny(final String permission)
    {
        final PackageInfo app = shadowOf(application.getPackageManager())
            .getInternalMutablePackageInfo(application.getPackageName());
        // Arrays.asList is fixed-size and would reject remove, so the list is copied first;
        // removing a permission that is absent leaves the list as it was.
        final List<String> requested = new ArrayList<>(Arrays.asList(app.requestedPermissions));

        requested.remove(permission);
        app.requestedPermissions = requested.toArray(new String[0]);
    }
}
