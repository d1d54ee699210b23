/*
 * Chooses, for each radar product, a provider object that reports whether the view is long-range
 * and which product it stands for. The static block builds one shared provider per product before
 * any lookup. getConstProviderForProduct falls back to the plain short-range provider when the
 * product is not in the table. It also falls back when the caller asks for short range but the
 * product is a long-range one. Subclasses change only the product, which they set in their
 * constructors; the range flag comes from the short or long base class.
 */
package com.dorsaza.radarnow.model;

import com.dorsaza.radarnow.radarstations.RadarProduct.Product;

import java.util.HashMap;
import java.util.Map;

public abstract class LocalViewConstProvider {


    /**
     * Filled once in the static block. Each lookup returns the same shared instance for a product,
     * so state changed on a returned provider is seen by every later caller.
     */
    static protected Map<Product, LocalViewConstProvider>  constsForProduct;

    static {
        constsForProduct = new HashMap<Product, LocalViewConstProvider>();
        constsForProduct.put(Product.shortRange, new ShortRangeConstProvider());
        constsForProduct.put(Product.shortRangeNoClutter, new ShortRangeConstProvider());
        constsForProduct.put(Product.longRange, new LongRangeConstProvider());
        constsForProduct.put(Product.longRangeNoClutter, new LongRangeConstProvider());

        constsForProduct.put(Product.composite, new ShortRangeConstProviderNCR());
        constsForProduct.put(Product.velocityStormRelative, new ShortRangeConstProviderN0S());
        constsForProduct.put(Product.velocityBase, new ShortRangeConstProviderN0V());
        constsForProduct.put(Product.rainfall1hour, new ShortRangeConstProviderN1P());
        constsForProduct.put(Product.rainfallTotal, new ShortRangeConstProviderNTP());
    }

    /**
     * ShortRangeConstProvider does not set this field, so both the shortRange and
     * shortRangeNoClutter entries report shortRange.
     */
    protected Product mProduct = Product.shortRange;

    public static class ShortRangeConstProvider extends LocalViewConstProvider  {

    	public boolean isLongRange() {
    		return false;
    	}
    }

    public static class ShortRangeConstProviderNCR extends ShortRangeConstProvider  {

        public ShortRangeConstProviderNCR() {
            mProduct = Product.composite;
        }
    }

    public static class ShortRangeConstProviderN0S extends ShortRangeConstProvider  {

        public ShortRangeConstProviderN0S() {
            mProduct = Product.velocityStormRelative;
        }
    }

    public static class ShortRangeConstProviderN0V extends ShortRangeConstProvider  {

        public ShortRangeConstProviderN0V() {
            mProduct = Product.velocityBase;
        }
    }

    public static class ShortRangeConstProviderN1P extends ShortRangeConstProvider  {

        public ShortRangeConstProviderN1P() {
            mProduct = Product.rainfall1hour;
        }
    }

    public static class ShortRangeConstProviderNTP extends ShortRangeConstProvider  {

        public ShortRangeConstProviderNTP() {
            mProduct = Product.rainfallTotal;
        }
    }

    /**
     * Both the longRange and longRangeNoClutter entries use this class, so both report longRange.
     */
    public static class LongRangeConstProvider extends LocalViewConstProvider  {

        public LongRangeConstProvider() {
            mProduct = Product.longRange;
        }

    	public boolean isLongRange() {
    		return true;
    	}
    }

    public Product getProduct()  { return mProduct; }

    public abstract boolean isLongRange();

    /**
     * Example: longRange with isShortRange true finds a long-range provider, discards it because
     * the product's isLongRange flag is set, and returns the shortRange provider. A product
     * missing from the table, including null (HashMap.get(null) finds nothing), also returns the
     * shortRange provider. In the null case the isLongRange check is skipped because constProvider
     * is already null.
     */
    public static LocalViewConstProvider getConstProviderForProduct(Product product, boolean isShortRange)  {
        LocalViewConstProvider constProvider = constsForProduct.get(product);

        if( isShortRange && constProvider != null && product.isLongRange )
            constProvider = null;

    	if( constProvider == null ) {
    		constProvider = constsForProduct.get(Product.shortRange);
    	}
    	return constProvider;
    }

}
