package com.fentavik.lib;

import java.security.MessageDigest;

/**
 * Various security methods.
 * Can be overridden.
 * Mostly for hash routines.
 *
 */
public class SecurityUtils
{
    /**
     * Array of Strings each represents different hashing algorithm.
     */
    protected static String[] algorithms = new String[]{
            "MD5",
            "SHA",
            "SHA-1",
            "SHA-256",
            "SHA-384",
            "SHA-512",
    };

    /**
     * Create MD5 hash of given string.
     * "failedMD5" is returned in case of failure.
     * @param s String to create MD5 hash of.
     * @return String which is the MD5 hash of the input String.
     * @see #md5(String, String)
     */
    public static String md5(String s)
    {
        return md5(s, "failedMD5");
    }

    /**
     * Create MD5 hash of given string.
     * @param s String to create MD5 hash of.
     * @param defaultResult String which will be returned as the result of the MD5 hash in case it failed.
     * @return String which is the MD5 hash of the input string, or defaultResult in case creating hash failed.
     * @see #md5(String, String)
     */
    public static String md5(String s, String defaultResult)
    {
        String result = null;

        result = makeHash(s, "MD5", true);

        result = result != null ? result : defaultResult;

        MightyLog.dd("debug", "md5 returns " + result);

        return result;
    }

    /**
     * Create hash of given string, with control over whether to use fallback algorithm in case the first one fails.
     * @param s String to create hash of.
     * @param algorithm String representing algorithm to use for the hashing.
     * @param useFallback boolean whether to use fallback algorithm in case creating hash using algorithm failed.
     * @return String which is the hash of the string, using algorithm, or maybe fallback algorithm in case useFallback is true; null on failure.
     * @see #md5(String, String)
     */
    public static String makeHash(String s, String algorithm, boolean useFallback)
    {
        MightyLog.dd("debug", "Using encryption algorithm " + algorithm + ". String is " + (s == null ? "null" : s.length() + " chars long") + ".");

        String digest = null;

        try
        {
            MessageDigest m = MessageDigest.getInstance(algorithm);

            m.update(s.getBytes());

            byte[] bytHash = m.digest();

            StringBuffer sb = new StringBuffer();

            for (int x = 0; x < bytHash.length; x++)
            {
                StringBuffer sbHex = new StringBuffer(Integer.toHexString((int) bytHash[x] & 0x00ff));

                while (sbHex.length() < 2)
                    sbHex.insert(0, "0");

                sb.append(sbHex);
            }
            digest = sb.toString();
        }
        catch (Exception ex)
        {
            MightyLog.dd("debug", "Encryption error for algorithm " + algorithm + ": ");
            MightyLog.dd("debug", ex.getMessage());
            ex.printStackTrace();

            if (useFallback)
            {
                digest = makeHashWithAnyAvailableAlgorithm(s);
            }
            else
            {
                MightyLog.dd("debug", "Returning null from makeHash");
            }
        }

        return digest;
    }

    /**
     * Create hash of given string, trying each available algorithm until one succeeds.
     * @param s String to create hash of.
     * @return String which is the hash from the input, or null in case ALL algorithms failed.
     */
    public static String makeHashWithAnyAvailableAlgorithm(String s)
    {
        MightyLog.dd("debug", "Using any encryption algorithm.");

        String digest = null;

        for (String algorithm : algorithms)
        {
            if (digest != null)
                break;

            digest = makeHash(s, algorithm, false);
        }

        return digest;
    }
}
