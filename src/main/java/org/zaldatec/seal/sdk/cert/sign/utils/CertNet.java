/*
 * Sends POST requests over HttpURLConnection and returns the response body as one string. postJson
 * sends a raw JSON body and postForm sends a URL-encoded map. Both install the delegating TLS
 * trust manager, set 10-second connect and read timeouts, add the caller's headers, write the
 * body, read it only on HTTP 200, and keep the session part of any Set-Cookie header in the shared
 * static cookie field. Both return "" for an empty URL, "POST_Exception" for any IOException, and
 * otherwise the body, or "" for a non-200 status.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertNet {

    /**
     * cookie
     */
    public static String cookie;

    public static String getCookie() {
        return cookie;
    }

    /**
     * 使用POST发送json数据形式的网络请求
     *
     * @param serverUrl 服务端请求地址
     * @param headerMap 请求头
     * @param jsonData  json格式请求数据
     * @return 此次请求的结果, "POST_Exception"为通信异常
     */
    public static String postJson(String serverUrl, Map<String, String> headerMap, String jsonData) {
        // A null or empty URL returns "" without touching the network, which callers can tell
        // apart from the "POST_Exception" failure marker.
        if (TextUtils.isEmpty(serverUrl)) {
            return "";
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        PrintWriter out = null;
        try {
            // 安装校验服务端证书的信任管理器
            installTrustManager();
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Charset", "utf-8");
            // Caller headers are applied after the defaults, so a caller key such as Content-Type
            // replaces the JSON default.
            if (headerMap != null && !headerMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.connect();
            // No charset is given to PrintWriter here, so the body is written in the platform
            // default encoding.
            out = new PrintWriter(connection.getOutputStream());
            out.print(jsonData);
            out.flush();
            out.close();

            // getInputStream is called before the status check and throws for statuses of 400 or
            // above, so those replies come back as "POST_Exception" rather than "".
            inputStream = connection.getInputStream();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                // readLine strips line terminators, so a body of "a\nb" is returned as "ab".
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String cookie = connection.getHeaderField("set-cookie");
                // Keeps only the text before the first semicolon, e.g. "sid=abc; Path=/" becomes
                // "sid=abc". A header with no semicolon, or one that starts with a semicolon, is
                // not stored.
                if (!TextUtils.isEmpty(cookie) && cookie.indexOf(";") > 0) {
                    CertNet.cookie = cookie.substring(0, cookie.indexOf(";"));
                }
            }
            // A success status other than 200 skips the read and returns the empty builder as "".
            return response.toString();
        } catch (IOException exception) {
            exception.printStackTrace();
            return "POST_Exception";
        } finally {
            // Errors from disconnecting or closing the reader are only printed and never change
            // the return value already chosen.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用POST发送form-data数据形式的网络请求
     *
     * @param serverUrl 服务端请求地址
     * @param headerMap 请求头
     * @param formParam 表单参数列表的集合
     * @return 此次请求的结果, "POST_Exception"为通信异常
     */
    public static String postForm(String serverUrl, Map<String, String> headerMap, Map<String, String> formParam) {
        // An empty URL gets the same early "" return as in postJson.
        if (TextUtils.isEmpty(serverUrl)){
            return "";
        }
        HttpURLConnection connection = null;
        StringBuilder response = new StringBuilder();
        InputStream inputStream = null;
        PrintWriter out = null;
        BufferedReader reader = null;
        try {
            StringBuilder params = new StringBuilder();
            if (formParam != null && !formParam.isEmpty()) {
                for (Map.Entry<String, String> param : formParam.entrySet()) {
                    // Entries with an empty key or an empty value are skipped entirely rather than
                    // sent as "key=".
                    if (!TextUtils.isEmpty(param.getKey()) && !TextUtils.isEmpty(param.getValue())) {
                        String encodedKey = URLEncoder.encode(param.getKey(), "utf-8");
                        String encodedValue = URLEncoder.encode(param.getValue(), "utf-8");
                        // Keys and values are UTF-8 URL-encoded, so a space becomes "+". Pairs
                        // appear in the map's iteration order.
                        params.append(encodedKey).append("=").append(encodedValue).append("&");
                    }
                }
            }
            String postData = params.toString();
            if (!TextUtils.isEmpty(postData)) {
                // Drops the trailing "&", so {a:"1 2", b:""} yields "a=1+2". When no entry
                // qualifies, the body stays empty.
                postData = postData.substring(0, postData.length() - 1);
            }

            // A malformed URL throws here, before the trust manager is installed, and the method
            // returns "POST_Exception".
            URL url = new URL(serverUrl);
            installTrustManager();
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Charset", "utf-8");
            if (headerMap != null && !headerMap.isEmpty()) {
                for (Map.Entry<String, String> param : headerMap.entrySet()) {
                    connection.setRequestProperty(param.getKey(), param.getValue());
                }
            }
            connection.connect();
            out = new PrintWriter(connection.getOutputStream());
            out.print(postData);
            out.flush();
            out.close();

            // As in postJson, a status of 400 or above makes this call throw, and the request is
            // reported as "POST_Exception".
            inputStream = connection.getInputStream();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                // Uses the same cookie rule as postJson, and both methods write the one shared
                // field.
                String cookie = connection.getHeaderField("set-cookie");
                if (!TextUtils.isEmpty(cookie) && cookie.indexOf(";") > 0) {
                    CertNet.cookie = cookie.substring(0, cookie.indexOf(";"));
                }
            }
            return response.toString();
        } catch (IOException exception) {
            exception.printStackTrace();
            return "POST_Exception";
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 安装委托系统默认信任库校验SSL证书的信任管理器
     */
    public static void installTrustManager() {
        // Any failure is only printed, which leaves the previous default socket factory in place.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted roots.
            factory.init((KeyStore) null);
            // Takes the first manager the factory returns and casts it to X509TrustManager.
            final X509TrustManager platformTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            // The wrapper logs each check and then delegates it unchanged, so it accepts and
            // rejects exactly the chains the platform manager does.
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            Log.i("skyapp", "checkClientTrusted");
                            platformTrustManager.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            Log.i("skyapp", "checkServerTrusted");
                            platformTrustManager.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return platformTrustManager.getAcceptedIssuers();
                        }
                    }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            // Applies only to HttpsURLConnections created afterwards; plain http URLs do not use
            // it.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
