/*
 * An ORMLite entity mapped to the gcorder table, one row per order. It is built with a fixed
 * status, and only setStatus changes it afterwards.
 */
package com.renmevex.webpay.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored order. status: 0 unfinished, 1 paid, 3 cancelled; 2 and -1 are the other final
 * answers of the pay server.
 */
@DatabaseTable(tableName = "gcorder")
public class GCOrder {
    /**
     * Assigned by the database when the row is created; it stays zero on an order built by the
     * public constructor until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "openid")
    private String openId;
    @DatabaseField(columnName = "searchid")
    private String searchID;
    @DatabaseField(columnName = "goodsid")
    private String goodsID;
    @DatabaseField(columnName = "num")
    private int num;
    @DatabaseField(columnName = "parameters")
    private String parameters;
    /**
     * Kept as a plain int; nothing here limits it to the listed codes.
     */
    @DatabaseField(columnName = "status")
    private int status;

    /**
     * For ORMLite.
     */
    GCOrder() {
    }

    public GCOrder(String openId, String searchID, String goodsID, int num, String parameters, int status) {
        this.openId = openId;
        this.searchID = searchID;
        this.goodsID = goodsID;
        this.num = num;
        this.parameters = parameters;
        this.status = status;
    }

    public String getOpenId() {
        return openId;
    }

    public String getSearchID() {
        return searchID;
    }

    public String getGoodsID() {
        return goodsID;
    }

    public int getNum() {
        return num;
    }

    /**
     * status is the only field that can change after construction.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
