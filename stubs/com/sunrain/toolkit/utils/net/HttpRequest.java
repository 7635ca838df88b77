/*
 * Each builder method hands its argument to the wrapped kevinsawicki request and returns this
 * wrapper, so calls chain; body, ok, code and message read that request's response, and its
 * failures surface as that library's unchecked HttpRequestException.
 */
package com.sunrain.toolkit.utils.net;

/**
 * Stand-in for the toolkit library's HttpRequest: the members the plugin calls, handed on to
 * com.github.kevinsawicki:http-request.
 */
public class HttpRequest {
    private final com.github.kevinsawicki.http.HttpRequest request;

    private HttpRequest(com.github.kevinsawicki.http.HttpRequest request) {
        this.request = request;
    }

    public static HttpRequest post(String url, boolean encode) {
        return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.post(url, encode));
    }

    public HttpRequest connectTimeout(int timeout) {
        request.connectTimeout(timeout);
        return this;
    }

    public HttpRequest readTimeout(int timeout) {
        request.readTimeout(timeout);
        return this;
    }

    public HttpRequest useCaches(boolean useCaches) {
        request.useCaches(useCaches);
        return this;
    }

    public HttpRequest header(String name, String value) {
        request.header(name, value);
        return this;
    }

    public HttpRequest send(String body) {
        request.send(body);
        return this;
    }

    public String body(String charset) {
        return request.body(charset);
    }

    public boolean ok() {
        return request.ok();
    }

    public int code() {
        return request.code();
    }

    public String message() {
        return request.message();
    }
}
