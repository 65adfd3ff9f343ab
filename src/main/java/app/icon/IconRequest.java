package app.icon;

import app.scanner.core.product.ProductGroup;

/**
 * The icons of one product group of one company.
 */
public class IconRequest {
    public final ProductGroup group;

    public IconRequest(String companyName, ProductGroup group) {
        this.group = group;
    }
}
