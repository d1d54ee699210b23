package com.fentavik.lib;

import android.text.TextUtils;

/**
 * Class which represents the result you get from your online server.
 * It is built based on response from server.
 * This class offers very simple interface for getting information and replies from the server,
 * including getting tokens and checking token count.
 * This way you do not need to split the response from server.
 * You might consider it plain stupid wrapper around response string (and java array).
 */
public class ServerResult
{
    /**
     * Secret seed that is used for obfuscating security checksum or authentication performed on server commands.
     * It needs to be the same on server side, so we check such received value against the same one on server.
     * Values need to match.
     */
    public static final String SERVER_REGISTRATION_MD5_SEED = "YOUR_SERVER_SEED";

    /**
     * Raw response from server with all TABs and EOL still inside.
     */
    private String rawResponse;

    /**
     * Rows (by EOL) parsed from raw response.
     * This is used for example for calculating correct checksum from server response.
     */
    private String[] rows;

    /**
     * Tokens from first row of response from the server.
     */
    private String[] tokens;

    /**
     * Tokens from second row of response from the server (if any).
     * This is mostly used for checksum in some server commands.
     */
    private String[] tokens2;

    /**
     * Construct the result object from array manually.
     * Sometimes you need to store complex result in array of String.
     * Normally this method is not used.
     *
     * @param array The array of tokens to construct from
     */
    public ServerResult(String[] array)
    {
        tokens = array;
    }

    /**
     * Construct the result object from its string representation.
     * Completely the normal usage.
     *
     * @param response The string containing response from backend server
     */
    public ServerResult(String response)
    {
        if (response == null)
            response = "";

        rawResponse = response;

        rows = response.split("\n");

        if (rows.length >= 1)
            tokens = rows[0].split("\t");

        if (rows.length >= 2)
            tokens2 = rows[1].split("\t");
    }

    /**
     * Get raw response of complete result.
     *
     * @return The string of response from server. Nothing removed or stripped from it.
     */
    public String getRawResponse()
    {
        return rawResponse;
    }

    /**
     * Get the wanted numeral token from the result, and if it is empty it returns default value.
     * This is normal way of getting tokens from the result.
     *
     * @param index        Number of the token you want, with zero being the first one.
     * @param defaultValue The string to return if the token is empty string.
     * @return String value of the token.
     */
    public String getToken(int index, String defaultValue)
    {
        String v = getToken(index);

        return TextUtils.isEmpty(v) ? defaultValue : v;
    }

    /**
     * Get the wanted numeral token from the result.
     * This is normal way of getting tokens from the result.
     *
     * @param index Number of the token you want, with zero being the first one.
     * @return String value of the token.
     */
    public String getToken(int index)
    {
        return index >= tokens.length || TextUtils.isEmpty(tokens[index]) ? "" : tokens[index].trim();
    }

    /**
     * Get number of tokens contained in the result.
     *
     * @return int count of tokens from the result.
     */
    public int getTokenCount()
    {
        return tokens.length;
    }

    /**
     * Change the value of the token.
     *
     * @param index Number of the token you want to change, with zero being the first one.
     * @param token The new value for the token.
     */
    public void setToken(int index, String token)
    {
        if (index >= 0 && index < tokens.length)
            tokens[index] = token;
    }

    /**
     * Check whether the checksum is correct.
     * If this returns false it means the data might have been tampered with.
     *
     * @return boolean whether checksum on server result is correct.
     */
    public boolean isValidChecksum()
    {
        if (rows == null || rows.length < 2 || tokens2 == null || tokens2.length < 1)
        {
            return false;
        }

        boolean isOk = TextUtils.equals(SecurityUtils.md5(rows[0] + SERVER_REGISTRATION_MD5_SEED), tokens2[0]);

        return isOk;
    }

}
