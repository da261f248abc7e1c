/* Stand-in for OkGo's response (see com.lzy.okgo.OkGo). */
package com.lzy.okgo.model;

/**
 * This holds only the body. OkGo's Response also carries the status code, the headers and a
 * failure's exception.
 */
public class Response<T> {

    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
