/*
 * Adds a package through Robolectric's package manager shadow, then checks that
 * Misc.getInstalledApps returns it as the only entry besides the test app.
 */
package com.mirino.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The installed apps that Misc lists: a user's app, not the system's. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    @Test
    public void installedAppsListTheUsersApps() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.versionName = "1.0";
        // The new ApplicationInfo keeps flags at 0, so the package carries no system-app flag.
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);

        List<PackageInfo> apps = Misc.getInstalledApps(app, false, new HashMap<>());

        // Robolectric's package manager also reports the test app's own package, so that one is
        // filtered out before comparing.
        assertEquals(List.of("org.example.notes"), apps.stream().map(info -> info.packageName)
                .filter(name -> !name.equals(app.getPackageName())).collect(Collectors.toList()));
    }
}
