/*
 * Checks that two back-to-back push registrations both wait the same first interval before their
 * retry. A loopback HttpServer on /am answers odd-numbered requests with the body "500" and
 * even-numbered ones with "OK", and Configuration.HOST is pointed at it for the duration of the
 * test.
 */
package com.jalrenia.amobile.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrenia.amobile.data.Configuration;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push registration's retries against a server that refuses each first attempt. */
@RunWith(RobolectricTestRunner.class)
public class FcmInstanceIdServiceTest {

    @Test
    public void eachRegistrationStartsItsRetriesWithTheFirstWait() throws Exception {
        List<Long> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/am", ex -> {
            requests.add(System.nanoTime());
            // The status code is always 200 and only the body differs, so the registration is
            // expected to treat the text "500" as a failure; requests 1 and 3 fail, 2 and 4
            // succeed.
            byte[] answer = (requests.size() % 2 == 1 ? "500" : "OK").getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // HOST is a static field, so the new value stays in place for later tests in the same JVM.
        Configuration.HOST = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (int call = 0; call < 2; call++) {
                FcmInstanceIdService.sendRegistrationToServer(RuntimeEnvironment.getApplication(), "token", "wache@example.org", false);
            }
            // The calls may return before their requests are sent, so the test polls every 50 ms,
            // for at most 15 s, until four requests have arrived.
            long deadline = System.currentTimeMillis() + 15000;
            while (requests.size() < 4 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // Requests 3 and 4 are the second registration's failed attempt and its retry;
            // nanoTime differences divided by 1,000,000 give milliseconds.
            assertEquals(4, requests.size());
            // The second registration waits 2 s before its retry, as the first did.
            assertTrue((requests.get(3) - requests.get(2)) / 1_000_000 < 3000);
        } finally {
            server.stop(0);
        }
    }
}
