/*
 * A GET that sends no ETag, content-type, accept or authorization headers, only the client's user
 * agent and timeouts. A returned ETag is still cached.
 */
package com.zaltafen.server.communication.requests;

import com.zaltafen.server.communication.tools.HttpRequest;

public class GetRequestWithoutDefaultHeaders<Param> extends GetRequest<Param> {

    public GetRequestWithoutDefaultHeaders(String url) {
        super(url);
    }

    @Override
    protected void addDefaultRequestHeaders(String url, HttpRequest httpRequest) throws InstantiationException {
        // No default headers are added to this request
    }
}
