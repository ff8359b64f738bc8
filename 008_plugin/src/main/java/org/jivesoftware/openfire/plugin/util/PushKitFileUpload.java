package org.jivesoftware.openfire.plugin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 推送证书上传(iOS)
 * 
 *
 */
public class PushKitFileUpload
{
    /**
     * Logger for upload results and failures.
     */
    private static final Logger Log = LoggerFactory.getLogger(PushKitFileUpload.class);

    /**
     * @param in
     * @param filename
     * @return 0:inputStream is null or input filename is null。
     *         1: push kit install succeed.
     *         2: upload error
     *         3:file name is error
     */
    public static int uploadPushKit(InputStream in, String filename)
    {
        // Returns 0 on a missing stream or empty name, before touching any file.
        if (in == null || filename == null || filename.length() < 1)
        {
            Log.error("Error installing plugin: Input stream was null or pluginFilename was null or had no length.");
            return 0;
        }
        try
        {
            //delete file path only get filename
            int index = filename.lastIndexOf(File.separator);
            if(index != -1)
            {
                // Only the last path segment is kept, so a client path like "dir/voip.p12" still
                // matches; only the platform separator is stripped.
                filename = filename.substring(index  + 1);
            }
            if(!"voip.p12".equals(filename))
            {
                Log.warn("uploadPushKit filename is not voip.p12."+"fileName:{}",filename);
                // Only a file named exactly voip.p12 is accepted; anything else returns 3.
                return 3;
            }
            File file = new File(JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + filename);
            //upload to temp file, when transfer is complete, then rename
            File partfile = new File(JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + filename + ".part");

            Path absolutePath = file.toPath();
            Path partFile = partfile.toPath();
            
            // Writing to a ".part" file first means the final name only appears once the full
            // stream has been copied.
            Files.copy(in, partFile, StandardCopyOption.REPLACE_EXISTING);
            if(file.exists()){
                Log.warn("file is exist.now replace file .");
                // The old certificate is removed only once the new one is fully written.
                file.delete();
            }
            Files.move(partFile, absolutePath, StandardCopyOption.REPLACE_EXISTING);
            
            return 1;
        }
        catch (IOException e)
        {
            Log.error("Error installing new version of plugin: " + filename, e);
            // Any IO failure during copy or move returns 2.
            return 2;
        }
    }
}
