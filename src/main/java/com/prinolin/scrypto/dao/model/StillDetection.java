package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

/**
 * The still-picture thresholds of a zone definition (table STILL_DETECTION).
 */
public class StillDetection extends BaseModel {

    public int zoneDefinitionID;

    public Float qualityCheckMitigation;

    public Float shiftThreshold;

    public StillDetection() {
    }
}
