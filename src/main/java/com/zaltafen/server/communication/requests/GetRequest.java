/*
 * Sends a GET with an empty body to the URL given at construction and returns the response body as
 * a reader.
 */
package com.zaltafen.server.communication.requests;

import java.io.BufferedReader;

import org.apache.http.HttpResponse;

public class GetRequest<Param> extends AbsRequest<Param, BufferedReader> {

    private final String mUrl;

    public GetRequest(String url) {
        mUrl = url;
    }

    @Override
    public BufferedReader sendRequest(Param... param) throws Exception {
        HttpResponse response = getHttpGetResponse();
        return getResponseReader(response);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
