/*
 * Runs HTTP form posts on a background thread pool and hands each result back on the Android main
 * thread through a listener. The async sendHttpRequest submits a task that calls the blocking
 * static sendHttpRequest, checks the body for a '#'-separated failure marker, and posts a success
 * or failure message to a handler made for that request; the handler then calls the listener.
 * Failures travel as "code|text" strings and are split again on the main thread. One shared
 * instance holds the pool, and it must first be obtained on the main thread.
 */
package com.renmevex.webpay.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class HttpHelper {
    private static final int SEND_HTTP_REQUEST_SUCCESS = 1;
    private static final int SEND_HTTP_REQUEST_FAILED  = 2;

    public static class ExceptionCode {
        public static final int  ExceptionCode_ServerException     = 1000;
        public static final int  ExceptionCode_IOException         = 1001;
        public static final int  ExceptionCode_Other               = 1002;
    }

    private static HttpHelper mHttpHelper;
    /**
     * Synchronized so two threads calling at once cannot each build an instance.
     */
    public static synchronized HttpHelper getInstance() {
        if(mHttpHelper == null) {
            mHttpHelper = new HttpHelper();
        }
        return mHttpHelper;
    }

    private ExecutorService threadPool;
    private HttpHelper() {
        // Throws unless the constructing thread runs the main looper, so the first getInstance
        // call decides whether the singleton can be built at all.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Sample SDK Api must create in main loop");
        }
       threadPool  = getDefaultThreadPool();
    }

    private ExecutorService getDefaultThreadPool() {
        // A cached pool starts a new thread for each request that finds no idle one, so concurrent
        // requests do not queue behind each other.
        return Executors.newCachedThreadPool();
    }

    /**
     * Each request gets its own handler, so its answer reaches its own listener.
     */
    @SuppressWarnings("rawtypes")
    @SuppressLint("HandlerLeak")
    private Handler newHandler(final HttpRequestListener mRequestListener) {
        return new Handler(Looper.getMainLooper()){
        @SuppressWarnings({ "unchecked" })
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_HTTP_REQUEST_SUCCESS: {
                    mRequestListener.onSuccess((String)msg.obj);
                    break;
                }
                case SEND_HTTP_REQUEST_FAILED: {
                    String msgstr = (String)msg.obj;
                    // infos[0] is the numeric code and infos[1] the text, e.g.
                    // "1001|IOException:timeout" gives onError(1001, "IOException:timeout"); text
                    // after any further '|' is not passed on.
                    String[] infos = msgstr.split("\\|");
                    mRequestListener.onError(Integer.valueOf(infos[0]),infos[1]);
                    break;
                }
                default: {break;}
            }
        };
    };
    }

    /**
     * post 方式请求url，获取json文件
     * @param url
     * @param listener
     */
    public void sendHttpRequest(final String url, final Map<String, String> params, HttpRequestListener listener) {
       final Handler handler = newHandler(listener);
       threadPool.submit(new Runnable() {
           @Override
           public void run() {
               try {
                   String response = sendHttpRequest(url, params);
                   // A body of exactly "1" is a success. Otherwise a '#'-split with exactly two
                   // parts whose first part is not "1" is a server-reported failure: "0#bad sign"
                   // gives onError(1002, "bad sign"). Bodies without '#', like plain JSON, or
                   // starting with "1#", go to onSuccess unchanged.
                   if(!response.equals("1")) {
                       String[] infos = response.split("#");
                       if(!infos[0].equals("1") && infos.length == 2) {
                           handler.sendMessage(Message.obtain(handler, SEND_HTTP_REQUEST_FAILED, ExceptionCode.ExceptionCode_Other + "|"
                                   + infos[1]));
                           return ;
                       }
                   }
                   handler.sendMessage(Message.obtain(handler, SEND_HTTP_REQUEST_SUCCESS, response));
               } catch (ClientProtocolException e) {
                   handler.sendMessage(Message.obtain(handler, SEND_HTTP_REQUEST_FAILED,  ExceptionCode.ExceptionCode_Other + "|"
                           + "Encode Exception:" +  e.getMessage()));
               } catch (IOException e) {
                   handler.sendMessage(Message.obtain(handler, SEND_HTTP_REQUEST_FAILED,  ExceptionCode.ExceptionCode_IOException + "|"
                           + "IOException:" + e.getMessage()));
               }
           }
       });
    }

    /**
     * Blocking, so it must run off the main thread. It builds a new client per call, with limits
     * of 5000 ms on connecting and on waiting for data.
     */
    public static String sendHttpRequest(String url, Map<String, String> params) throws ClientProtocolException, IOException {
        //创建HttpClient对象
        HttpClient httpclient = new DefaultHttpClient();
        //创建HttpPost对象
        HttpPost httpRequest = new HttpPost(url);
        //设置超时
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
        //封装参数
        List<BasicNameValuePair> searchParams = new ArrayList<BasicNameValuePair>();
        Set keys = params.keySet();
        for(Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String) it.next();
            // Entries with null values are left out of the form rather than sent as empty fields.
            if(params.get(key) != null)
                searchParams.add(new BasicNameValuePair(key, params.get(key)));
        }
        // The form body is encoded as UTF-8, the same charset readInputStream uses for the reply.
        HttpEntity httpentity = new UrlEncodedFormEntity(searchParams, "UTF-8");
        //设置httpRequest参数
        httpRequest.setEntity(httpentity);
        //取得HttpResponse
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        InputStream inputStream = httpResponse.getEntity().getContent();
        String response = readInputStream(inputStream);
        if ( inputStream != null ) {
            inputStream.close();
        }
        return response;
    }

    private static String readInputStream(InputStream inputStream) throws IOException {
        StringBuffer sbf = new StringBuffer();
        InputStreamReader isr = new InputStreamReader(inputStream, "utf-8");
        BufferedReader br = new BufferedReader(isr);
        String mReadLine = null;
        // readLine strips line breaks and the loop adds none back, so a multi-line body comes back
        // joined, e.g. "a\nb" becomes "ab".
        while ((mReadLine = br.readLine()) != null)
        {
            sbf.append(mReadLine);
        }
        return sbf.toString();
    }
}
