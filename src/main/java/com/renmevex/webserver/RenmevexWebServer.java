/*
 * Runs a small HTTP and WebSocket server on the device. It serves pages and files from a root
 * folder through AssetsUtil and relays text messages between connected browsers and one
 * RenmevexWebSocketCallback. startServer, called after construction, registers the routes, starts
 * listening and reports the Wi-Fi name, address and port. Socket events from the server's threads
 * pass through a Handler, so the callback runs on the thread that built the instance. Open sockets
 * are kept in a map keyed by client IP, which sendMessage uses to reach one client or all of them.
 * HTML pages get their host, port and socket-path placeholders filled before sending.
 */
package com.renmevex.webserver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renmevex.plugin.interfaces.RenmevexWebServerPlugin;
import com.renmevex.webserver.entities.HtmlData;
import com.renmevex.webserver.interfaces.RenmevexWebSocketCallback;
import com.renmevex.webserver.utils.AssetsUtil;
import com.renmevex.webserver.utils.Logger;
import com.renmevex.webserver.utils.MachineUtil;
import com.renmevex.webserver.utils.WifiUtil;
import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RenmevexWebServer implements RenmevexWebServerPlugin {
    private static RenmevexWebServer instance;

    private Context context;
    private AssetsUtil assetsUtil;
    private AsyncHttpServer httpServer;
    private RenmevexWebSocketCallback callback;
    /**
     * A concurrent map, because sockets connect and close on the server's threads while
     * sendMessage may run on another. It holds one entry per IP, so a second connection from the
     * same address replaces the first.
     */
    private Map<String, WebSocket> socketMap = new ConcurrentHashMap<>();
    private String webDocumentPath;
    private int port;
    private String ssid;
    private String localIP;
    private Boolean isWifiApEnable;
    private String wifiApKey;

    private static final int HANDLE_WHAT_ON_STARTSERVER_SUCCESS = 1;
    private static final int HANDLE_WHAT_ON_HANDLE_CONNECTED = 2;
    private static final int HANDLE_WHAT_ON_HANDLE_DISCONNECT = 3;
    private static final int HANDLE_WHAT_ON_RECEIVE_DATA = 4;

    /**
     * Bound to the looper of the thread that constructs the instance. Each message carries the
     * client IP, or a two-item list [ip, text] for received data, and the handler turns it into a
     * callback call on that thread.
     */
    private Handler handler = new Handler(){
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_WHAT_ON_STARTSERVER_SUCCESS:{
                    // Reads the fields that startServer set just before sending this message; if
                    // getSSID returned null, they keep their earlier values, which are null on the
                    // first start.
                    callback.onStartServerSuccess(ssid, localIP, port, isWifiApEnable, wifiApKey);
                    break;
                }
                case HANDLE_WHAT_ON_HANDLE_CONNECTED: {
                    String ip = (String) msg.obj;
                    callback.onHandleConnected(ip);
                    break;
                }
                case HANDLE_WHAT_ON_HANDLE_DISCONNECT: {
                    String ip = (String) msg.obj;
                    callback.onHandleDisconnect(ip);
                    break;
                }
                case HANDLE_WHAT_ON_RECEIVE_DATA: {
                    List<String> datas = (List<String>) msg.obj;
                    String ip = datas.get(0);
                    String message = datas.get(1);
                    callback.onReceivedData(ip, message);
                    break;
                }
                default:break;
            }
        };
    };


    public RenmevexWebServer(Context mContext){
        Logger.log("webServer初始化");
        httpServer = new AsyncHttpServer();
        // Port 0 makes the OS pick a free port. The socket is closed at once and only its number
        // is kept, for listen in startServer; if opening fails, port stays 0.
        port = 0;
        try {
            ServerSocket socket = new ServerSocket(port);
            port = socket.getLocalPort();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setContext(mContext);
    }

    /**
     * 创建GamecastWebServer实例，如果对象还未创建则新建，否则直接返回已有对象
     * @return RenmevexWebServer 实例
     */
    public static RenmevexWebServer getInstance(Context mContext){
        // The context is used only on the first call; later calls return the existing server with
        // its original context.
        if(instance==null){
            instance = new RenmevexWebServer(mContext);
        }
        return instance;
    }

    /**
     * 打开服务
     */
    public void startServer(String rootPath, RenmevexWebSocketCallback mCallback) {
        Logger.log("webServer startServer");
        this.callback = mCallback;
        this.webDocumentPath = rootPath;
        // AssetsUtil is rebuilt on each start, so a new rootPath applies to every route registered
        // below.
        assetsUtil = new AssetsUtil(this.context, rootPath);
        httpServer.websocket("/socket", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
                // The client address is read from the raw network socket under the WebSocket
                // wrapper, and from here on that IP is the key for this client.
                AsyncNetworkSocket socketConverted = Util.getWrappedSocket(webSocket.getSocket(), AsyncNetworkSocket.class);
                final String ip = socketConverted.getRemoteAddress().getAddress().getHostAddress();

                socketMap.put(ip, webSocket);
                Logger.log("有客户端连接上了:"+ip);
                handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_ON_HANDLE_CONNECTED, ip));

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        Logger.log("有客户端断开了"+ip);
                        handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_ON_HANDLE_DISCONNECT, ip));
                        if (ex != null){
                            try {
                                Logger.log("有客户端断开了"+ip);
                            }finally {
                                socketMap.remove(ip);
                            }
                        }
                        // The entry is removed whether the close was clean or came with an
                        // exception.
                        socketMap.remove(ip);
                        Logger.log("剩余连接客户端数量:"+socketMap.values().size());
                    }
                });

                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        List<String> list = new ArrayList<String>();
                        list.add(ip);
                        list.add(s);
                        // A list carries both the sender IP and the text, because a Message holds
                        // only one obj.
                        handler.sendMessage(Message.obtain(handler, HANDLE_WHAT_ON_RECEIVE_DATA, list));
                        Logger.log("接收到来自客户端"+ip+"的消息:"+s);
                    }
                });
            }
        });

        httpServer.get("/", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // The root path always serves index.html from the root folder, with placeholders
                // filled so the page can open its WebSocket back to this server on the socket
                // path.
                String indexHtmlPath = "/index.html";
                try {
                    String html = assetsUtil.getTemplateHtml(indexHtmlPath);
                    // The host is the device's current local IP, looked up on each request.
                    html = html.replace("{webServerHost}", MachineUtil.getLocalHostIp());
                    html = html.replace("{webServerPort}", String.valueOf(port)).replace("{webSocketPath}","socket");
                    response.send("text/html", html);
                } catch (IOException e) {
                    response.code(404);
                    response.end();
                    e.printStackTrace();
                }
            }
        });

        // The pattern needs a word character after the leading slash and a .html ending, e.g.
        // /game/play.html; such pages get the same placeholder filling as index.html.
        httpServer.get( "/\\w.*\\.html", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Refuses paths whose ".." segments climb above the root before AssetsUtil reads
                // anything.
                if (!isInsideRoot(request.getPath())) {
                    response.code(404);
                    response.end();
                    return;
                }
                try {
                    String html = assetsUtil.getTemplateHtml(request.getPath());
                    html = html.replace("{webServerHost}", MachineUtil.getLocalHostIp());
                    html = html.replace("{webServerPort}", String.valueOf(port)).replace("{webSocketPath}","socket");
                    response.send("text/html", html);
                } catch (IOException e) {
                    response.code(404);
                    response.end();
                    e.printStackTrace();
                }
            }
        });

        // Other paths with an extension, e.g. /js/app.js, are sent as raw data with the content
        // type AssetsUtil chose, without placeholder filling.
        httpServer.get("/\\w.*?/*\\w.*?\\.\\w.*?", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                if (!isInsideRoot(request.getPath())) {
                    response.code(404);
                    response.end();
                    return;
                }
                try {
                    HtmlData htmlData = assetsUtil.getHtmlData(request.getPath());
                    response.send(htmlData.getContentType(), htmlData.getDatas());
                } catch (IOException e) {
                    response.code(404);
                    response.end();
                    e.printStackTrace();
                }
            }
        });
        // Listens on the port chosen in the constructor or by setPort; the pages above embed that
        // same number, so setPort must be called before startServer.
        httpServer.listen(port);

        HashMap<String, Object> result = WifiUtil.getInstance(context).getSSID();
        if(result!=null){
            this.ssid = (String) result.get("ssid");
            this.isWifiApEnable = (Boolean) result.get("isWiFiApEnable");
            // On a hotspot, the device's AP address is reported along with the hotspot key;
            // otherwise the local IP is reported with an empty key.
            if(isWifiApEnable){
                this.localIP = MachineUtil.getAPAddress();
                this.wifiApKey = (String)result.get("WifiApKey");
            }else{
                this.localIP = MachineUtil.getLocalHostIp();
                this.wifiApKey = "";
            }
        }

        // Sent right after listen is called; the callback runs once the handler's thread takes the
        // message.
        handler.sendEmptyMessage(HANDLE_WHAT_ON_STARTSERVER_SUCCESS);

        Logger.log("开始监听端口:"+port);

    }

    /**
     * 关闭服务
     */
    public void stopServer() {
        // Clearing the IP map means sendMessage finds no sockets after a stop.
        httpServer.stop();
        socketMap.clear();
    }

    /**
     * 向连接的客户端发送消息
     * @param ip 客户端IP
     * @param message 待发送的消息数据
     */
    public void sendMessage(String ip, String message) {
        WebSocket webSocket = this.socketMap.get(ip);
        // An unknown or disconnected IP is ignored without error.
        if (webSocket != null) {
            webSocket.send(message);
        }
    }
    /**
     * 广播消息给所有连接的客户端
     * @param message 待发送的消息数据
     */
    public void sendMessage(String message) {
        // Iterating a ConcurrentHashMap tolerates sockets joining or leaving during the loop; a
        // socket that changes mid-loop may or may not be reached.
        for(Map.Entry<String, WebSocket> entry : socketMap.entrySet()){
            WebSocket webSocket = entry.getValue();
            webSocket.send(message);
        }
    }

    public void setDebug(boolean isDebug){
        Logger.setDebug(isDebug);
    }

    public void setContext(Context mContext){

        this.context = mContext;
    }

    public void setWebDocumentPath(String path){
        // Only stored; startServer overwrites it with its rootPath argument.
        this.webDocumentPath = path;
    }

    public void setPort(int mPort){
        // Takes effect only if called before startServer, which listens on this number and embeds
        // it in pages.
        this.port = mPort;
    }

    /**
     * Walks the path's segments, split on / or \, counting depth: a name adds one, ".." takes one
     * away, and empty and "." segments are skipped. "/a/../b.html" goes 1, 0, 1 and passes;
     * "/../x.css" drops to -1 and is refused. A null path is refused.
     */
    private static boolean isInsideRoot(String path) {
        if (path == null) {
            return false;
        }
        int depth = 0;
        for (String segment : path.split("[/\\\\]")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else {
                depth++;
            }
        }
        return true;
    }
}
