package app.scanner.core.product;

import java.util.ArrayList;
import java.util.List;

import app.icon.IconInfo;

/**
 * A product group of a company: the icons of one data type.
 */
public class ProductGroup {
    public int dataTypeIndex;
    public List<IconInfo> icons = new ArrayList<>();
}
