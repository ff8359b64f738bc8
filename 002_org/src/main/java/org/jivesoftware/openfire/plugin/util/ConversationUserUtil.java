/*
 * Decides whether a conversation target type needs a user name. isNeedUserName returns false only
 * for types listed, one per line, in conf/nousernametargettypes.properties under the Openfire home
 * directory. The list is read once and cached in a static set for all later calls. A missing file
 * caches an empty set, so every type then needs a user name until restart.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationUserUtil {

    private static Set<String>  notNeedUserNameTargetTypes = null;

    private static final Logger Log = LoggerFactory.getLogger(ConversationUserUtil.class);

    /**
     * Built once when the class loads, from the home directory JiveGlobals reports at that moment.
     */
    private static final String hostFilterFilePath = JiveGlobals.getHomeDirectory()+ File.separator + "conf"+File.separator+"nousernametargettypes.properties";
    /**
     * The null check covers a failed first load, where no set was created; that case also answers
     * true.
     */
    public static boolean isNeedUserName(String targetType) {
        Set<String> targetTypes= getNeedUserNameTargetTypes();

        Log.debug("isNeedUserName,targetTypes:{},targetType:{}", JSON.toJSONString(targetTypes),targetType);

        if(targetTypes!= null && targetTypes.contains(targetType)){
            return false;
        }
        return true;
    }

    /**
     * Each non-empty line is taken verbatim as one entry, without trimming or comment handling. A
     * line " 3" therefore does not match "3".
     */
    private static Set<String> getNeedUserNameTargetTypes(){
        if(notNeedUserNameTargetTypes != null){
            return notNeedUserNameTargetTypes;
        }
        BufferedReader reader = null;
        try {
            String line = null;
            File file = new File(hostFilterFilePath);

            // An empty set is cached here, so the file is not checked again even if it appears
            // later.
            if (!file.exists()) {
                Log.warn("file {} is not exist .", hostFilterFilePath);
                notNeedUserNameTargetTypes = new HashSet<String>();
            } else {

                reader = new BufferedReader(new FileReader(file));
                notNeedUserNameTargetTypes = new HashSet<String>();
                // If reading fails midway, the lines added so far stay cached as the full list.
                while ((line = reader.readLine()) != null) {

                    if (line != null && !line.isEmpty()) {
                        notNeedUserNameTargetTypes.add(line);
                    }

                }
            }
        } catch (Exception exp) {
            Log.error("getNeedUserNameTargetTypes error .:{}", exp.getMessage());
        } finally {
            try {
                if(reader != null){
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return notNeedUserNameTargetTypes;
    }
}
