package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

/**
 * One stored zone of a product (table ZONE_DEFINITION), with its downloaded file and media text;
 * red, green and blue are its colour, all null when it has none.
 */
public class ZoneDefinition extends BaseModel {

    public int zoneDefinitionID;

    public int productID;

    public String name;

    public String type;

    public String format;

    public String code;

    public int zoneIndex;

    public int score;

    public String jsonParameters;

    public String url;

    public long size;

    public byte[] descriptor;

    public String descriptorArea;

    public String recognition;

    public Float red;

    public Float green;

    public Float blue;

    public String mediaUrl;

    public String mediaContent;

    public ZoneDefinition() {
    }
}
