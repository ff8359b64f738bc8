/*
 * Reads an on/off flag once from a properties file in the home conf directory, then turns
 * shared-message bodies into OA text and posts text to a send endpoint. getPushContent accepts
 * only "FW:CustomShareMsg" bodies whose nested extra JSON holds a shareid. It passes that id to
 * getOaPushContent, which asks a forward endpoint under emServerUrl and returns the reply's msg.
 * isPushType filters by type code, and pushMessage sends the content with a converted user id.
 * Failures end in null or a log entry, not an exception.
 */
package org.jivesoftware.openfire.plugin.push.QC3999550;

import com.alibaba.fastjson2.JSONObject;
import com.gexin.fastjson.JSON;
import com.zalmevel.util.emservertutil.EMPostUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QC3999550PushMessageUtil {
    /**
     * Built once at class load; readProperties simply returns if no file exists there, leaving the
     * flag false.
     */
    private static final String FILE_PATH = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + "_hntc_push.properties";
    private static final Logger Log = LoggerFactory.getLogger(QC3999550PushMessageUtil.class);

    /**
     * Only readProperties sets this, and only to true; it stays false unless the trimmed value is
     * exactly "true", with case mattering.
     */
    private static boolean _hntc_push_enable = false;
    private static QC3999550PushMessageUtil instance=null;
    /**
     * Fixed at class load, so pushMessage keeps the emServerUrl value seen then, while
     * getOaPushContent reads the property on each call.
     */
    private static final String serverUrl = JiveGlobals.getProperty("emServerUrl") + "/emp/msgapi/sms/send";

    // FW:CustomShareMsg 消息分享，extra 中含 shareid
    public String getPushContent(String messageBody){
        try {
            if(messageBody == null || messageBody.isEmpty())
                return null;

            // Malformed JSON throws here and ends in the catch below, which returns null.
            JSONObject jsonBody = JSONObject.parseObject(messageBody);
            if(jsonBody == null || !jsonBody.containsKey("objectName"))
                return null;

            String objectName = jsonBody.getString("objectName");
            if(!"FW:CustomShareMsg".equals(objectName))
                return null;

            // extra is a JSON string nested in the body, e.g. extra "{\"shareid\":\"123\"}" yields
            // shareid "123".
            String extra = jsonBody.getString("extra");
            if(extra == null || extra.isEmpty())
                return null;

            // 处理请求参数
            String shareid = null;
            JSONObject jObject = null;
            if (extra!=null && !extra.isEmpty()) {
                jObject = JSONObject.parseObject(extra);
                if (jObject.containsKey("shareid"))
                    shareid = jObject.getString("shareid");
            }

            if(shareid == null || shareid.isEmpty())
                return null;

            // 获取OA推送的消息内容
            String content = getOaPushContent(shareid);
            if(content == null || content.isEmpty())
                return null;

            return content;
        }catch (Exception e){
            // Any exception, parse errors included, gives the same null as a non-matching message.
            Log.error("QC3999550PushMessageUtil,getPushContent,error:{}",e);
            return null;
        }
    }

    private QC3999550PushMessageUtil(){
        readProperties();
    }


    /**
     * The constructor reads the properties file, so isEnable reflects the file as it was at the
     * first call.
     */
    public static QC3999550PushMessageUtil getInstance(){
        if(instance == null)
            instance=new QC3999550PushMessageUtil();
        return instance;
    }

    public boolean isEnable(){
        return _hntc_push_enable;
    }

    /**
     * @note 是否是指定类型信息，才进行推送
     **/
    public boolean isPushType(String type ,String packageName,String mobileVersion){
        // Example: type "205" with mobileVersion "1" gives true, the same type with "0" gives
        // false, and a null or empty type gives false.
        if(type != null && !type.isEmpty()){
            if("0".equals(mobileVersion)){
                return false;
            }
            if(type.equals("202") || type.equals("203") || type.equals("204") || type.equals("205")
                    || type.equals("206") || type.equals("207")|| type.equals("208")){
                return true;
            }
            return false;
        }
        return false;
    }

    public void pushMessage(String username,String content){
        // Body sent is {"content":..., "userid":...}, with userid converted from the username by
        // JIDUtil.conNodeToID.
        Map<String,String> p=new HashMap<>();
        p.put("content",content);
        p.put("userid",JIDUtil.conNodeToID(username));

        String result;
        try {
            // Both timeouts are 5000. An IOException is only logged, so the caller gets no sign of
            // failure.
            result = EMPostUtil.httpPost(serverUrl, JSON.toJSONString(p), 5000, 5000, "application/json");
            Log.info("QC3999550PushMessageUtil,pushResult:{},p:{}",result,JSON.toJSONString(p));
        } catch (IOException e) {
            Log.error("QC3999550PushMessageUtil,pushERROR:{},p:{},e:{},serverUrl:{}",e.getMessage(),JSON.toJSONString(p),e,serverUrl);
        }

    }

    // 获取OA消息体内容
    private String getOaPushContent(String shareid){

        // Built on each call from the current emServerUrl property.
        String emapiUrl = "/emp/msgapi/integrate/forward?request_url=/api/weavernorth/hntc/getNotifyMessage";
        String emServerUrl = JiveGlobals.getProperty("emServerUrl") + emapiUrl;

        Map<String,String> p=new HashMap<>();
        // The shareid goes out under the key "requestid".
        p.put("requestid",shareid);
        String result;
        try {
            result = EMPostUtil.httpPost(emServerUrl, JSON.toJSONString(p), 5000, 5000, "application/json");
            JSONObject json = JSONObject.parseObject(result);
            Log.info("QC3999550PushMessageUtil,getOaPushContent:{},p:{}",result,JSON.toJSONString(p));
            // Only a JSON reply with code "200" and a msg field gives text, e.g.
            // {"code":"200","msg":"hi"} returns "hi". Other replies return null.
            if(json == null || !json.containsKey("code"))
                return null;

            String code = json.getString("code");
            if(!"200".equals(code) || !json.containsKey("msg"))
                return null;

            return json.getString("msg");
        } catch (IOException e) {
            // Only IOException is caught here; a JSON parse error travels up to getPushContent's
            // catch.
            Log.error("QC3999550PushMessageUtil,pushERROR:{},p:{},e:{},serverUrl:{}",e.getMessage(),JSON.toJSONString(p),e,serverUrl);
        }
        return null;
    }

    private void readProperties() {
        InputStream is = null;
        try {
            File file = new File(FILE_PATH);
            if (!file.exists())
                return;

            is = new FileInputStream(file);
            Properties prop = new Properties();
            prop.load(is);

            // Any exception while loading or reading the key is swallowed, and the flag keeps its
            // earlier value.
            String _hntc_push_enable_str = prop.getProperty("_hntc_push_enable").trim();
            if("true".equals(_hntc_push_enable_str))
                _hntc_push_enable=true;
        } catch (Exception e) {
        }finally {
            // Runs even after an exception, so the stream opened above is closed on every path.
            if(is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }
    }
}
