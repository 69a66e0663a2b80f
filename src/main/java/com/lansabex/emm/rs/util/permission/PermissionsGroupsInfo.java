/*
 * Groups the app's own requested permissions by their platform permission group, keyed by group
 * name. Each group holds its name, its icon and the PermissionsInfo entries that fall into it, and
 * PermissionDialog reads this map to list labels.
 */
package com.lansabex.emm.rs.util.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.lansabex.emm.rs.common.ERSCommon;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionsGroupsInfo
{
	public static final String groupsLogTag = "ERS_" + PermissionsGroupsInfo.class.getSimpleName();

	public final String name;

	public final int icon;

	public ArrayList<PermissionsInfo> infos;

	/**
	 * Skips permissions starting with android.permission.sec or
	 * com.samsung.android.knox.permission. A NameNotFoundException from getPermissionInfo leaves
	 * this method, while a missing group only drops that permission. The first permission of a
	 * group creates its entry and later ones are appended, so two permissions in one group give
	 * one entry with two infos.
	 */
	public static HashMap<String, PermissionsGroupsInfo> getPermissionGroup(Context context) throws PackageManager.NameNotFoundException {
		HashMap<String, PermissionsGroupsInfo> permissionGroups = new HashMap<>();

		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

		for (String permission : packageInfo.requestedPermissions) {
			ERSCommon.Logv(groupsLogTag, "PermissionsGroupsInfo getPermissionGroup permission = " + permission);
			//samsung permission is not needed
			if (!permission.startsWith("android.permission.sec") && !permission.startsWith("com.samsung.android.knox.permission")) {
				PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);

				PermissionGroupInfo permissionGroupInfo = null;
				try {
					permissionGroupInfo = context.getPackageManager().getPermissionGroupInfo(permissionInfo.group, 0);
				} catch (PackageManager.NameNotFoundException nameNotFoundException) {
					nameNotFoundException.printStackTrace();
				}

				if (permissionGroupInfo != null) {
					PermissionsGroupsInfo permissionsGroupsInfo = permissionGroups.get(permissionGroupInfo.name);

					PermissionsInfo tempInfo = new PermissionsInfo(permission, permissionInfo.labelRes, permissionInfo.protectionLevel, permissionInfo.descriptionRes);

					if (permissionsGroupsInfo == null) {
						permissionsGroupsInfo = new PermissionsGroupsInfo(permissionGroupInfo.name, permissionGroupInfo.icon, tempInfo);
						permissionGroups.put(permissionGroupInfo.name, permissionsGroupsInfo);
					} else {
						permissionsGroupsInfo.addPermissionsInfo(tempInfo);
					}
				}
			}
		}
		return permissionGroups;
	}

	public void addPermissionsInfo(PermissionsInfo info) {
		infos.add(info);
	}

	/**
	 * infos is always null during construction, so a new list is made and seeded with the first
	 * permission; a group never has an empty list.
	 */
	public PermissionsGroupsInfo(String name, int icon, PermissionsInfo info) {
		this.name = name;
		this.icon = icon;
		if (infos == null) {
			infos = new ArrayList<>();
		}

		infos.add(info);
	}

	public int getIcon() {
		return this.icon;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<PermissionsInfo> getInfos() {
		return infos;
	}

	public String getName() {
		return this.name;
	}
}
