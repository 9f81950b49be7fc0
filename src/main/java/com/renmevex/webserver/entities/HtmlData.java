package com.renmevex.webserver.entities;

/**
 * A served file: its content type and its bytes.
 */
public class HtmlData {
    private String contentType;
    private byte[] datas;

    public HtmlData(String contentType, byte[] datas) {
        this.contentType = contentType;
        this.datas = datas;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getDatas() {
        return datas;
    }
}
