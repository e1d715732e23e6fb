/*
 * Describes an icon entry by numeric ID, name, link and update date, and gives the file names and
 * context-dependent paths of its icon and markup images.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

import java.util.Date;

public interface TSIcon {

	  int getIconID();
	  void setIconID(int iconID);
	     
	  String getIconName();
	  String iconPath(Context context);
	  
	  String getMarkupName();
	  String markPath(Context context);
	 
	  String getName();
	  void setName(String name);
	 
	  String getLink();
	  void setLink(String link);
	
	  Date getDateUpdated();
	  void setDateUpdated(Date updated);
	
}
