/*
 * Base for turning one tab-separated line into an object of type T: parse(String) splits the row
 * on tabs and passes the fields to the subclass.
 */
package com.dorsaza.lib;

public abstract class RowParser<T> {
    public static String TAB_DELIMITER = "\t";

    public T parse(String row) {
        String[] values = row.split(TAB_DELIMITER);

        return parse(values);
    }

    public abstract T parse(String[] values);
    
    /**
     * Returns defValue for null, empty or non-numeric input instead of throwing.
     */
    protected float parseFloat(String input, float defValue) {
        try{
            return Float.parseFloat(input);
        } catch(Exception e) {
            return defValue;
        }
    }
    
    protected int parseInt(String input, int defValue) {
        try{
            return Integer.parseInt(input);
        } catch(Exception e) {
            return defValue;
        }
    }    
    
}
