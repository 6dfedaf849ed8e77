/*
 * Chooses the overlay position so that it avoids positions already used by other installed monitor
 * apps. loadOtherAppPositions queries each app's settings provider for its OverlayPosition value
 * and collects the parsed positions into a shared static list. pickFreePosition then walks a fixed
 * fallback order, and the result is stored in NetworkMonitorApp and saved as preferences. The list
 * is cleared at the start of each load, so it reflects only the latest call.
 */
package com.application;

import android.database.Cursor;
import android.net.Uri;

import app.logging.Logger;
import app.monitor.AnalyticsManager;

import java.util.ArrayList;

public enum ViewPositionLoader {
	Instance;
	
	private static ArrayList<NetworkMonitorApp.OverlayPosition> otherAppPositions = new ArrayList<NetworkMonitorApp.OverlayPosition>(3);
	

    /**
     * Starts at TOP_RIGHT, then tries TOP_LEFT, TOP_CENTER and BOTTOM_RIGHT, moving on only while
     * the current candidate is in the static otherAppPositions list. The argument only decides
     * whether to search. Example: other apps at TOP_RIGHT and TOP_CENTER give TOP_LEFT, and apps
     * at TOP_RIGHT, TOP_LEFT and TOP_CENTER give BOTTOM_RIGHT.
     */
    private NetworkMonitorApp.OverlayPosition pickFreePosition(ArrayList<NetworkMonitorApp.OverlayPosition> positions)
    {
        NetworkMonitorApp.OverlayPosition retViewPos = NetworkMonitorApp.OverlayPosition.TOP_RIGHT;
        if((positions != null ) && positions.size() > 0)
        {
			if(otherAppPositions.contains(retViewPos))
			{
				retViewPos = NetworkMonitorApp.OverlayPosition.TOP_LEFT;
			}
			
			if(otherAppPositions.contains(retViewPos))
			{
				retViewPos = NetworkMonitorApp.OverlayPosition.TOP_CENTER;
			}
			
			if(otherAppPositions.contains(retViewPos))
			{
				retViewPos = NetworkMonitorApp.OverlayPosition.BOTTOM_RIGHT;
			}
        }
        return retViewPos;
    }
	
	public void loadOtherAppPositions()
	{
		// Check for other similar apps installed
        String[] myOtherApps = new String[]{"live.ram.monitor", "live.cpu.monitor", "live.system.monitor"};
        otherAppPositions.clear();
		for (int nCount = 0; nCount < myOtherApps.length; nCount++) 
		{
			Cursor cursor = null;
			try
			{
				String uriString = "content://" + myOtherApps[nCount] + ".SettingsProvider/settings";
				Uri uri = Uri.parse(uriString);
	
				// The selection matches any key containing OverlayPosition, and only the first
				// row's setting_value is read.
				cursor = NetworkMonitorApp.getAppContext().getContentResolver().query(uri, null, "setting_key like '%OverlayPosition%'", null, null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					String posValue = cursor.getString(cursor.getColumnIndex("setting_value"));
                    Logger.debug("ChkForMyOtherApps", "value = " + posValue);
					// valueOf throws for a value that is not an OverlayPosition name. An app whose
					// provider gives no cursor, no rows or an error adds nothing to the list.
					otherAppPositions.add(NetworkMonitorApp.OverlayPosition.valueOf(posValue));
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(cursor != null)
					cursor.close();
			}
		}
		
		// Track the number of the other apps installed
		if(otherAppPositions.size() > 0)
		{
			AnalyticsManager.Instance.trackCategory("My Total Installed Apps =" + otherAppPositions.size());
		}
		
		// Pick a view position not used by the other apps
		NetworkMonitorApp.OverlayPosition viewPos = NetworkMonitorApp.OverlayPosition.TOP_RIGHT;
        if(otherAppPositions.size() > 0)
		{
			viewPos = pickFreePosition(otherAppPositions);
		}
		
		NetworkMonitorApp.viewPosition = viewPos;
		
		// Save below settings
		((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).savePreference("PREF_VIEW_POS", viewPos.toString());
		((NetworkMonitorApp) NetworkMonitorApp.getAppContext()).saveOverlayPosition();
	}

}
