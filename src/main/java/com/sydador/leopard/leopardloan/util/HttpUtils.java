/*
 * Sends HTTP requests and returns the response body as one string. invokePost uses Apache
 * DefaultHttpClient with 20-second timeouts, form-encodes the pairs as UTF-8, and keeps the
 * client's cookies in a static store so the next POST reuses the same session. invokeGet opens a
 * plain HttpURLConnection, shares no state with invokePost and sends no cookies.
 */
package com.sydador.leopard.leopardloan.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Description: HTTP请求工具类
 */
public class HttpUtils {
    /**
     * Null until the first POST that doesn't throw; after each such call it is replaced with the
     * client's store, carrying session cookies forward.
     */
    private static CookieStore cookieStore;
    /**
     * Shared by every POST; the timeouts are written into it on each call before a new client is
     * built from it.
     */
    private static BasicHttpParams httpParams = new BasicHttpParams();
    private static final String TAG = "HttpHelper";
    private static final int SO_TIMEOUT = 20 * 1000; //Socket超时时间
    private static final int REQUEST_TIMEOUT = 20*1000; //请求超时时间

    /**
     * 用HTTP POST发送UTF-8编码的String，并以String形式返回
     */
    public static String invokePost(String url, NameValuePair... attributes) {
        String json = null;
        DefaultHttpClient client = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (NameValuePair param : attributes) {
            params.add(param);
        }
        try {
            Log.d(TAG, "URL:" + url);
            Log.d(TAG, "向服务器发送数据：" + params.toString());
            HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
            HttpPost request = new HttpPost(url);

            if (params != null && params.size() > 0) {
                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                request.setEntity(entity);
            }
            client = new DefaultHttpClient(httpParams);
            if (null != cookieStore) {
                client.setCookieStore(cookieStore);
            }

            HttpResponse response = client.execute(request);
            int resCode = response.getStatusLine().getStatusCode();
            //提交成功,取得数据
            if (200 == resCode) {
                String readLine = null;
                StringBuilder total = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                // readLine drops line breaks, so a multi-line body comes back joined, e.g. "a\nb"
                // becomes "ab".
                while ((readLine = in.readLine()) != null) {
                    total.append(readLine);
                }
                in.close();
                json = total.toString();
            }
            Log.d(TAG, "服务器返回数据:" + json);

            cookieStore = client.getCookieStore();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            // Shutting down the connection manager releases the connection whether the request
            // succeeded or threw.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        Log.d(TAG, "http request over");
        return json;
    }

    /**
     * 以get方法调用http服务
     */
    public static String invokeGet(String url) {
        Log.d(TAG, "url is " + url);
        // Starts empty so a body with no lines returns ""; any failure, including a 4xx or 5xx
        // status that makes getInputStream throw, returns null instead.
        String result = "";
        HttpURLConnection urlConn = null;
        try {
            URL objUrl = new URL(url);
            urlConn = (HttpURLConnection) objUrl.openConnection();
            InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
            BufferedReader in = new BufferedReader(isr);
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                result += inputLine;
            }
            isr.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }
}
