/*
 * Masks message text by keeping two characters and replacing the next two with '*', repeating over
 * the whole string, so the length never changes. One shared instance comes from getInstance, and
 * its constructor decides once whether masking applies. Masking is on unless a properties file in
 * the home directory's conf folder sets msgDataMaskEnabled to false.
 */
package org.jivesoftware.openfire.plugin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * MsgDataMaskUtil类用来根据配置对消息内容进行脱敏处理
 */
public class MsgDataMaskUtil {
    private final static Logger Log = LoggerFactory.getLogger(MsgDataMaskUtil.class);
    private static MsgDataMaskUtil instance = null;

    //默认开启脱敏
    private boolean msgDataMaskEnabled = true;
    /**
     * Resolved once when the class loads, from the home directory known at that moment.
     */
    private static  final String MSG_DATA_MASK_PROP =JiveGlobals.getHomeDirectory()+ File.separator+"conf" + File.separator + "msgDataMask.properties";


    /**
     * Runs the same masking loop on a fixed sample, printing the counter after each character and
     * then "12**56**90**34**78**".
     */
    public static void main(String[] args) {
        String msgcontent = "12345678901234567890";
        StringBuffer sb = new StringBuffer();
        int j = 0;
        for(int i=0; i<msgcontent.length(); i++) {
            if(j== 2 || j== 3){
                sb.append("*");
                j++;
            } else if(j== 0 || j== 1){
                sb.append( msgcontent.charAt(i) );
                j++;
            }
            if(j==4) j = 0;
            System.out.println(j);
        }
        System.out.println(sb.toString());

    }
    /**
     * For example, "abcdefgh" becomes "ab**ef**", and an empty string gives an empty result.
     */
    public String msgDataMask(String msgcontent){
        StringBuilder sb = new StringBuilder();
        if(msgDataMaskEnabled) {
            int j = 0;
            for(int i=0; i<msgcontent.length(); i++) {
                if(j== 2 || j== 3){
                    sb.append("*");
                    j++;
                } else if(j== 0 || j== 1){
                    sb.append( msgcontent.charAt(i) );
                    j++;
                }
                // Resets the counter so the keep-two, mask-two pattern repeats every four
                // characters.
                if(j==4) j = 0;
            }
        } else {
            sb = new StringBuilder(msgcontent);
        }
        return sb.toString();
    }

    /**
     * The instance is built on the first call and then reused.
     */
    public static MsgDataMaskUtil getInstance(){
        if(instance==null){
            instance = new MsgDataMaskUtil();
        }
        return instance;
    }

    private MsgDataMaskUtil(){
        InputStream is = null;
        try{
            File file = new File(MSG_DATA_MASK_PROP);
            // With no file, masking stays enabled.
            if(!file.exists()){
                return;
            }
            is = new FileInputStream(file);
            Properties prop = new Properties();
            prop.load(is);
            // If the key is missing, trim throws, the error is logged below, and masking stays
            // enabled.
            String msgDataMask = prop.getProperty("msgDataMaskEnabled").trim();
            // Only the exact text false, after trimming, turns masking off.
            if("false".equals(msgDataMask)){
                msgDataMaskEnabled = false;
            }

        }catch (Exception e){
            Log.error("MsgDataMaskUtil,error:{}e:{}",e.getMessage(),e);
        }finally{
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
