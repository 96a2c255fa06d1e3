/*
 * Reports whether the running app was built debuggable by testing that bit of its ApplicationInfo
 * flags; any exception while reading them gives false.
 */
package com.lorrero.presence.e;

import android.content.pm.ApplicationInfo;

import com.lorrero.presence.PresenceApplication;

public class AppDebugUtils {

	public static boolean isDebuggable() {
	    try {
	        return (PresenceApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	    } catch (Exception e) {
	        return false;
	    }
	}
}
