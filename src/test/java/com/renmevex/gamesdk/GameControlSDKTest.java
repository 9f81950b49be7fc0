/*
 * Drives the SDK end to end under Robolectric. Each test starts a server with a RecordingGame as
 * the sink, reads the host and port from its start event, and then talks to it over real HTTP and
 * WebSocket connections or through GameControlJNI. Wi-Fi state is faked through shadowed
 * WifiManager and ConnectivityManager, and network changes arrive as CONNECTIVITY_ACTION
 * broadcasts. The SSID is reset to lab before each test, and any server still held in sdk is
 * stopped afterwards.
 */
package com.renmevex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renmevex.RecordingGame;
import com.renmevex.RecordingGame.Client;
import com.renmevex.gamesdk.constants.Command;
import com.renmevex.gamesdk.jni.GameControlJNI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The controller server, its clients, the QR code and Wi-Fi changes, through GameControlSDK and
 * GameControlJNI as a game joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControlSDKTest {
    private final RecordingGame game = new RecordingGame();
    /**
     * The JNI singleton is shared by all tests; start() points it at each test's own SDK.
     */
    private final GameControlJNI jni = GameControlJNI.getInstance();
    private Context context;
    private GameControlSDK sdk;
    private String host;
    private int port;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        setSSID("lab");
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            // Tests that stop the server themselves set sdk to null, so it is not stopped twice.
            sdk.stopServer();
        }
    }

    private void start(GameControlSDK mSdk) {
        sdk = mSdk;
        jni.setDelegate(sdk);
        sdk.startServer("web", game);
        // Waits for exactly one start event, then reads the host and port from it: "start lab H P
        // false" splits with H at index 2 and P at index 3.
        RecordingGame.await(() -> startCount() == 1);
        String[] start = game.events.get(0).split(" ");
        host = start[2];
        port = Integer.parseInt(start[3]);
    }

    private void setSSID(String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    private void broadcastWifiConnected(String ssid) {
        setSSID(ssid);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A null ssid leaves the extra info null, giving a connect event with no network name.
        shadowOf(networkInfo).setExtraInfo(ssid == null ? null : "\"" + ssid + "\"");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RecordingGame.idleFor(300);
    }

    private long startCount() {
        return game.events.stream().filter(e -> e.startsWith("start ")).count();
    }

    /**
     * The key of the n-th client that connected, once it is reported.
     */
    private String connected(int n) {
        List<String> connected = new ArrayList<>();
        // The list is rebuilt on each poll because events keeps growing. It waits for exactly n
        // connects, so an extra one would time out.
        RecordingGame.await(() -> {
            connected.clear();
            game.events.stream().filter(e -> e.startsWith("connected ")).forEach(connected::add);
            return connected.size() == n;
        });
        return connected.get(n - 1).substring("connected ".length());
    }

    @Test
    public void startServerReportsTheWifiHostAndThePortItListensOn() throws IOException {
        GameControlSDK instance = GameControlSDK.getInstance("game", context);
        assertSame(instance, GameControlSDK.getInstance("game", context));
        start(instance);

        // Expects the hotspot to be reported as off, with nothing after it.
        assertEquals("start lab " + host + " " + port + " false ", game.events.get(0));
        assertTrue(RecordingGame.get(port, "/").startsWith("200 text/html"));
    }

    @Test
    public void servesTheFilledTemplateAndFilesAndNothingOutsideTheRoot() throws IOException {
        start(new GameControlSDK("game", context));

        for (String path : new String[] {"/", "/index.html"}) {
            String page = RecordingGame.get(port, path);
            assertTrue(page, page.startsWith("200 text/html"));
            // Both paths serve the template with the WebSocket URL for this host and port filled
            // in.
            assertTrue(page, page.contains("\"ws://" + host + ":" + port + "/socket\""));
        }
        assertTrue(RecordingGame.get(port, "/controller.js").startsWith("200 application/javascript // The values"));
        assertEquals("404", RecordingGame.get(port, "/missing.js"));
        assertEquals("404", RecordingGame.get(port, "/missing.html"));
        // Paths that climb out of the served root get 404, even one that would lead back to an
        // existing file name.
        assertEquals("404", RecordingGame.get(port, "/../index.html"));
        assertEquals("404", RecordingGame.get(port, "/a/../../web/controller.js"));
    }

    @Test
    public void clientJoinsSendsCommandsAndDataAndLeaves() throws IOException {
        start(new GameControlSDK("game", context));
        String ip;
        try (Client client = new Client("127.0.0.1", port)) {
            ip = connected(1);
            // In these messages, action 257 carries a command and 258 carries data, as the
            // assertions pair them.
            client.send("{\"action\":257,\"command\":103}");
            game.waitFor("cmd " + ip + " 103");
            client.send("{\"action\":258,\"data\":\"jump high\"}");
            game.waitFor("data " + ip + " jump high");
            // A message that isn't JSON must not end the connection: the next command still
            // arrives.
            client.send("not json");
            client.send("{\"action\":257,\"command\":28}");
            game.waitFor("cmd " + ip + " 28");
        }
        // Closing the socket is reported as a disconnect for the same key.
        game.waitFor("disconnected " + ip);
    }

    @Test
    public void jniSendsCommandsAndDataToOneClientOrAll() throws IOException {
        start(new GameControlSDK("game", context));
        try (Client first = new Client("127.0.0.1", port)) {
            String firstIp = connected(1);
            // Bound to a second loopback address so the server keys it apart from first; it is
            // closed at the end of the try body.
            Client second = new Client("127.0.0.2", port);
            String secondIp = connected(2);

            jni.sendCMDToClient(secondIp, Command.Left);
            // Only second is read here. The next assertion shows first got nothing from this
            // single-client send, since its next frame is the data.
            assertEquals("{\"action\":257,\"command\":105}", second.receive());
            jni.sendDataToClient(firstIp, "score 3");
            assertEquals("{\"action\":258,\"data\":\"score 3\"}", first.receive());
            jni.sendCMDToAllClients(Command.Back);
            jni.sendDataToAllClients("over");
            for (Client client : new Client[] {first, second}) {
                assertEquals("{\"action\":257,\"command\":158}", client.receive());
                assertEquals("{\"action\":258,\"data\":\"over\"}", client.receive());
            }
            second.close();
        }
    }

    @Test
    public void qrCodeHoldsTheConnectUrlOfTheRunningServer() throws Exception {
        GameControlSDK mSdk = new GameControlSDK("game", context);
        jni.setDelegate(mSdk);
        assertNull(jni.buildQRCodeImage(240, 240));
        start(mSdk);

        // The PNG bytes are decoded back to pixels and read by ZXing's QR reader to check the
        // encoded text.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jni.buildQRCodeImage(240, 240)));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The code holds the pay page address, with this server's host and port as the ip and port
        // query parameters.
        assertEquals("http://pay.gamepay.example/wxdemo/wxtest/index?ip=" + host + "&port=" + port, text);
    }

    @Test
    public void newWifiNetworkRestartsTheServerAndTheSameOneDoesNot() throws IOException {
        start(new GameControlSDK("game", context));

        // Neither a connect with no network name nor one to the same lab network restarts the
        // server.
        broadcastWifiConnected(null);
        broadcastWifiConnected("lab");
        assertEquals(1, startCount());
        broadcastWifiConnected("home");
        RecordingGame.await(() -> startCount() == 2);
        // The restart reports the new SSID with the same host and port read from the first start.
        assertEquals("start home " + host + " " + port + " false ", game.events.get(game.events.size() - 1));
        assertTrue(RecordingGame.get(port, "/").startsWith("200 text/html"));
    }

    @Test
    public void stopServerStopsListeningAndFollowingNoWifiChange() {
        start(new GameControlSDK("game", context));
        sdk.stopServer();
        sdk = null;

        try {
            RecordingGame.get(port, "/");
            fail("still listening");
        } catch (IOException expected) {
        }
        broadcastWifiConnected("home");
        assertEquals(1, startCount());
        // After stopServer no broadcast receiver is left registered, and the home broadcast above
        // started nothing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
