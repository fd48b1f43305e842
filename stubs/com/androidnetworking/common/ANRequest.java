/* Stand-in for Fast Android Networking (not served here): one GET or POST request (form fields or
 * a JSON body), sent asynchronously with OkHttp; the answer is read as JSON and handed to the
 * listener on the main thread, failures as an ANError. */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends each request through OkHttp's own asynchronous queue and posts the parsed JSON, or an
 * ANError carrying a connection, server or parse detail, to the listener on the main thread.
 */
public class ANRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String mUrl;
    private final boolean mPost;
    private final Priority mPriority;
    private final OkHttpClient mClient;
    private final Map<String, String> mBodyParameters;
    private final String mJsonBody;

    private ANRequest(String url, boolean post, Priority priority, OkHttpClient client,
                      Map<String, String> bodyParameters, String jsonBody) {
        mUrl = url;
        mPost = post;
        mPriority = priority;
        mClient = client != null ? client : AndroidNetworking.getDefaultClient();
        mBodyParameters = bodyParameters;
        mJsonBody = jsonBody;
    }

    /**
     * The priority is only stored and returned here: nothing in this stub schedules by it, so
     * requests simply run as OkHttp dequeues them, unlike Fast Android Networking, whose executor
     * runs requests of higher priority first.
     */
    public Priority getPriority() {
        return mPriority;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Result<JSONObject>() {
            @Override
            JSONObject parse(String body) throws JSONException {
                return new JSONObject(body);
            }

            @Override
            void onResponse(JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        execute(new Result<JSONArray>() {
            @Override
            JSONArray parse(String body) throws JSONException {
                return new JSONArray(body);
            }

            @Override
            void onResponse(JSONArray response) {
                listener.onResponse(response);
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private abstract static class Result<T> {
        abstract T parse(String body) throws JSONException;

        abstract void onResponse(T response);

        abstract void onError(ANError error);
    }

    private <T> void execute(final Result<T> result) {
        Request request;
        try {
            request = buildRequest();
        } catch (IllegalArgumentException e) {
            deliverError(result, new ANError(0, null, ANError.CONNECTION_ERROR, e));
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(result, new ANError(0, null, ANError.CONNECTION_ERROR, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (ResponseBody body = response.body()) {
                    text = body != null ? body.string() : "";
                } catch (IOException e) {
                    deliverError(result, new ANError(0, null, ANError.CONNECTION_ERROR, e));
                    return;
                }
                if (!response.isSuccessful()) {
                    deliverError(result, new ANError(response.code(), text, ANError.RESPONSE_FROM_SERVER_ERROR, null));
                    return;
                }
                final T value;
                try {
                    value = result.parse(text);
                } catch (JSONException e) {
                    deliverError(result, new ANError(response.code(), text, ANError.PARSE_ERROR, e));
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.onResponse(value);
                    }
                });
            }
        });
    }

    private static void deliverError(final Result<?> result, final ANError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                result.onError(error);
            }
        });
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(mUrl);
        if (!mPost) {
            return builder.get().build();
        }
        RequestBody body;
        if (mJsonBody != null) {
            body = RequestBody.create(JSON, mJsonBody);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : mBodyParameters.entrySet()) {
                form.add(e.getKey(), e.getValue());
            }
            body = form.build();
        }
        return builder.post(body).build();
    }

    public static class GetRequestBuilder implements RequestBuilder {
        private final String mUrl;
        private Priority mPriority = Priority.MEDIUM;
        private OkHttpClient mClient;

        public GetRequestBuilder(String url) {
            mUrl = url;
        }

        public GetRequestBuilder setPriority(Priority priority) {
            mPriority = priority;
            return this;
        }

        @Override
        public GetRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            mClient = okHttpClient;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(mUrl, false, mPriority, mClient, null, null);
        }
    }

    public static class PostRequestBuilder implements RequestBuilder {
        private final String mUrl;
        private final Map<String, String> mBodyParameters = new LinkedHashMap<>();
        private Priority mPriority = Priority.MEDIUM;
        private OkHttpClient mClient;
        private String mJsonBody;

        public PostRequestBuilder(String url) {
            mUrl = url;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            mPriority = priority;
            return this;
        }

        @Override
        public PostRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            mClient = okHttpClient;
            return this;
        }

        /** A form field; ignored when a JSON body is set. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            mBodyParameters.put(key, value);
            return this;
        }

        /** Sends this object as the body (application/json) instead of form fields. */
        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            mJsonBody = jsonObject != null ? jsonObject.toString() : null;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(mUrl, true, mPriority, mClient, mBodyParameters, mJsonBody);
        }
    }
}
