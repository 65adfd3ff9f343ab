package app.model;

import java.util.Date;

/**
 * One entry of the result history: a result already sent, with the date it was sent.
 */
public class HistoryResult {

    public int productId;

    public String code;

    public Date sentDate;
}
