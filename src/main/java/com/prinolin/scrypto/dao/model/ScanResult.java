package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

import java.util.Date;

/**
 * One stored verification (table SCAN_RESULT): its upload state (0 not sent, 1 sending, 2 sent)
 * since statusDate, and the whole upload item serialised in data.
 */
public class ScanResult extends BaseModel {

    public int productID;

    public String code;

    public int status;

    public Date statusDate;

    public byte[] data;

    public ScanResult() {
    }
}
