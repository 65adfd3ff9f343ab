package app.scanner.core.product;

import java.util.Map;
import java.util.TreeMap;

/**
 * A company of the configuration, with its product groups keyed by data type index.
 */
public class CompanyRecord {
    public String name;
    public Map<Integer, ProductGroup> groups = new TreeMap<>();
}
