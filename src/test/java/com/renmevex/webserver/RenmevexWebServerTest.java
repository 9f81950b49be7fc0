package com.renmevex.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmevex.RecordingGame;
import com.renmevex.RecordingGame.Client;
import com.renmevex.plugin.interfaces.RenmevexWebServerPlugin;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web server on its own, through its plugin interface.
 */
@RunWith(RobolectricTestRunner.class)
public class RenmevexWebServerTest {

    @Test
    public void pluginServesPagesAndClientsOnTheSetPort() throws IOException {
        RecordingGame game = new RecordingGame();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RenmevexWebServerPlugin server = new RenmevexWebServer(RuntimeEnvironment.getApplication());
        server.setPort(port);
        server.startServer("web", game);
        RecordingGame.await(() -> game.events.size() == 1);
        assertTrue(game.events.get(0), game.events.get(0).endsWith(" " + port + " false "));
        assertTrue(RecordingGame.get(port, "/").startsWith("200 text/html"));

        String ip;
        try (Client client = new Client("127.0.0.1", port)) {
            RecordingGame.await(() -> game.events.size() == 2);
            ip = game.events.get(1).substring("connected ".length());
            client.send("{\"action\":257,\"command\":103}");
            game.waitFor("data " + ip + " {\"action\":257,\"command\":103}");
            server.sendMessage(ip, "to one");
            assertEquals("to one", client.receive());
            server.sendMessage("to all");
            assertEquals("to all", client.receive());
        }
        game.waitFor("disconnected " + ip);
        server.sendMessage(ip, "to a client that left");
        server.stopServer();
    }
}
