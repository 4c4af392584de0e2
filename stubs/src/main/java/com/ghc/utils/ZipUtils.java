// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Extracts every entry of the zip read from in below destDir.
     */
    public static void unzip(InputStream in, File destDir) throws IOException {
        Path dest = destDir.toPath().toAbsolutePath().normalize();
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null;) {
            Path target = dest.resolve(entry.getName()).normalize();
            if (!target.startsWith(dest)) {
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
