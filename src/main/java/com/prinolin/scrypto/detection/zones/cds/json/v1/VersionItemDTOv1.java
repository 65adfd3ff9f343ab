package com.prinolin.scrypto.detection.zones.cds.json.v1;

import com.prinolin.scrypto.detection.zones.cds.json.generic.VersionItemDTO;

/**
 * Adds three float settings to VersionItemDTO, each with a getter and setter: a separation shift
 * and two blur thresholds.
 */
public class VersionItemDTOv1 extends VersionItemDTO {

    /**
     * With no initializer this starts at 0.0f unless a setter or direct write sets it.
     */
    public float CDS_Separation_Shift;

    /** This parameter is for detection of blurred image **/
    public float QUALITY_Blur_Threshold;

    /**
     * The initializer sets 130 at construction. A setter call or a direct write afterwards
     * replaces it.
     */
    public float QUALITY_Blur_V_Threshold = 130;

    public float getCDS_Separation_Shift() {
        return CDS_Separation_Shift;
    }

    public float getQUALITY_Blur_Threshold() {
        return QUALITY_Blur_Threshold;
    }

    public float getQUALITY_Blur_V_Threshold() {
        return QUALITY_Blur_V_Threshold;
    }

    public void setCDS_Separation_Shift(float CDS_Separation_Shift) {
        this.CDS_Separation_Shift = CDS_Separation_Shift;
    }

    public void setQUALITY_Blur_Threshold(float QUALITY_Blur_Threshold) {
        this.QUALITY_Blur_Threshold = QUALITY_Blur_Threshold;
    }

    public void setQUALITY_Blur_V_Threshold(float QUALITY_Blur_V_Threshold) {
        this.QUALITY_Blur_V_Threshold = QUALITY_Blur_V_Threshold;
    }

}
