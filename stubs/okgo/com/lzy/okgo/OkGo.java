/*
 * Stand-in for OkGo (com.lzy.okgo), which no registry here serves: only the members this app
 * calls. The HTTP work is OkHttp's.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    static final OkHttpClient client = new OkHttpClient();

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(client, url);
    }
}
