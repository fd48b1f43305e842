/* Stand-in for Fast Android Networking (not served here): what every request builder offers. */
package com.androidnetworking.common;

import okhttp3.OkHttpClient;

public interface RequestBuilder {
    /** Sends this request with the given client instead of the default one. */
    RequestBuilder setOkHttpClient(OkHttpClient okHttpClient);
}
