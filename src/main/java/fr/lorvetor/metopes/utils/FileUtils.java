package fr.lorvetor.metopes.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers of the metopes commands.
 */
public class FileUtils {

    /**
     * @return the whole text of the file, read as UTF-8
     */
    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
