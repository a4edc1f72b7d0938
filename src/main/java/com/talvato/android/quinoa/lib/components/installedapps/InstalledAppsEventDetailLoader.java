package com.talvato.android.quinoa.lib.components.installedapps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the installed packages from the PackageManager. NORMAL gives each package's versions,
 * install times and SDK levels; VERBOSE adds the permissions it declares, requires and requests.
 */
public class InstalledAppsEventDetailLoader {

	private final PackageManager packageManager;
	private final InfoLevels infoLevel;

	public InstalledAppsEventDetailLoader(PackageManager packageManager, InfoLevels infoLevel) {
		this.packageManager = packageManager;
		this.infoLevel = infoLevel;
	}

	/**
	 * Suppresses deprecation warnings for versionCode and the int-flag getInstalledPackages.
	 */
	@SuppressWarnings("deprecation")
	public List<InstalledAppsEventDetail> load() {
		boolean verbose = infoLevel == InfoLevels.VERBOSE;
		// GET_PERMISSIONS is requested only at VERBOSE. Otherwise the permission arrays are not
		// filled, and they are never read.
		List<PackageInfo> packages = packageManager.getInstalledPackages(verbose ? PackageManager.GET_PERMISSIONS : 0);

		List<InstalledAppsEventDetail> details = new ArrayList<>(packages.size());
		for (PackageInfo packageInfo : packages) {
			// applicationInfo can be null. processName then falls back to null and
			// targetSdkVersion to 0.
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			InstalledAppsEventDetail detail = new InstalledAppsEventDetail(packageInfo.firstInstallTime,
					packageInfo.lastUpdateTime,
					packageInfo.packageName,
					packageInfo.versionCode,
					packageInfo.versionName,
					applicationInfo != null ? applicationInfo.processName : null,
					applicationInfo != null ? applicationInfo.targetSdkVersion : 0);
			detail.setInstallLocation(packageInfo.installLocation);
			// ApplicationInfo.minSdkVersion exists only from API 24 (N). On older devices it stays
			// unset.
			if (applicationInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				detail.setMinSdkVersion(applicationInfo.minSdkVersion);
			}

			if (verbose) {
				if (applicationInfo != null) {
					detail.setPermission(applicationInfo.permission);
				}
				detail.setPermissions(getDeclaredPermissions(packageInfo));
				detail.setRequestedPermissions(getRequestedPermissions(packageInfo));
			}
			details.add(detail);
		}
		return details;
	}

	private List<InstalledAppsPermissionEventDetail> getDeclaredPermissions(PackageInfo packageInfo) {
		List<InstalledAppsPermissionEventDetail> permissions = new ArrayList<>();
		if (packageInfo.permissions != null) {
			for (PermissionInfo permissionInfo : packageInfo.permissions) {
				// Declared permissions carry a protection level and a null granted; requested ones
				// carry the reverse.
				permissions.add(new InstalledAppsPermissionEventDetail(permissionInfo.name,
						permissionInfo.protectionLevel, null));
			}
		}
		return permissions;
	}

	private List<InstalledAppsPermissionEventDetail> getRequestedPermissions(PackageInfo packageInfo) {
		List<InstalledAppsPermissionEventDetail> permissions = new ArrayList<>();
		if (packageInfo.requestedPermissions != null) {
			int[] flags = packageInfo.requestedPermissionsFlags;
			for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
				// flags may be null or shorter than the names. A missing flag counts as not
				// granted.
				boolean granted = flags != null && i < flags.length
						&& (flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
				permissions.add(new InstalledAppsPermissionEventDetail(packageInfo.requestedPermissions[i],
						null, granted));
			}
		}
		return permissions;
	}
}
