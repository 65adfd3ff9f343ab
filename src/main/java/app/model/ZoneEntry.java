package app.model;

import java.io.Serializable;

/**
 * The expected text of one zone in a code combination: a LIKE pattern, a marker ($A$, $N$, $R$)
 * or a $$$ rule.
 */
public class ZoneEntry implements Serializable {

    public int zoneId;

    public String value;
}
