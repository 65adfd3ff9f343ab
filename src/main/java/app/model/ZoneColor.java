package app.model;

/**
 * Grey-scale conversion weights of a zone.
 */
public class ZoneColor {

    public Float red;

    public Float green;

    public Float blue;
}
