/*
 * Wraps the AndroidNetworking library for JSON requests. makeDefaultRequest builds a form POST
 * when parameters are given and a GET otherwise, and getHttpJson sends that request or a JSON-body
 * POST. Every outcome reaches OnResultListener either as parsed JSON with HTTP_OK or as null with
 * NETWORK_ERROR. A timeout of -1 keeps the library's default client; any other value installs a
 * client with that connect timeout.
 */
package com.wf.wfbattery.Util;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.common.RequestBuilder;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
    public final static boolean isDebug = false;
    /**
     * Negative, so it cannot equal any HTTP status; isNetworkError tests for it.
     */
    public final static int NETWORK_ERROR = -101;

    /**
     * Receives the parsed JSON and either HTTP_OK or NETWORK_ERROR; the library's error details
     * are not passed on.
     */
    public interface OnResultListener<T> {
        void onResult(T jo,int resultCode);
    }

    /**
     * -1 means no custom timeout.
     */
    public static void getHttpJson(String url, final Map<String, Object> param, final Class<?> cls, final OnResultListener resultListener){
        getHttpJson(url, param, cls, resultListener, -1);
    }

    public static void getHttpJson(String url, final Map<String, Object> param, final Class<?> cls, final OnResultListener resultListener, long timeout){
        ANRequest request = makeDefaultRequest(url, param, timeout);

        // The test is whether JSONObject is assignable to cls, so Object.class also picks this
        // branch. A class matching neither branch sends no request and never calls the listener.
        if(cls.isAssignableFrom(JSONObject.class)){
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    resultListener.onResult(response, HttpURLConnection.HTTP_OK);
                }

                @Override
                public void onError(ANError anError) {
                    resultListener.onResult(null, NETWORK_ERROR);
                }
            });
        }else if(cls.isAssignableFrom(JSONArray.class)){
            request.getAsJSONArray(new JSONArrayRequestListener() {
                @Override
                public void onResponse(JSONArray response) {
                    resultListener.onResult(response, HttpURLConnection.HTTP_OK);
                }

                @Override
                public void onError(ANError anError) {
                    resultListener.onResult(null, NETWORK_ERROR);
                }
            });
        }
    }

    /**
     * Posts param as a JSON body and always expects a JSONObject reply.
     */
    public static void getHttpJson(String url, JSONObject param, final OnResultListener resultListener, long timeout){
        ANRequest.PostRequestBuilder postBuilder = AndroidNetworking
                .post(url)
                .setPriority(Priority.HIGH)
                .addJSONObjectBody(param);

        if(timeout != -1){
            setTimeout(postBuilder, timeout);
        }

        postBuilder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        resultListener.onResult(response, HttpURLConnection.HTTP_OK);
                    }

                    @Override
                    public void onError(ANError anError) {
                        resultListener.onResult(null, NETWORK_ERROR);
                    }
                });
    }

    public static ANRequest makeDefaultRequest(String url, Map<String, Object> param, long timeout){
        // A null map switches to GET, while an empty map still sends a POST with no fields. Each
        // field is the value's String.valueOf, and entries with a null value are skipped.
        if(param != null){
            ANRequest.PostRequestBuilder postBuilder = AndroidNetworking.post(url)
                    .setPriority(Priority.HIGH);

            // 폼 객체 생성
            Iterator<String> keys = param.keySet().iterator();
            while( keys.hasNext() ){
                String key = keys.next();
                if(param.get(key)!= null)postBuilder.addBodyParameter(key, String.valueOf(param.get(key)));
            }

            if(timeout != -1){
                setTimeout(postBuilder, timeout);
            }

            return postBuilder.build();
        }else{
            ANRequest.GetRequestBuilder getBuilder = AndroidNetworking.get(url)
                    .setPriority(Priority.HIGH);

            if(timeout != -1) {
                setTimeout(getBuilder, timeout);
            }
            return getBuilder.build();
        }
    }

    /**
     * Each request gets a fresh OkHttp client that sets only the connect timeout, in milliseconds;
     * read and write timeouts keep OkHttp's defaults.
     */
    private static void setTimeout(RequestBuilder builder, long timeout){
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        builder.setOkHttpClient(client);
    }

    public static void LargeLog(String tag, String content)
    {
        // Splits content into 1000-character pieces for Log.v: 2500 characters log 0–1000,
        // 1000–2000 and 2000–2500.
        for (int i = 0; i <= content.length() / 1000; i++)
        {
            int start = i * 1000;
            int end = (i+1) * 1000;
            end = end > content.length() ? content.length() : end;
            Log.v(tag, content.substring(start, end));
        }
    }

    public static boolean isNetworkError(int resultCode){
        return NETWORK_ERROR == resultCode;
    }

    public static boolean isNetworkSuccess(int resultCode){
        return resultCode == HttpURLConnection.HTTP_OK;
    }
}
