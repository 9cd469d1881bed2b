/*
 * Posts the first given string as a UTF-8 body to the URL fixed at construction and returns the
 * response body as a reader. Error statuses surface as StatusCodeException from the base class.
 */
package com.zaltafen.server.communication.requests;

import java.io.BufferedReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class PostRequest extends AbsRequest<String, BufferedReader> {

    private final String mUrl;

    public PostRequest(String url) {
        mUrl = url;
    }

    @Override
    public BufferedReader sendRequest(String... params) throws Exception {
        HttpEntity httpEntity = createHttpEntity(params);
        HttpResponse response = getHttpPostResponse(httpEntity);
        return getResponseReader(response);
    }



    @Override
    public String getUrl() {
        return mUrl;
    }
}
