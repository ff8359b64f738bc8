/* Stand-in for the schema manager of the server build: the one member the plugins call. */
package org.jivesoftware.database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.util.JiveGlobals;

public class SchemaManager {

    /** Appends the SQL (and its error) to <home>/logs/<fileName>. */
    public static void writeErrorSqlToFile(String sql, String error, String fileName) {
        File dir = new File(JiveGlobals.getHomeDirectory(), "logs");
        dir.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), true),
                StandardCharsets.UTF_8)) {
            writer.write(sql + (error == null || error.isEmpty() ? "" : " -- " + error) + "\n");
        } catch (Exception ignored) {
        }
    }
}
