/*
 * Tests ServerHelper's GET path and ServerUrlHolder against an Apache HttpCore server on the
 * loopback address. startServer registers one handler for all paths. It records each If-None-Match
 * value and answers with the status given in a ?code= query, otherwise 304 when the tag is "v1"
 * and 200 when it is not. Every answer sets ETag "v1". get() calls sendSimpleGetRequest and waits
 * on Result.done, which both listener callbacks set, so a Result holds either a status and body or
 * a failure.
 */
package com.zaltafen.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.exceptions.BaseServerUrlException;
import com.zaltafen.server.communication.exceptions.StatusCodeException;
import com.zaltafen.server.communication.tools.ApiUrls;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicationTest {

    private HttpServer mServer;
    private final List<String> mSentTags = new ArrayList<>();
    private String mUrl;

    /** Answers like a list endpoint: a tag, 304 for a matching If-None-Match, an error code on request. */
    @Before
    public void startServer() throws Exception {
        mServer = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress())
                .registerHandler("*", (request, response, context) -> {
                    // Each tag is recorded in arrival order, so a test can check which tag the
                    // client sent on which request.
                    String tag = request.getFirstHeader("If-None-Match").getValue();
                    mSentTags.add(tag);
                    String uri = request.getRequestLine().getUri();
                    // For example /list?code=422 answers 422, while /list with tag "v1" answers
                    // 304; the code is parsed from everything after the first '=' in the URI.
                    int code = uri.contains("?code=") ? Integer.parseInt(uri.substring(uri.indexOf('=') + 1))
                            : "\"v1\"".equals(tag) ? 304 : 200;
                    response.setStatusCode(code);
                    response.setHeader("ETag", "\"v1\"");
                    // A 304 gets no entity, so the client is expected to report an empty body for
                    // it.
                    if (code != 304) {
                        response.setEntity(new StringEntity("{\"code\":" + code + "}"));
                    }
                }).create();
        mServer.start();
        // getLocalPort is read after start(), so the URL carries the port the server actually
        // bound.
        mUrl = "http://localhost:" + mServer.getLocalPort() + "/list";
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void baseUrlTakesTheLocaleAndAccountUrlAppendsItsPath() throws Exception {
        // The %locale% placeholder becomes the default locale's language, and getAccountUrl
        // inserts /account before the query string.
        ServerUrlHolder.setBaseServerUrl("http://host/api/%locale%?x=1");
        assertEquals("http://host/api/" + Locale.getDefault().getLanguage() + "/account?x=1", ServerUrlHolder.getAccountUrl());
        try {
            // An empty base URL is rejected with BaseServerUrlException, and the catch checks that
            // the earlier base URL stays in place.
            ServerUrlHolder.setBaseServerUrl("");
            fail();
        } catch (BaseServerUrlException expected) {
            assertEquals("http://host/api/" + Locale.getDefault().getLanguage() + "?x=1", ServerUrlHolder.getBaseServerUrl());
        }
        // An ApiUrls with nothing set makes getLoginUrl throw ApiNotInitializedException with the
        // message checked below.
        ServerUrlHolder.setApiUrls(new ApiUrls());
        try {
            ServerUrlHolder.getLoginUrl();
            fail();
        } catch (ApiNotInitializedException expected) {
            assertEquals("Login Url is not available", expected.getMessage());
        }
    }

    @Test
    public void secondRequestSendsTheStoredTagAndGets304() throws Exception {
        assertEquals("{\"code\":200}", get(mUrl).body);
        // The first response's ETag is cached for this URL, so the second request sends it and the
        // server answers 304 with an empty body.
        assertEquals("\"v1\"", ETagCache.getETag(mUrl));
        Result second = get(mUrl);
        assertEquals(304, second.code);
        assertEquals("", second.body);
        // Index 1 holds the second request's tag; the first request's tag is at index 0.
        assertEquals("\"v1\"", mSentTags.get(1));
    }

    @Test
    public void errorCodesFailWithTheirBodyAndOtherCodesAreResponses() throws Exception {
        // 422 and 404 reach onResponseFailed as StatusCodeException, which keeps the response
        // body, while 403 reaches onResponse with its code and body.
        Result unprocessable = get(mUrl + "?code=422");
        assertTrue(unprocessable.failure instanceof StatusCodeException);
        assertEquals("{\"code\":422}", ((StatusCodeException) unprocessable.failure).getResponseString());
        assertTrue(get(mUrl + "?code=404").failure instanceof StatusCodeException);
        Result forbidden = get(mUrl + "?code=403");
        assertEquals(403, forbidden.code);
        assertEquals("{\"code\":403}", forbidden.body);
    }

    /**
     * Filled by one listener callback. Both callbacks set done last, and the calling thread polls
     * it through Await.until.
     */
    private static class Result {
        int code;
        String body;
        Exception failure;
        boolean done;
    }

    private static Result get(String url) {
        final Result result = new Result();
        ServerHelper.sendSimpleGetRequest(url, new RequestListener<BufferedReader>() {
            @Override
            public void onResponse(BufferedReader response, int statusCode) {
                result.code = statusCode;
                StringBuilder body = new StringBuilder();
                try {
                    // Lines are joined without separators, so a one-line JSON body compares
                    // exactly.
                    for (String line; (line = response.readLine()) != null; ) {
                        body.append(line);
                    }
                } catch (Exception e) {
                    // A read error is kept as the failure, yet the code and whatever body was read
                    // are still recorded.
                    result.failure = e;
                }
                result.body = body.toString();
                result.done = true;
            }

            @Override
            public void onResponseFailed(Exception exception) {
                result.failure = exception;
                result.done = true;
            }
        });
        Await.until(() -> result.done);
        return result;
    }
}
