package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

/**
 * The stored response of a product (table RESPONSE).
 */
public class Response extends BaseModel {

    public int responseID;

    public int productID;

    public int userID;

    public String deviceID;

    public boolean uploadAllowed;

    public int quality;

    public Response() {
    }
}
