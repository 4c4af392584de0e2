// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils.systemproperties;

import java.io.File;

/**
 * The install location is named by system property com.ghc.install.location (default the working
 * directory), the folder of the engine launchers by com.ghc.launcher.dir (default the install
 * location).
 */
public final class InstallLocation {

    private InstallLocation() {
    }

    public static File getInstallLocationFile() {
        return new File(System.getProperty("com.ghc.install.location", System.getProperty("user.dir"))).getAbsoluteFile();
    }

    public static File getLauncherDirectory() {
        String dir = System.getProperty("com.ghc.launcher.dir");
        return dir == null ? getInstallLocationFile() : new File(dir).getAbsoluteFile();
    }
}
