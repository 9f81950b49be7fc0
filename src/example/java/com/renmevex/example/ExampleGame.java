/*
 * Runs the game side of the controller SDK from a terminal. run() points GameControlJNI at the
 * GameControlSDK singleton, starts the server with this object as the event sink, and then loops
 * on the main thread. A daemon thread copies typed lines from standard input into a queue. On each
 * pass the loop idles Robolectric's main looper so SDK callbacks get delivered, then takes at most
 * one line and hands it to handle(), which turns it into a GameControlJNI call. Every callback
 * just prints its arguments, and a typed quit or the end of input stops the server.
 */
package com.renmevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renmevex.gamesdk.GameControlSDK;
import com.renmevex.gamesdk.interfaces.GameControlSDKInterface;
import com.renmevex.gamesdk.jni.GameControlJNI;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's side of the SDK, run under Robolectric in place of a device: it starts the controller
 * server on the page in assets/web, prints every event, and hands each typed line to
 * GameControlJNI as the game's native code would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame implements GameControlSDKInterface {
    /**
     * Usage text, printed once at start and again whenever a line has an unknown word, the wrong
     * number of words, or a bad number.
     */
    private static final String COMMANDS = "commands: cmd IP N | cmdall N | data IP TEXT | dataall TEXT"
            + " | qr WIDTH HEIGHT FILE | order OPENID PAYFIRM APPID CHANNELID GOODSID NUM"
            + " | check SEARCHID | cancel SEARCHID | quit";
    /**
     * Sentinel that ends run(). It is matched against typed lines and is also queued by the reader
     * thread once standard input ends or fails, so closing input stops the loop too.
     */
    private static final String END = "quit";

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        GameControlSDK sdk = GameControlSDK.getInstance("game", context);
        GameControlJNI jni = GameControlJNI.getInstance();
        jni.setDelegate(sdk);
        sdk.startServer("web", this);
        System.out.println(COMMANDS);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        // Daemon, so a reader still blocked in readLine() does not keep the JVM alive after the
        // loop ends.
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // SDK events are posted to the main looper, and idling it here is what runs the
            // callbacks below, so it happens on every pass whether or not a line came in.
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms timeout keeps the looper idled about fifty times a second while no input
            // arrives; a null result just means there is no line yet.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                break;
            } else if (line != null && !line.isEmpty()) {
                handle(jni, line);
            }
        }
        sdk.stopServer();
    }

    private void handle(GameControlJNI jni, String line) {
        String[] words = line.split(" +");
        try {
            switch (words[0] + " " + words.length) {
                case "cmd 3":
                    jni.sendCMDToClient(words[1], Integer.parseInt(words[2]));
                    break;
                case "cmdall 2":
                    jni.sendCMDToAllClients(Integer.parseInt(words[1]));
                    break;
                case "qr 4":
                    try (FileOutputStream out = new FileOutputStream(words[3])) {
                        out.write(jni.buildQRCodeImage(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
                    }
                    System.out.println("wrote QR code PNG to " + words[3]);
                    break;
                case "order 7":
                    jni.unifiedOrder(words[1], words[2], words[3], words[4], words[5], Integer.parseInt(words[6]));
                    break;
                case "check 2":
                    jni.checkOrderStatus(words[1]);
                    break;
                case "cancel 2":
                    jni.cancelOrder(words[1]);
                    System.out.println("cancelled " + words[1]);
                    break;
                // data and dataall take free text, so they are matched here by a minimum length
                // rather than an exact count.
                default:
                    if (words[0].equals("data") && words.length >= 3) {
                        jni.sendDataToClient(words[1], line.split(" +", 3)[2]);
                    } else if (words[0].equals("dataall") && words.length >= 2) {
                        jni.sendDataToAllClients(line.split(" +", 2)[1]);
                    } else {
                        System.out.println(COMMANDS);
                    }
            }
        } catch (NumberFormatException | IOException e) {
            // A bad number or a file that can't be written prints the exception and the usage, and
            // the loop carries on.
            System.out.println(e + "\n" + COMMANDS);
        }
    }

    @Override
    public void onStartServerSuccess(String ssid, String host, int port, boolean isWifiApEnable, String wifiApKey) {
        System.out.println("onStartServerSuccess ssid=" + ssid + " host=" + host + " port=" + port
                + " isWifiApEnable=" + isWifiApEnable + " wifiApKey=" + wifiApKey + " -> open http://" + host + ":" + port + "/");
    }

    @Override
    public void onHandleConnected(String ip) {
        System.out.println("onHandleConnected ip=" + ip);
    }

    @Override
    public void onHandleDisconnect(String ip) {
        System.out.println("onHandleDisconnect ip=" + ip);
    }

    @Override
    public void onReceivedCMD(String ip, int cmd) {
        System.out.println("onReceivedCMD ip=" + ip + " cmd=" + cmd);
    }

    @Override
    public void onReceivedData(String ip, String data) {
        System.out.println("onReceivedData ip=" + ip + " data=" + data);
    }

    @Override
    public void onUnifiedOrderSuccess(String openid, String orderid, String params, String goodsId, int num) {
        // The order id is printed as searchid, the value the check and cancel commands take.
        System.out.println("onUnifiedOrderSuccess openid=" + openid + " searchid=" + orderid + " params=" + params
                + " goodsId=" + goodsId + " num=" + num);
    }

    @Override
    public void onUnifiedOrderFailed(String openid, int errorCode, String errMessage) {
        System.out.println("onUnifiedOrderFailed openid=" + openid + " errorCode=" + errorCode + " errMessage=" + errMessage);
    }

    @Override
    public void onPayOrderSuccess(String openid, String orderid, String goodsId, int num) {
        System.out.println("onPayOrderSuccess openid=" + openid + " searchid=" + orderid + " goodsId=" + goodsId + " num=" + num);
    }

    @Override
    public void onPayOrderFailed(String openid, String orderid, String goodsId, int num) {
        System.out.println("onPayOrderFailed openid=" + openid + " searchid=" + orderid + " goodsId=" + goodsId + " num=" + num);
    }

    @Override
    public void onPayMissingOrderSuccess(String openid, String orderid, String goodsId, int num) {
        System.out.println("onPayMissingOrderSuccess openid=" + openid + " searchid=" + orderid + " goodsId=" + goodsId + " num=" + num);
    }
}
