/*
 * Reports whether an application package lacks any listed permission, querying the tab's
 * PackageManager and returning true on the first one not granted.
 */
package org.daltatec.mobile.android.permissions;

import android.app.TabActivity;
import android.content.pm.PackageManager;

public class Permissions
{

    /**
     * An empty permission array returns false because the loop never runs.
     */
    public static boolean areMissing(String[] requiredAppPermissions,
                                     TabActivity theTab,
                                     String applicationPackageName)
    {
        PackageManager pm = theTab.getPackageManager();
        boolean missing = false;
        for(String permission : requiredAppPermissions)
        {
            int result = pm.checkPermission(permission, applicationPackageName);

            if(result != PackageManager.PERMISSION_GRANTED)
            {
                missing = true;
                
                // One denied permission settles the result, so later checks are skipped.
                break;
            }
        }

        return missing;
    }

}
