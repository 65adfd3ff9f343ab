package app.model;

/**
 * A text file attached to a zone; content holds the downloaded text.
 */
public class ZoneMedia {

    public String url;

    public long size;

    public String content;
}
