package app.model;

/**
 * One entry of the result history.
 */
public class HistoryResult {
}
