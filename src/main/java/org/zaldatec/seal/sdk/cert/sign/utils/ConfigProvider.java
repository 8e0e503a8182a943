/*
 * Holds SDK configuration in static state. loadAssetConfig reads a bundled asset, restores its
 * text with decodeConfig and parses the result into properties; the getters read it and
 * updateConfig or updateHosts overwrite it at run time. Every getter tolerates the unloaded state
 * by returning null, false, "UTF-8" or 1, so loadAssetConfig or init must run first to get real
 * values. The token and the user id live in separate fields that only their setters change. The
 * alias methods at the end forward to these getters under other names.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigProvider {


    /**
     * The static block fills this once, mapping each sourceChars character to the targetChars
     * character at the same position. decodeConfig uses the map in reverse.
     */
    public static Map<String, String> charMapping = new HashMap<>();
    /**
     * This is the index of the character whose code, minus 33, gives the number of padding
     * characters trimmed from each end.
     */
    public static byte keyOffset = 21;
    public static String sourceChars = "\n !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    public static String targetChars = "e3dMij !\"#\n$NqfWyJKklYZ[\\]^_`abc89:;<=>?@AORh6UVnXPQ7%&'()*+,LBCoIEFGm-./012rstSTuvH4xpDz{|}~5gw";

    static {
        // The loop runs over sourceChars, so targetChars must be at least as long or class
        // initialization fails with StringIndexOutOfBoundsException.
        for (int index = 0; index < sourceChars.length(); index++) {
            charMapping.put(String.valueOf(sourceChars.charAt(index)), String.valueOf(targetChars.charAt(index)));
        }
    }

    /**
     * Stays null until loadAssetConfig creates it, and once it is non-null, later load calls stop
     * early.
     */
    public static Properties properties;

    /**
     * Stays null until setToken is called; it is kept only in memory and never written into
     * properties.
     */
    public static String token = null;

    public static String userId = null;

    /**
     * 解码配置数据: 去掉首尾填充后取偶数位字符并按字符映射还原
     */
    public static String decodeConfig(String encodeConfig) {
        // The int difference is cast to char, so a character below code 33 wraps to a large width
        // and the substring below throws. Input shorter than 22 characters already fails at
        // charAt.
        int keyWidth = (char) (encodeConfig.charAt(keyOffset) - 33);
        int startIndex = keyWidth;
        int endIndex = encodeConfig.length() - keyWidth;
        // Example: for a 40-character input with a width of 3, substring(3, 37) keeps 34
        // characters, and the 17 at even positions are then mapped.
        String encodeWord = encodeConfig.substring(startIndex, endIndex);
        StringBuilder decW = new StringBuilder();
        for (int cdx = 0; cdx < encodeWord.length(); cdx++) {
            if (!(cdx % 2 == 1)) {
                String chars = String.valueOf(encodeWord.charAt(cdx));
                // Scans every map entry and appends the key of each entry whose value equals the
                // character, so a character that does not occur in targetChars is dropped from the
                // output.
                for (Map.Entry<String, String> charMap : charMapping.entrySet()) {
                    if (charMap.getValue().equals(chars)) {
                        decW.append(charMap.getKey());
                    }
                }
            }
        }
        return decW.toString();
    }

    /**
     * 加载证书配置数据
     */
    public static void loadAssetConfig(Context context) {
        // After one load, later calls return at once, so the asset is read and decoded at most
        // once unless properties is set back to null.
        if (context == null || properties != null) {
            return;
        }
        try {
            // The whole asset is buffered in 4 KB chunks before decoding, because decodeConfig
            // needs the complete text to find its padding width.
            InputStream inputStream = context.getAssets().open("EZCACert.properties");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            byte[] fileCache = new byte[4096];
            while ((len = inputStream.read(fileCache)) != -1) {
                byteArrayOutputStream.write(fileCache, 0, len);
            }
            byteArrayOutputStream.flush();
            byte[] encodedFileCache = byteArrayOutputStream.toByteArray();
            inputStream.close();
            byteArrayOutputStream.close();
            // properties is assigned before decoding, so if decoding or parsing throws, it stays
            // an empty Properties: later loads do not retry and the getters find no keys.
            properties = new Properties();
            String decodedCache = decodeConfig(new String(encodedFileCache, StandardCharsets.UTF_8));
            StringReader cacheReader = new StringReader(decodedCache);
            properties.load(cacheReader);
            cacheReader.close();
            Log.i("cert_sdk","certificate assets file config load succeed");
        } catch (Exception e) {
            Log.e("cert_sdk","certificate assets file config load failed");
        }
    }

    public static boolean isSM2() {
        // parseBoolean returns true only for "true" in any letter case, so a missing key or any
        // other text reads as false.
        return properties != null && Boolean.parseBoolean(properties.getProperty("isSM2"));
    }

    public static String getCertAppId() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("certAppId");
    }

    public static String getCertAppSecret() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("certAppSecret");
    }

    /**
     * Falls back to "UTF-8" both before loading and when the key is absent.
     */
    public static String getSignEncoding() {
        if (properties == null) {
            return "UTF-8";
        }
        return properties.getProperty("signEncoding", "UTF-8");
    }

    public static void setToken(String token) {
        ConfigProvider.token = token;
    }

    public static void setUserId(String userId) {
        ConfigProvider.userId = userId;
    }

    public static String getToken() {
        return token;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getCertHost() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("certHost");
    }

    public static String getCertScene() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("certScene");
    }

    public static String getLoginName() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("loginName");
    }

    public static boolean isCustomUserId() {
        return properties != null && Boolean.parseBoolean(properties.getProperty("isCustomUserId"));
    }

    public static boolean isCustomizeServer() {
        return properties != null && Boolean.parseBoolean(properties.getProperty("isCustomizeServer"));
    }

    public static String getSmsClientId() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("smsClientId");
    }

    public static String getSmsClientSecret() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("smsClientSecret");
    }

    public static String getUserClientId() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("userClientId");
    }

    public static String getUserClientSecret() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("userClientSecret");
    }

    /**
     * A non-numeric value makes parseInt throw NumberFormatException, while a missing key or an
     * unloaded state gives 1.
     */
    public static int getCustomizeVersion() {
        if (properties == null) {
            return 1;
        }
        return Integer.parseInt(properties.getProperty("customizeVersion", "1"));
    }

    public static String getCloudHost() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("cloudHost");
    }

    public static String getCustomizeHost() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("customizeHost");
    }

    public static String getCustomizeHostToken() {
        if (properties == null) {
            return null;
        }
        return properties.getProperty("customizeHostToken");
    }

    /**
     * Does nothing before loading. A null or empty argument leaves the existing value in place, so
     * this method cannot clear a key.
     */
    public static void updateHosts(String loginName, String customizeHost, String cloudHost) {
        if (properties == null) {
            return;
        }
        if (!TextUtils.isEmpty(loginName)) {
            properties.setProperty("loginName", loginName);
        }
        if (!TextUtils.isEmpty(customizeHost)) {
            properties.setProperty("customizeHost", customizeHost);
        }
        if (!TextUtils.isEmpty(cloudHost)) {
            properties.setProperty("cloudHost", cloudHost);
        }
    }

    public static void updateConfig(String loginName, String ezcloudAppId, String ezcloudScene, String ezcloudHost,
                                     String signType, String signSecret, String signEncoding, String cloudHost,
                                     String clientId, String clientSecret, String authClientId, String authClientSecret,
                                     String serverIsCustomize, String userIsCustom, String customizeHost) {
        // Applies the same rule as updateHosts to every argument. signType, serverIsCustomize and
        // userIsCustom are stored as text and later read through parseBoolean.
        if (properties == null) {
            return;
        }
        if (!TextUtils.isEmpty(loginName)) {
            properties.setProperty("loginName", loginName);
        }
        if (!TextUtils.isEmpty(ezcloudAppId)) {
            properties.setProperty("certAppId", ezcloudAppId);
        }
        if (!TextUtils.isEmpty(ezcloudScene)) {
            properties.setProperty("certScene", ezcloudScene);
        }
        if (!TextUtils.isEmpty(ezcloudHost)) {
            properties.setProperty("certHost", ezcloudHost);
        }
        if (!TextUtils.isEmpty(signType)) {
            properties.setProperty("isSM2", signType);
        }
        if (!TextUtils.isEmpty(signSecret)) {
            properties.setProperty("certAppSecret", signSecret);
        }
        if (!TextUtils.isEmpty(signEncoding)) {
            properties.setProperty("signEncoding", signEncoding);
        }
        if (!TextUtils.isEmpty(cloudHost)) {
            properties.setProperty("cloudHost", cloudHost);
        }
        if (!TextUtils.isEmpty(clientId)) {
            properties.setProperty("smsClientId", clientId);
        }
        if (!TextUtils.isEmpty(clientSecret)) {
            properties.setProperty("smsClientSecret", clientSecret);
        }
        if (!TextUtils.isEmpty(authClientId)) {
            properties.setProperty("userClientId", authClientId);
        }
        if (!TextUtils.isEmpty(authClientSecret)) {
            properties.setProperty("userClientSecret", authClientSecret);
        }
        if (!TextUtils.isEmpty(serverIsCustomize)) {
            properties.setProperty("isCustomizeServer", serverIsCustomize);
        }
        if (!TextUtils.isEmpty(userIsCustom)) {
            properties.setProperty("isCustomUserId", userIsCustom);
        }
        if (!TextUtils.isEmpty(customizeHost)) {
            properties.setProperty("customizeHost", customizeHost);
        }
    }

    // The names the SDK and the screens call, each reading the key of the getter or setter above.

    public static void init(Context context) {
        loadAssetConfig(context);
    }

    public static void resetParameters(String appId, String scene, String host) {
        // Fills only the app id, scene and customizeHost slots; the null arguments leave every
        // other key as loaded.
        updateConfig(null, appId, scene, null, null, null, null, null, null, null, null, null, null, null, host);
    }

    public static String getAppId() {
        return getCertAppId();
    }

    public static String getScene() {
        return getCertScene();
    }

    /**
     * Returns the scene value, the same result as getScene.
     */
    public static String getAppName() {
        return getCertScene();
    }

    // The CA server's address: updateConfig's last argument, where EZCACertImplV2.CertInitialize puts it.
    public static String getHost() {
        return getCustomizeHost();
    }

    /**
     * Returns customizeHost, the same value as getHost.
     */
    public static String getAppChannel() {
        return getCustomizeHost();
    }

    public static String getCharset() {
        return getSignEncoding();
    }

    public static String getCharsetName() {
        return getSignEncoding();
    }

    public static String getClientId() {
        return getSmsClientId();
    }

    public static String getClientSecret() {
        return getSmsClientSecret();
    }

    public static String getSecretKey() {
        return getCertAppSecret();
    }

    public static boolean isAuthMode() {
        return isCustomizeServer();
    }

    public static boolean isCustomAuth() {
        return isCustomizeServer();
    }

    public static boolean isCustomServer() {
        return isCustomizeServer();
    }

    /**
     * Negates isCustomUserId, so it returns true before loading or when the key is missing.
     */
    public static boolean isLocalUser() {
        return !isCustomUserId();
    }

    /**
     * Gives the same result as isLocalUser.
     */
    public static boolean isCustomAuthBypassed() {
        return !isCustomUserId();
    }

    /**
     * Returns loginName, the same value as getCustomTokenKey.
     */
    public static String getAuthCode() {
        return getLoginName();
    }

    public static String getCustomTokenKey() {
        return getLoginName();
    }

    public static String getAuthHost() {
        return getCustomizeHost();
    }

    public static String getCustomServerUrl() {
        return getCustomizeHost();
    }

    public static String getServerUrl() {
        return getCloudHost();
    }

    public static int getCustomType() {
        return getCustomizeVersion();
    }

    public static String getCustomToken() {
        return getCustomizeHostToken();
    }

    /**
     * Returns the in-memory token set through setToken, not a value from properties.
     */
    public static String getAppCode() {
        return getToken();
    }
}
