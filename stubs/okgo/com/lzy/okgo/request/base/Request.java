/*
 * Stand-in for OkGo's request (see com.lzy.okgo.OkGo): sends the call through OkHttp and hands
 * the answer to the callback on the main thread (execute is called there): onStart, then onSuccess (2xx) or onError (a
 * failed call or any other status, with the body it has), then onFinish.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public abstract class Request<T, R extends Request> {

    private final OkHttpClient client;
    private final okhttp3.Request.Builder builder;

    protected Request(OkHttpClient client, String url) {
        this.client = client;
        this.builder = new okhttp3.Request.Builder().url(url);
    }

    @SuppressWarnings("unchecked")
    public R headers(String name, String value) {
        builder.header(name, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public void execute(final StringCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.onStart((Request<String, ? extends Request>) this);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call gives onError a null body and no exception. OkGo's Response
                // carries that exception.
                deliver(false, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body = response.body().string();
                deliver(response.isSuccessful(), body);
            }

            private void deliver(final boolean success, final String body) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(new Response<>(body));
                        } else {
                            callback.onError(new Response<>(body));
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }
}
