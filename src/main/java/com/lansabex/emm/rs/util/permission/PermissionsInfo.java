/*
 * Immutable record of one requested permission: its name, label and description resource ids, and
 * its protection level, as copied from PermissionInfo in PermissionsGroupsInfo; PermissionDialog
 * reads only the label id.
 */
package com.lansabex.emm.rs.util.permission;

public class PermissionsInfo
{
	private static final String infoLogTag = "ERS_" + PermissionsInfo.class.getSimpleName();
	
	public final String permission;
	public final int labelRes;
	public final int protectionLevel;
	public final int descriptionRes;
	
	public PermissionsInfo(String permission, int labelRes, int protectionLevel, int descriptionRes)
	{
		this.permission = permission;
		this.labelRes = labelRes;
		this.protectionLevel = protectionLevel;
		this.descriptionRes = descriptionRes;
	}

	public String getPermission()
	{
		return this.permission;
	}
	
	public int getLabelRes()
	{
		return this.labelRes;
	}
	
	public int getProtectionLevel()
	{
		return this.protectionLevel;
	}
	
	public int getDescriptionRes()
	{
		return this.descriptionRes;
	}
	
}
