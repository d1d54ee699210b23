/*
 * Turns typed price text into two-decimal strings in one of two ways. getReady parses loosely:
 * ensureDecimalSeparator maps stray characters to the locale's separator, NumberFormat reads the
 * number, and String.format prints it with two decimals. processInput drops every non-digit and
 * treats the last two digits as the fraction, so typed digits fill the amount from the right. Both
 * read the locale through getLocale, which uses the static override when it is set and the default
 * locale otherwise.
 */
package com.fentavik.lib;

import android.text.TextUtils;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ATMPriceEntry
{
    private static Locale _overrideLocale;

    /**
     * Null or empty input gives "". Any other text that fails to parse becomes 0 and prints as
     * "0.00". For example, "3,5" in a dot locale is read as 3.5 and printed as "3.50", with the
     * separator of the default locale that String.format uses.
     */
    public String getReady(String val){
        if (TextUtils.isEmpty(val)) return "";
        return String.format("%.2f", parseFloat(val));
    }

    private static float parseFloat(String val){
        return parseFloat(val, 0);
    }

    /**
     * A ParseException is caught here, so callers get defaultIfError and never an exception.
     */
    private static float parseFloat(String val, float defaultIfError){
        if (TextUtils.isEmpty(val)) return defaultIfError;
        try{
            return parseFloatOrThrow(val);
        }catch(ParseException e){
            return defaultIfError;
        }
    }

    private static float parseFloatOrThrow(String val)
            throws ParseException
    {
        if (TextUtils.isEmpty(val)){
            throw new ParseException("Null or empty value passed to parseFloatOrThrow", 0);
        }
        // NumberFormat.parse reads the longest valid prefix of the text. After mapping, "1.2.3"
        // becomes "1.2.3" in a dot locale, so the second separator ends the number at 1.2.
        return (float)NumberFormat.getNumberInstance(getLocale()).parse(ensureDecimalSeparator(val)).floatValue();
    }

    /**
     * Every non-digit becomes the locale's decimal separator, except a '-' in the first
     * position, which is kept, and a '+' there, which is dropped. So "1,5" is read as "1.5" in a dot locale.
     */
    private static String ensureDecimalSeparator(String val)
    {
        if (TextUtils.isEmpty(val)) return val;
        char decSep = getDecimalSeparator();
        StringBuffer buffer = new StringBuffer(val.length());
        for (int i = 0; i < val.length(); i++)
        {
            char c = val.charAt(i);
            // A leading '+' is skipped entirely, so "+7" reaches the parser as "7".
            if ((i == 0) && (c == '+'))
                continue;
            if (!Character.isDigit(c))
                if ((i > 0) || ((c != '-') && (c != '+')))
                    c = decSep;
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * The separator is looked up on every call, so a change to _overrideLocale takes effect at
     * once.
     */
    private static char getDecimalSeparator()
    {
        return new DecimalFormatSymbols(getLocale()).getDecimalSeparator();
    }

    private static Locale getLocale()
    {
        Locale.setDefault(Locale.getDefault());
        return _overrideLocale == null ? Locale.getDefault() : _overrideLocale;
    }

    /**
     * Example: "12.5" becomes the digits "125". There are no leading zeros to remove and it is
     * already three long, so the separator goes before the last two digits and the result is
     * "1.25".
     */
    public String processInput(String text){
        if (text == null) return "";
        // "0.0" is treated like empty input, which keeps an empty field empty.
        if (TextUtils.equals(text, "0.0")) return "";
        if (TextUtils.equals(text, "")) return "";
        // Exactly one '-' anywhere marks the result negative. With "--5", the two minuses count as
        // two and the result stays positive.
        int countMinuses = text.length()-text.replace("-", "").length();
        boolean hasMinus = (countMinuses == 1);
        // A trailing '.' or ',' gets "00" appended, so "5." gives "5.00" rather than "0.05".
        if (text.length()>1){
            char last = text.charAt(text.length()-1);
            if (last=='.' || last==','){
                text += "00";
            }
        }
        StringBuilder sb = new StringBuilder(text);
        for(int i=0; i<sb.length(); ++i){
            if(!Character.isDigit(sb.charAt(i))){
                sb.deleteCharAt(i);
                --i;
            }
        }
        // remove all leading zeroes
        while (sb.length()>0){
            if (sb.charAt(0)=='0'){
                sb.deleteCharAt(0);
            }else {
                break;
            }
        }
        // pad with zeroes
        while (sb.length()<3){
            sb.insert(0, '0');
        }
        // insert decimal separator
        sb.insert(sb.length()-2, getDecimalSeparator());
        // make negative
        if (hasMinus){
            sb.insert(0, "-");
        }
        return sb.toString();
    }

}
