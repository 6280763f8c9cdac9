/*
 * Robolectric tests of the HTTPS service against a JDK HttpServer on the loopback address, on a
 * port the system picks. The server answers every path with status 201, an X-Reply header and a
 * body echoing the method, the X-Test header and the request body. createRequestHttps takes
 * method, URL, headers as "Name: value" lines and a body, and returns an id. await polls that id's
 * status, then the tests read code, data and headers by it.
 */
package com.elrozo.android.kr.service.impl.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrozo.android.kingdomrush.alliance.MainActivityTest;
import com.elrozo.android.kr.service.IKRServiceHttps;
import com.elrozo.android.kr.service.KRRequestsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: HTTPS calls on real Volley, to a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class KRHttpsTest {
    private HttpServer mServer;
    private IKRServiceHttps mHttps;

    @Before
    public void startServerAndApp() throws Exception {
        // Answers "<method> <X-Test header> <body>" with a header of its own.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // getFirst gives null when X-Test is absent, so the headerless GET reads back "GET
            // null ".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                    + " " + body).getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        mServer.start();
        mHttps = MainActivityTest.start().get().getService(IKRServiceHttps.class);
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for open exchanges.
        mServer.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/path";
    }

    /** Idles the main looper until Volley has delivered, for at most ten seconds. */
    private static int await(int id) throws InterruptedException {
        // Status 1 means the request is still running; each round sleeps 10 ms so Volley's network
        // thread can work, then idles so its main-looper delivery runs. 1000 rounds cap the wait
        // near ten seconds, after which the status is returned as it stands.
        for (int i = 0; i < 1000 && KRRequestsManager.getInstance().getRequestStatus(id) == 1; i++) {
            Thread.sleep(10);
            MainActivityTest.idle();
        }
        return KRRequestsManager.getInstance().getRequestStatus(id);
    }

    @Test
    public void getAndPostBringBackCodeDataAndHeaders() throws Exception {
        int get = mHttps.createRequestHttps("GET", url(), "X-Test: a:1", "");
        assertEquals(0, await(get));
        assertEquals(201, mHttps.getHttpsResponseCode(get));
        assertEquals("GET a:1 ", new String(mHttps.getHttpsResponseData(get), "UTF-8"));
        // Response headers come back as "name:value" lines ending in "\n", with no space after the
        // colon, so the lowercased text contains "x-reply:yes\n".
        assertTrue(mHttps.getHttpsResponseHeaders(get).toLowerCase().contains("x-reply:yes\n"));

        int plain = mHttps.createRequestHttps("GET", url(), "", "");
        assertEquals(0, await(plain));
        assertEquals(201, mHttps.getHttpsResponseCode(plain));
        assertEquals("GET null ", new String(mHttps.getHttpsResponseData(plain), "UTF-8"));

        // Several request headers are separated by "\n", each as "Name: value".
        int post = mHttps.createRequestHttps("POST", url(), "X-Test: b\nContent-Type: text/plain", "hello");
        assertEquals(0, await(post));
        assertEquals("POST b hello", new String(mHttps.getHttpsResponseData(post), "UTF-8"));

        mHttps.deleteHttpsResponse(post);
        assertEquals(-1, mHttps.getHttpsResponseCode(post));
        // After deleteHttpsResponse the id reads as code -1, a one-byte {0} data array and empty
        // headers.
        assertArrayEquals(new byte[] {0}, mHttps.getHttpsResponseData(post));
        assertEquals("", mHttps.getHttpsResponseHeaders(post));
    }

    @Test
    public void closedPortFailsWithStatus60() throws Exception {
        // The URL is taken while the server runs, so it names the port that is then closed.
        String closed = url();
        mServer.stop(0);

        int id = mHttps.createRequestHttps("GET", closed, "", "");
        // A refused connection gives status 60 and a message with statusCode:-1, the method and
        // the URL; the response code stays -1.
        assertEquals(60, await(id));
        assertTrue(KRRequestsManager.getInstance().getRequestErrorMessage(id)
                .startsWith("statusCode:-1 createRequestHttps(GET," + closed + ","));
        assertEquals(-1, mHttps.getHttpsResponseCode(id));
    }
}
