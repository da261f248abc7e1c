/* Stand-in for OkGo's GET request (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import okhttp3.OkHttpClient;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(OkHttpClient client, String url) {
        super(client, url);
    }
}
