/*
 * Tests ApiController.getMacList against a local HTTP server standing in for the backend, checking
 * the query sent, the list returned and the codes that reach onFailure. The test changes the
 * server's status and body between calls, and each call waits on the main looper for its callback.
 */
package com.obririx.tpms;

import static org.junit.Assert.assertEquals;

import com.obririx.tpms.bean.ResponeListData;
import com.obririx.tpms.control.ApiController;
import com.obririx.tpms.utils.NetClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The backend is a local server; the JVM's proxy settings send the code's baseUrl to it.
 */
public class ApiControllerTest extends AppTestCase {
    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads what the test thread sets.
     */
    private volatile int status = 200;
    private volatile String answer = "{\"data\":{\"list\":[\"C4000000000A\",\"C4000000000B\"]}}";

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ApiController.GET_MAC_LIST, exchange -> {
            // Keeps each raw query so the test can check which parameters were sent.
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopBackend() {
        // Undone after each test so the proxy only applies while this server runs.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Asks for the list and waits for the answer on the main thread. */
    private Object[] getMacList() throws InterruptedException {
        // A one-slot holder the callback can write into: a List on success, the Integer code on
        // failure, and still null if no answer arrives.
        final Object[] answer = new Object[1];
        ApiController.getInstance().getMacList(MAC_A, new NetClient.EntityCallBack<ResponeListData>() {
            @Override
            public void onFailure(int errCode) {
                answer[0] = errCode;
            }

            @Override
            public void onResponse(ResponeListData response) {
                answer[0] = response.getList();
            }
        });
        // Polls up to 100 times at 50 ms, about five seconds; each idle runs what NetClient posted
        // to the main looper, which is when the callback fires.
        for (int wait = 0; wait < 100 && answer[0] == null; wait++) {
            Thread.sleep(50);
            idle();
        }
        return answer;
    }

    @Test
    public void macListComesBackForTheMacWithoutColonsAndErrorsReachOnFailure() throws Exception {
        assertEquals(List.of("C4000000000A", "C4000000000B"), getMacList()[0]);
        assertEquals(1, queries.size());
        // The colons are dropped from MAC_A, and the parameters are sorted so the check does not
        // depend on their order in the query.
        assertEquals(List.of("isDeleted=0", "mac=C4000000000A"), Arrays.stream(queries.get(0).split("&")).sorted().toList());

        status = 500;
        // A non-2xx status reaches onFailure with that status itself.
        assertEquals(500, getMacList()[0]);

        // An answer that is not the list's JSON fails like a request that cannot be made.
        status = 200;
        answer = "not json";
        assertEquals(-1, getMacList()[0]);
        answer = "null";
        assertEquals(-1, getMacList()[0]);
    }
}
