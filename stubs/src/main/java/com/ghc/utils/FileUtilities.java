// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtilities {

    private FileUtilities() {
    }

    public static String readAllText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @return the file reached from base through each part in turn; empty parts are skipped
     */
    public static File createFromPath(File base, String... parts) {
        File file = base;
        for (String part : parts) {
            if (!part.isEmpty()) {
                file = new File(file, part);
            }
        }
        return file;
    }
}
