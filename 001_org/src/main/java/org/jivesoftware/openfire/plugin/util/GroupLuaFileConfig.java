/*
 * Loads a Lua script by file name from plugins/multirouter/lua under the server home directory and
 * returns its text as UTF-8, acting as the RedisLuaScriptReader for Redis scripts. Failures to
 * open, read or decode the file are logged and return null instead of throwing.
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

public class GroupLuaFileConfig implements RedisLuaScriptReader {

    private static final Logger Log = LoggerFactory.getLogger(GroupLuaFileConfig.class);

    public String readLuaFromFile(String fileName) {
        String encoding = "UTF-8";
        String filePath = JiveGlobals.getHomeDirectory() + File.separator + "plugins" + File.separator + "multirouter" + File.separator + "lua" + File.separator + fileName;
        File file = new File(filePath);
        Long filelength = file.length();
        // The buffer is sized from file.length(), which is 0 for a missing file, so the
        // FileNotFoundException branch below handles that case. The length is narrowed to int.
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            FileInputStream in = new FileInputStream(file);
            // The file is read with a single read call into the buffer sized above.
            in.read(filecontent);
            in.close();
            Log.info("GroupLuaFileConfig, load success,file path is:{}", filePath);
        } catch (FileNotFoundException e) {
            Log.error("GroupLuaFileConfig,lua script not found,path is:{}", filePath);
            return null;
        } catch (IOException e) {
            Log.error("GroupLuaFileConfig,lua script io exception,path is:{}", filePath);
            return null;
        }
        try {
            // The bytes are decoded as UTF-8 only after the stream has been closed.
            return new String(filecontent, encoding);
        } catch (UnsupportedEncodingException e) {
            Log.error("GroupLuaFileConfig, the OS does not support:{} " + encoding);
            return null;
        }
    }

    /**
     * Prints the text of one named script, or null if it cannot be loaded.
     */
    public static void main(String[] args) {
        String s = new GroupLuaFileConfig().readLuaFromFile("msgDistributeDueToOnlineStatus.lua");
        System.out.println(s);
    }

}
