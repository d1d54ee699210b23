/*
 * Splits text into lines and parses each with the given RowParser, keeping the non-null results in
 * input order.
 */
package com.dorsaza.lib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TextParser<T> {
    public static final String NEWLINE = "\n";

    protected final RowParser<T> mRowParser;

    public TextParser(RowParser<T> mRowParser) {
        this.mRowParser = mRowParser;
    }    
    
    public List<T> parse(String input) {
        
        // Splitting is on \n only, so a \r from Windows line endings stays at the end of each
        // row's last field; empty input yields no rows.
        String[] rows = TextUtils.split(input, NEWLINE);
                
        List<T> result = new ArrayList<T>();
        
        for (String r : rows) {
            T t = mRowParser.parse(r);
            if (t != null) {
                result.add(t);
            }
        }
        
        return result;
        
    }
    
}
