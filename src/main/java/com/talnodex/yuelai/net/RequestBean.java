/*
 * Builds a signed OkHttp form body for outgoing requests. Every constructor calls createSign. It
 * merges the common fields from getUserInfo with the caller's arguments in a key-sorted map. It
 * joins the non-empty pairs, appends a secret suffix, hashes the result with digest and adds the
 * uppercase hex as "sign". The same sorted map then fills the FormBody and is kept for getMap. The
 * static device and referral fields are read during signing, so they must be set before a
 * RequestBean is constructed to appear in its body.
 */
package com.talnodex.yuelai.net;

import com.talnodex.yuelai.utils.QUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBean {

    /**
     * The sorted map that was signed, including the sign entry itself; null until createSign
     * finishes.
     */
    private Map<String, Object> allArgs;
    private String sign;
    private FormBody formBody;
    private File file;
    private List<File> files;
    private static final String TAG = "RequestBean";
    /**
     * Caller-defined markers carried with the request; this class only stores and returns them.
     */
    private int flag, flag2;
    private MultipartBody multipartBody;
    /**
     * Shared by all instances and read by getUserInfo on each signing; channelName is not read in
     * this class.
     */
    public static String deviceId, idfa, agentid, inviterId, channelName;


    public void createSign(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        JSONObject params = new JSONObject();

        // Natural string order makes the signed string deterministic. Because putAll runs after
        // getUserInfo, a caller key replaces a common key of the same name.
        TreeMap<String, Object> argsMap = new TreeMap<String, Object>(new Comparator<String>() {

            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        getUserInfo(argsMap);
        if (map != null) {
            for (String key : map.keySet()) {
                System.out.println("createSign: " + key + "|");
            }
        }
        if (map != null) {
            argsMap.putAll(map);
        }
        for (String key : argsMap.keySet()) {
            Object val = argsMap.get(key);
            // Empty strings are left out of the signed string but still go into the form body
            // below, e.g. entries a=1, b="" and c=x sign as a=1&c=x.
            if (val instanceof String && ((String) val).length() == 0) {
                continue;
            }
            sb.append(key).append("=").append(argsMap.get(key)).append("&");
        }
        // Drops the trailing '&'. The string is never empty, because getUserInfo always adds a
        // Long timestamp, which is never skipped.
        sb.delete(sb.length() - 1, sb.length());
        String source = sb.append("YOUR_SIGN_SECRET").toString();
        sign = digest(source).toUpperCase();
        System.out.println("createSign: sign:" + sign);
        // Added after hashing so the signature is not part of its own input.
        argsMap.put("sign", sign);
        FormBody.Builder fb = new FormBody.Builder();
        Set<String> keys = argsMap.keySet();
        for (String key : keys) {
            Object value = argsMap.get(key);
            // Values must be String, Integer, Double or Long; any other type fails the String cast
            // in the else branch.
            if (value instanceof Integer || value instanceof Double || value instanceof Long) {
                fb.add(key, String.valueOf(argsMap.get(key)));
            } else {
                fb.add(key, (String) argsMap.get(key));
            }
            try {
                params.put(key, argsMap.get(key));
            } catch (JSONException e) {
            }
        }

        formBody = fb
                .build();

        allArgs = argsMap;

    }

    /**
     * Adds fields sent with every request. Uid and token go in only when the token is non-empty. A
     * fixed device id is used when deviceId is null or empty. Agentid and inviterId are skipped
     * when null or equal to the literal text "null".
     */
    private void getUserInfo(Map<String, Object> map) {
        if (!QUtils.user.getToken().equals(""))
        {
            map.put("uid", QUtils.user.getUid());
            map.put("token", QUtils.user.getToken());
        }
        map.put("version", QUtils.verName);
        map.put("facility", "android");
        map.put("package","com.talnodex.soushureading");
        if (deviceId == null || deviceId.equals(""))
            map.put("deviceid", "B4:31:61:9B:4E:7F");
        else
            map.put("deviceid", deviceId);

        // Seconds since the epoch, stored as a Long, so it passes through String.valueOf when the
        // form is built.
        map.put("timestamp", System.currentTimeMillis() / 1000L);

        if (agentid != null && !agentid.equals("null")) {
            map.put("agentid", agentid);
        }
        if (idfa != null && !idfa.equals("")) {
            map.put("idfa", idfa);
        }
        if (inviterId != null && !inviterId.equals("null"))
        {
            map.put("inviterId", inviterId);
        }

    }
    public RequestBean() {
        createSign(null);
    }
    public RequestBean(File file) {
        this.file = file;
        createSign(null);
    }

    public RequestBean(List<File> files, Map<String, Object> args) {
        this.files = files;
        createSign(args);
    }


    public RequestBean(Map<String, Object> args) {
        createSign(args);
    }

    public RequestBean(Map<String, Object> args, int flag) {
        this.flag = flag;
        createSign(args);
    }

    public RequestBean(Map<String, Object> args, int flag, int flag2) {
        this.flag = flag;
        this.flag2 = flag2;
        createSign(args);
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public FormBody getFormBody() {
        return formBody;
    }

    public void setFormBody(FormBody formBody) {
        this.formBody = formBody;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag2() {
        return flag2;
    }

    public void setFlag2(int flag2) {
        this.flag2 = flag2;
    }

    public MultipartBody getMultipartBody() {
        return multipartBody;
    }

    public void setMultipartBody(MultipartBody multipartBody) {
        this.multipartBody = multipartBody;
    }

    /**
     * 生成32位md5码
     */
    public static String digest(String string) {
        try {
            String hash;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so the hash depends on it for
            // non-ASCII input.
            byte bytes[] = md5.digest(string.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF maps negative bytes to 0–255, and a one-digit value such as
                // 0xa gets a leading 0, so each of the 16 bytes gives exactly two hex characters.
                hash = Integer.toHexString(b & 0xFF);
                if (hash.length() < 2) {
                    result.append(0);
                }
                result.append(hash);
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws, so callers then get an empty string.
        return "";
    }

    public Map<String, Object> getMap() {
        // Never returns null, even if called before signing completes.
        return allArgs == null ? new HashMap<>() : allArgs;
    }

}
