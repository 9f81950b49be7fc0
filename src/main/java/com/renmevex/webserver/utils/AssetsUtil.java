/*
 * Loads asset files as bytes for the web server. getTemplateHtml decodes a file as UTF-8 text, and
 * getHtmlData pairs the bytes with a content type guessed from the file name.
 */
package com.renmevex.webserver.utils;

import android.content.Context;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.renmevex.webserver.entities.HtmlData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the files the web server serves from the app's assets, under rootPath.
 * A missing asset throws IOException.
 */
public class AssetsUtil {
    private Context context;
    private String rootPath;

    public AssetsUtil(Context mContext, String mRootPath) {
        context = mContext;
        rootPath = mRootPath;
    }

    public String getTemplateHtml(String path) throws IOException {
        return new String(read(path), StandardCharsets.UTF_8);
    }

    public HtmlData getHtmlData(String path) throws IOException {
        byte[] datas = read(path);
        // The type comes from the path's extension; when no type is found, it falls back to
        // application/octet-stream below.
        String contentType = AsyncHttpServer.getContentType(path);
        return new HtmlData(contentType != null ? contentType : "application/octet-stream", datas);
    }

    private byte[] read(String path) throws IOException {
        // The two parts are joined as they are with no separator added, so one of them must supply
        // the slash.
        try (InputStream in = context.getAssets().open(rootPath + path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
