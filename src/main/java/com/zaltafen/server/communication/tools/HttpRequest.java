package com.zaltafen.server.communication.tools;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * A request of any method that may carry a body, a GET included.
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase {

    /**
     * The method name is sent exactly as given, so a body can go with any method, GET included.
     */
    private final String mMethod;

    /**
     * URI.create throws IllegalArgumentException on a URL that does not parse as a URI.
     */
    public HttpRequest(String url, String method) {
        mMethod = method;
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return mMethod;
    }
}
