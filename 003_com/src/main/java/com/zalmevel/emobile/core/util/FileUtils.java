package com.zalmevel.emobile.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class FileUtils {

    /**
     * A new file path under the upload folder (emobile.file.path, else the temp folder), one folder per origin.
     */
    public static String getFilePath(int fileFrom) {
        String root = System.getProperty("emobile.file.path", System.getProperty("java.io.tmpdir"));
        // Example: fileFrom 3 under /data gives /data/3/<random UUID>; nothing here creates the
        // folders.
        return new File(new File(root, String.valueOf(fileFrom)), UUID.randomUUID().toString()).getPath();
    }

    /**
     * A file of the given name in a new temporary folder of its own, which the caller deletes.
     */
    public static File getTempFileByName(String name) throws IOException {
        // A fresh folder per call keeps two files of the same name apart.
        return new File(Files.createTempDirectory("emobile").toFile(), name);
    }
}
