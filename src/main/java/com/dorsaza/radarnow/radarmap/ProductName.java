/*
 * Keeps a two-way lookup between radar products and the string resource ids of their titles. A
 * static block fills both maps the first time the class is used, and getNameOf reads the
 * product-to-title side.
 */
package com.dorsaza.radarnow.radarmap;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.radarstations.RadarProduct.Product;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class ProductName {

    /**
     * Keyed by title resource id; LinkedHashMap keeps the entries in registration order.
     */
    static final Map<Integer, Product> productForProductName = new LinkedHashMap<>();
    static final Map<Product, Integer> productNameForProduct = new HashMap<>();

    static {
        addProductWithName(R.string.title_short_range_radar, Product.shortRange);
        addProductWithName(R.string.title_short_range_radar_no_clutter, Product.shortRangeNoClutter);
        addProductWithName(R.string.title_long_range_radar, Product.longRange);
        addProductWithName(R.string.title_long_range_radar_no_clutter, Product.longRangeNoClutter);
        addProductWithName(R.string.title_product_reflectivity_composite, Product.composite);
        addProductWithName(R.string.title_product_reflectivity_composite_no_clutter, Product.compositeNoClutter);
        addProductWithName(R.string.title_product_velocity_storm_relative, Product.velocityStormRelative);
        addProductWithName(R.string.title_product_velocity_base, Product.velocityBase);
    }

    /**
     * Writes both maps together so they stay in step; registering the same id or product again
     * overwrites the earlier pairing.
     */
    static void addProductWithName(int productName, Product product) {
        productForProductName.put(productName, product);
        productNameForProduct.put(product, productName);
    }

    /**
     * For a product that was never registered, get returns null, and unboxing that to int throws
     * NullPointerException.
     */
    public static int getNameOf(Product product) {
        return productNameForProduct.get(product);
    }

}
