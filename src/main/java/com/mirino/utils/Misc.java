/*
 * Installs an APK file through the root shell and lists installed packages that this class does
 * not treat as system packages. installAPK first checks that the package manager can read the
 * archive, then runs "pm install -r" only when root is available. getInstalledApps filters each
 * package through isSystemPackage and records every kept package in the caller's map, so names
 * already in that map are skipped.
 */
package com.mirino.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Misc {
	static String TAG="Utils";
	public static String ACTION_INSTALL_APP = "com.mirino.action.BST_INSTALL_APP"; 
	public static void installAPK(String fileAbsoluteName, Context context)
	{
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(fileAbsoluteName, 0);
		// A null result means the file could not be parsed as a package archive, so nothing is
		// installed.
		if(packageInfo == null)
		{
			Log.e(TAG, "Error: Invalid package archive file: " + fileAbsoluteName);
			return;
		}

		if(Rooted.isRooted())
		{
			// quote the path so the shell treats it as a single argument
			Rooted.exec("pm install -r '" + fileAbsoluteName.replace("'", "'\\''") + "'");
		}
		else
			Log.e(TAG, "unable to get root to install the package");
	}

    public static boolean isSystemPackage(PackageInfo pkgInfo)
    {
        if(pkgInfo == null)
        	return false;
        // These name prefixes count as system whatever the package flags say.
        if(pkgInfo.applicationInfo.packageName.startsWith("com.google") ||
        		pkgInfo.applicationInfo.packageName.startsWith("com.android")) {
        	return true;
        }

        // This is a substring match, not a prefix match.
        if(pkgInfo.applicationInfo.packageName.contains ("com.az.aaa")) {
        	return true;
        }
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

	public static List<PackageInfo> getInstalledApps(Context context,
			boolean getSystemPackages, Map<String, PackageInfo> map) {
		List<PackageInfo> packs = context.getPackageManager()
				.getInstalledPackages(0);
		List<PackageInfo> list = new LinkedList<PackageInfo>();
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (isSystemPackage(p)) {
				continue;
			}
			// This reads as (!getSystemPackages && versionName == null) || alreadyMapped. So
			// packages without a version name are dropped only when the flag is false, and names
			// already in the map are dropped in every case.
			if ((!getSystemPackages && (p.versionName == null) || map
					.containsKey(p.applicationInfo.packageName))) {
				continue;
			}
			map.put(p.applicationInfo.packageName, p);
			list.add(p);
		}
		return list;
	}
}
