package com.prinolin.scrypto.dao.model;

import app.base.BaseModel;

/**
 * Marks a zone definition as having video guidance (table VIDEO_PREVIEW_DETECTION).
 */
public class VideoPreviewDetection extends BaseModel {

    public int zoneDefinitionID;

    public VideoPreviewDetection() {
    }
}
