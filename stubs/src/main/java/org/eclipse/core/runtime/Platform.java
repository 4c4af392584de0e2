// Stand-in for the Eclipse platform that hosts the agent: only the configuration location, a
// folder named by system property com.ghc.configuration.dir (default ./configuration).
package org.eclipse.core.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class Platform {

    private Platform() {
    }

    public static Location getConfigurationLocation() {
        return new Location(new File(System.getProperty("com.ghc.configuration.dir", "configuration")).getAbsoluteFile());
    }

    public static final class Location {

        private final File dir;

        Location(File dir) {
            this.dir = dir;
        }

        /**
         * @return the URL of a file in the configuration folder, which is created if missing
         */
        public URL getDataArea(String name) throws IOException {
            if (!this.dir.isDirectory() && !this.dir.mkdirs()) {
                throw new IOException("Cannot create " + this.dir);
            }
            return new File(this.dir, name).toURI().toURL();
        }
    }
}
