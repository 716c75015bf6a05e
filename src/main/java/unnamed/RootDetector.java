package unnamed;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.util.ArrayList;

/**
 * The root checks that VpnActivity runs; binary and root-app lookups are rootbeer-lib's.
 */
public class RootDetector {

    private final RootBeer rootBeer;

    public RootDetector(Context context) {
        rootBeer = new RootBeer(context);
    }

    /** True when any of the paths exists. */
    public boolean checkPaths(ArrayList<String> paths) {
        boolean found = false;
        for (String path : paths) {
            if (new File(path).exists()) {
                RootLog.info(path + " detected!");
                found = true;
            }
        }
        return found;
    }

    public boolean checkForBinary(String name) {
        return rootBeer.checkForBinary(name);
    }

    /** True when a root-management app is installed. */
    public boolean checkRootIndicators() {
        return rootBeer.detectRootManagementApps();
    }
}
