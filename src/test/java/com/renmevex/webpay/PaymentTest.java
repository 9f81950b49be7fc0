package com.renmevex.webpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renmevex.RecordingGame;
import com.renmevex.gamesdk.GameControlSDK;
import com.renmevex.gamesdk.jni.GameControlJNI;
import com.renmevex.webpay.beans.GCOrder;
import com.renmevex.webpay.services.GCWebPayService;
import com.renmevex.webpay.utils.DatabaseHelper;
import com.renmevex.webpay.utils.HttpHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Orders placed, checked, cancelled and rechecked, against a pay server that this test runs on
 * loopback. Only here may an order be answered as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final RecordingGame game = new RecordingGame();
    private final GameControlJNI jni = GameControlJNI.getInstance();
    /**
     * The orderStatus the pay server answers for each search id it knows.
     */
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private volatile String orderAnswer;
    private volatile String orderRequest;
    private HttpServer payServer;
    private Context context;
    private GameControlSDK sdk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.getHelper(context).getOrderDao().deleteBuilder().delete();
        // HttpHelper must first be made on the main looper, as an app's first order does; a check
        // polled from GCWebPaySDK's timer thread can't make it.
        HttpHelper.getInstance();

        payServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        payServer.createContext("/index/wxjsapi/unifiedOrder", exchange -> {
            orderRequest = body(exchange);
            answer(exchange, orderAnswer);
        });
        payServer.createContext("/index/wxjsapi/searchOrder", exchange -> {
            Integer status = statuses.get(body(exchange).substring("search_id=".length()));
            answer(exchange, status == null ? "{\"Status\":0,\"ErrCode\":2,\"ErrMsg\":\"unknown\"}"
                    : "{\"Status\":1,\"Result\":{\"orderStatus\":\"" + status + "\"}}");
        });
        payServer.start();
        System.setProperty(GCWebPayService.WEB_PAY_SERVER_PROPERTY, "http://127.0.0.1:" + payServer.getAddress().getPort());

        sdk = start();
    }

    @After
    public void tearDown() {
        sdk.stopServer();
        payServer.stop(0);
        System.clearProperty(GCWebPayService.WEB_PAY_SERVER_PROPERTY);
    }

    private GameControlSDK start() {
        GameControlSDK mSdk = new GameControlSDK("game", context);
        jni.setDelegate(mSdk);
        mSdk.startServer("web", game);
        return mSdk;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void store(String searchId) throws SQLException {
        DatabaseHelper.getHelper(context).getOrderDao().create(new GCOrder("u1", searchId, "g1", 2, "P", 0));
    }

    private int status(String searchId) {
        try {
            return Integer.parseInt(DatabaseHelper.getHelper(context).getOrderDao()
                    .queryRaw("SELECT status FROM gcorder WHERE searchid = ?", searchId).getFirstResult()[0]);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private GCWebPaySDK paySDK() {
        GCWebPaySDK paySDK = new GCWebPaySDK(context);
        paySDK.setCallback(sdk);
        return paySDK;
    }

    @Test
    public void placedOrderIsStoredUnpaidAndReportedAndARefusalIsReported() throws SQLException, IOException {
        orderAnswer = "{\"Status\":1,\"Result\":{\"search_id\":\"S1\",\"parameters\":\"P1\"}}";
        jni.unifiedOrder("u1", "wx", "app", "2004", "g1", 2);
        game.waitFor("ordered u1 S1 P1 g1 2");
        assertEquals(0, status("S1"));
        for (String field : new String[] {"openid=u1", "pay_firm=wx", "appid=app", "channelId=2004", "goodsId=g1", "num=2"}) {
            assertTrue(orderRequest, orderRequest.contains(field));
        }

        orderAnswer = "{\"Status\":0,\"ErrCode\":7,\"ErrMsg\":\"no such goods\"}";
        jni.unifiedOrder("u2", "wx", "app", "2004", "g9", 1);
        game.waitFor("orderFailed u2 7 no such goods");

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(GCWebPayService.WEB_PAY_SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        jni.unifiedOrder("u3", "wx", "app", "2004", "g1", 1);
        RecordingGame.await(() -> game.events.stream().anyMatch(e -> e.startsWith("orderFailed u3 1001 ")));
    }

    @Test
    public void checkedOrderPaidIsReportedAndStored() throws SQLException {
        store("S1");
        statuses.put("S1", 1);
        jni.checkOrderStatus("S1");
        game.waitFor("paid u1 S1 g1 2");
        assertEquals(1, status("S1"));

        store("L");
        statuses.put("L", 1);
        paySDK().checkOrderStatus("L", 50, 50);
        game.waitFor("paid u1 L g1 2");
        RecordingGame.idleFor(200);
        assertFalse(game.events.contains("payFailed u1 L g1 2"));
    }

    @Test
    public void checkedOrderFailedCancelledOrClosedIsReportedAndStored() throws SQLException {
        for (int answer : new int[] {2, 3, -1}) {
            String searchId = "S" + answer;
            store(searchId);
            statuses.put(searchId, answer);
            paySDK().checkOrderStatus(searchId, 5000, 50);
            game.waitFor("payFailed u1 " + searchId + " g1 2");
            assertEquals(answer, status(searchId));
        }
    }

    @Test
    public void checkWithoutFinalStatusInTimeFailsOnceEvenWhenChecksOverlapAndUnknownIdGivesNothing() throws SQLException {
        store("S1");
        store("S2");
        statuses.put("S1", 0);
        GCWebPaySDK paySDK = paySDK();
        paySDK.checkOrderStatus("S1", 150, 50);
        paySDK.checkOrderStatus("S2", 150, 50);
        game.waitFor("payFailed u1 S1 g1 2");
        game.waitFor("payFailed u1 S2 g1 2");
        RecordingGame.idleFor(300);
        assertEquals(1, game.events.stream().filter(e -> e.equals("payFailed u1 S1 g1 2")).count());
        assertEquals(0, status("S1"));

        int events = game.events.size();
        paySDK().checkOrderStatus("unknown", 150, 50);
        RecordingGame.idleFor(400);
        assertEquals(events, game.events.size());
    }

    @Test
    public void cancelStoresStatusThreeAndIgnoresUnknownIds() throws SQLException {
        store("S1");
        jni.cancelOrder("S1");
        jni.cancelOrder("unknown");
        assertEquals(3, status("S1"));
        assertEquals(1, DatabaseHelper.getHelper(context).getOrderDao().countOf());
    }

    @Test
    public void creatingTheSDKRechecksEachUnfinishedOrder() throws SQLException {
        store("C");
        statuses.put("C", 1);
        // Not started: the recheck's answer has no game to reach yet.
        new GameControlSDK("game", context);
        RecordingGame.await(() -> status("C") == 1);
        RecordingGame.idleFor(100);

        store("A");
        store("B");
        statuses.put("A", 1);
        statuses.put("B", 2);
        GameControlSDK rechecking = start();
        try {
            game.waitFor("missingPaid u1 A g1 2");
            RecordingGame.await(() -> status("A") == 1 && status("B") == 2);
            assertTrue(game.events.stream().noneMatch(e -> e.startsWith("missingPaid u1 B")));
        } finally {
            rechecking.stopServer();
        }
    }
}
