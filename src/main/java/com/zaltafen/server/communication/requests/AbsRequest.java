/*
 * Base for HTTP calls to the server built on Apache HttpClient. A subclass supplies getUrl and
 * implements sendRequest with one of the per-method helpers, and every helper funnels into
 * getHttpResponse. That path builds the request with the caller's headers and the default headers,
 * applies the user agent and timeouts, and executes it. It then stores any returned ETag under the
 * URL in ETagCache and turns selected error statuses into StatusCodeException. Every request path
 * touches ETagCache, so ETagCache.instantiate must have run before any request is sent.
 */
package com.zaltafen.server.communication.requests;

import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.DebugLogger;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.HeaderEntry;
import com.zaltafen.server.communication.tools.HttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * @param <L> the parameter you use to send
 * @param <T> Return value
 */
public abstract class AbsRequest<L, T> {

    /**
     * Charset used when createHttpEntity turns a string into a request body.
     */
    public final static String ENCODING = "UTF-8";
    /**
     * In milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    private final static int CONNECTION_TIMEOUT = 15000;
    /**
     * Status of the latest response seen by checkErrorCodes; each request overwrites it, so it
     * only reflects the last call on this instance.
     */
    public int mStatusCode;

    /**
     * Wraps the body in a reader with a 1024-character buffer. When the response has no entity, an
     * empty reader is returned, so callers can read until null without a null check.
     */
    public BufferedReader getResponseReader(HttpResponse response) throws IOException {
        BufferedReader reader;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream inputStream = entity.getContent();
            reader = new BufferedReader(
                    new InputStreamReader(inputStream), 1024);
        } else {
            reader = new BufferedReader(new StringReader(""));
        }
        return reader;
    }

    /**
     * Only the first string becomes the body: {"a","b"} sends "a" encoded as UTF-8, while null or
     * an empty array sends an empty body.
     */
    protected HttpEntity createHttpEntity(String[] param) throws UnsupportedEncodingException {
        return param == null || param.length == 0 ? new StringEntity("") : new StringEntity(param[0], ENCODING);
    }

    public HttpResponse getHttpPostResponse(HttpEntity entity, HeaderEntry... headerEntries)
            throws IOException, StatusCodeException, InstantiationException {
        return getHttpResponse("POST", entity, headerEntries);
    }

    public HttpResponse getHttpGetResponse(HttpEntity entity, HeaderEntry... entries) throws IOException, StatusCodeException, InstantiationException {
        return getHttpResponse("GET", entity, entries);
    }

    /**
     * For GETs with no body, an empty entity is attached so getHttpResponse always has one to set
     * on the request.
     */
    public HttpResponse getHttpGetResponse(HeaderEntry... entries) throws IOException, StatusCodeException, InstantiationException {
        return getHttpResponse("GET", createEmptyHttpEntity(), entries);
    }

    public HttpResponse getHttpPatchResponse(HttpEntity httpEntity, HeaderEntry... headerEntries) throws IOException, StatusCodeException, InstantiationException {
        return getHttpResponse("PATCH", httpEntity, headerEntries);
    }

    public HttpResponse getHttpDeleteResponse(HttpEntity httpEntity, HeaderEntry... headerEntries) throws IOException, StatusCodeException, InstantiationException {
        return getHttpResponse("DELETE", httpEntity, headerEntries);
    }

    protected HttpEntity createEmptyHttpEntity() throws UnsupportedEncodingException {
        return new StringEntity("");

    }

    /**
     * A new client is created per call, so no connection state is shared between requests. The
     * ETag is saved before the status check, so a tag from an error response is cached before the
     * exception is thrown.
     */
    private HttpResponse getHttpResponse(String httpMethod, HttpEntity httpEntity, HeaderEntry... headerEntries)
            throws IOException, StatusCodeException, InstantiationException {


        HttpClient httpclient = new DefaultHttpClient();
        HttpRequest httpRequest = getHttpRequest(httpMethod, headerEntries);

        setHttpClientParams(httpclient.getParams());
        httpRequest.setEntity(httpEntity);
        HttpResponse response = httpclient.execute(httpRequest);
        saveETag(response);
        checkErrorCodes(response);
        return response;
    }

    private void setHttpClientParams(HttpParams params) {
        params.setParameter(CoreProtocolPNames.USER_AGENT, ServerHelper.getUserAgent());
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
    }

    /**
     * The caller's entries are set first and the defaults after them. The URL comes from getUrl,
     * the same value saveETag later uses as the cache key.
     */
    private HttpRequest getHttpRequest(String httpMethod, HeaderEntry[] headerEntries) throws InstantiationException {
        String url = getUrl();
        HttpRequest httpRequest = new HttpRequest(url, httpMethod);
        for (HeaderEntry headerEntry : headerEntries) {
            httpRequest.setHeader(headerEntry.mKey, headerEntry.mValue);
        }
        addDefaultRequestHeaders(url, httpRequest);
        return httpRequest;
    }

    /**
     * Subclasses override this to drop these headers. If-None-Match carries whatever ETagCache
     * holds for this exact URL string, so URLs that differ only in their query each get their own
     * tag.
     */
    protected void addDefaultRequestHeaders(String url, HttpRequest httpRequest) throws InstantiationException {
        httpRequest.setHeader("If-None-Match", ETagCache.getETag(url));
        httpRequest.setHeader("Content-Type", "application/json");
        httpRequest.setHeader("Accept", "application/json");
        httpRequest.setHeader("Authorization", "Token " + ServerHelper.getAuthToken());
    }

    /**
     * Only 400, 401, 404, 406, 422 and 500 throw, each carrying the status text (e.g. "404 - Not
     * Found") and the body read in full. Any other code, such as 304 or 503, returns normally with
     * the body unread.
     */
    public void checkErrorCodes(HttpResponse response) throws StatusCodeException, IOException {
        mStatusCode = response.getStatusLine().getStatusCode();
        String infoString = mStatusCode + " - " + response.getStatusLine().getReasonPhrase();
        DebugLogger.d(infoString);
        switch (mStatusCode) {
            case HttpStatus.SC_BAD_REQUEST: {
                throw new StatusCodeException(infoString, getResponseAsString(response));
            }
            case HttpStatus.SC_UNAUTHORIZED:{
                throw new StatusCodeException(infoString, getResponseAsString(response));
            }
            case HttpStatus.SC_NOT_ACCEPTABLE: {
                throw new StatusCodeException(infoString, getResponseAsString(response));
            }
            case HttpStatus.SC_UNPROCESSABLE_ENTITY:{
                throw new StatusCodeException(infoString, getResponseAsString(response));
            }
            case HttpStatus.SC_NOT_FOUND:
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new StatusCodeException(infoString, getResponseAsString(response));
        }
    }

    /**
     * Reads the whole body line by line and joins the lines with no separator between them. An
     * absent entity yields an empty string.
     */
    public String getResponseAsString(HttpResponse response) throws IOException {
        BufferedReader reader;
        StringBuilder builder = new StringBuilder();
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream inputStream = entity.getContent();
            reader = new BufferedReader(
                    new InputStreamReader(inputStream), 1024);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }


    /**
     * Matches the header name "ETag" exactly, case included, and stores it under the request URL.
     * If several match, the last one written is kept.
     */
    private void saveETag(HttpResponse response) throws InstantiationException {
        String url = getUrl();
        Header[] headers = response.getAllHeaders();
        for(Header header : headers){
            if(header.getName().equals("ETag")){
                ETagCache.saveETag(url, header.getValue());
            }
        }
    }


    /**
     * Implementations choose the HTTP method, and how params become the body.
     */
    public abstract T sendRequest(L... params) throws Exception;

    public abstract String getUrl();
}
