/*
 * Reads delimited text line by line and hands each line's trimmed columns to the subclass's
 * onProcessTokens, skipping a given number of header lines; the public entry point opens a raw
 * resource through the App context.
 */
package com.fentavik.lib;

import com.dorsaza.radarnow.util.appcontext.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class InputStreamTextParser {
    /**
     * Used as a regular expression by String.split; subclasses may replace it before parsing.
     */
    protected String _columnSeparator = "\t";
    
    public void parse(int openResourceId, int skipFirstLines) {
        InputStream is = App.context().getResources().openRawResource(openResourceId);
        parse(is, skipFirstLines);
    }
    
    protected void parse(InputStream stream, int skipFirstLines) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        int lineCount = 0;
        try {
            while ((line = reader.readLine()) != null) {
                if (lineCount >= skipFirstLines) {
                    // split drops trailing empty columns, e.g. "a\t b\t\t" yields ["a", "b"] after
                    // trimming.
                    String[] tokens = line.split(_columnSeparator);
                    
                    for (int i = 0; i < tokens.length; ++i) {
                        tokens[i] = tokens[i] != null ? tokens[i].trim() : null;
                    }
                    
                    onProcessTokens(tokens);
                }
                lineCount++;
            }
        } catch (IOException e) {
            // A read error stops parsing after the lines already handed over; the reader, and with
            // it the stream, is closed in any case.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    protected abstract void onProcessTokens(String[] tokens);
    
}
