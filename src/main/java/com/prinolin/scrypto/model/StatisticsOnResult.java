package com.prinolin.scrypto.model;

/**
 * Statistics over stored results: one stored result with its upload state.
 */
public class StatisticsOnResult {

    public int productId;

    public String code;

    /** DBInterface's RESULTS_NOT_SENT_STATE, SENDING_RESULTS_STATE or COMPLETED_SENDING_RESULTS_STATE. */
    public int status;
}
