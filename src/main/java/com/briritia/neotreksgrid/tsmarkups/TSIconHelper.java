/*
 * Derives an icon's image file names and full paths from its numeric ID, placing the files in the
 * icons directory that GetCachePath supplies.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

import com.briritia.neotreksgrid.utilities.GetCachePath;

import java.io.File;

public class TSIconHelper {
	public static String getIconName(int iconID) {
		return String.format("icon_%d.png", iconID);
	}
	
	public static String getMarkupName(int iconID) {
		return String.format("mark_%d.png", iconID);
	}
	
	public static String iconPath(int iconID, Context context) {
		GetCachePath path = GetCachePath.getInstance(context);
		
		String cachePath = path.getIconsPath();
		// Example: ID 7 with icons directory D gives D/icon_7.png, and markPath gives
		// D/mark_7.png.
		return cachePath+File.separator+String.format("icon_%d.png", iconID);
	}
	
	public static String markPath(int iconID, Context context) {
		GetCachePath path = GetCachePath.getInstance(context);
		
		final String cachePath = path.getIconsPath();
		return cachePath + File.separator + String.format("mark_%d.png", iconID);
	}
}
