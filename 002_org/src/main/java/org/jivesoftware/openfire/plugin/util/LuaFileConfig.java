/*
 * Loads a Lua script's text by file name from the plugin's lua folder under the server home
 * directory, as the Redis script reader contract requires. The whole file is read into a byte
 * array and decoded as UTF-8. Any read or decoding failure is logged and yields null instead of an
 * exception.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.cache.redis.RedisLuaScriptReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * lua script config
 *
 */
public class LuaFileConfig implements RedisLuaScriptReader {
    private static final Logger Log = LoggerFactory.getLogger(LuaFileConfig.class);
    public String readLuaFromFile(String fileName) {
        String encoding = "UTF-8";
        // The path is home/plugins/multirouter/lua/fileName, so a fileName of "a.lua" resolves to
        // a.lua inside that lua folder.
        String filePath = JiveGlobals.getHomeDirectory()+ File.separator +"plugins"+File.separator+
            "multirouter"+ File.separator +"lua"+File.separator+fileName;
        File file = new File(filePath);
        Long filelength = file.length();
        // The buffer size comes from the file length. A missing file reports length 0, and opening
        // it then throws FileNotFoundException, which returns null.
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(filecontent);
            in.close();
            Log.info("LuaFileConfig, load success,file path is:{}",filePath);
        } catch (FileNotFoundException e) {
            Log.error("LuaFileConfig,lua script not found,path is:{}",filePath);
            return null;
        } catch (IOException e) {
            Log.error("LuaFileConfig,lua script io exception,path is:{}",filePath);
            return null;
        }
        try {
            // Bytes are decoded as UTF-8, the charset fixed above.
            return new String(filecontent, encoding);
        } catch (UnsupportedEncodingException e) {
            Log.error("LuaFileConfig, the OS does not support:{} "+encoding);
            return null;
        }
    }
}
