package com.fentavik.lib;

/**
 * Internal flags used while running test cases.
 */
public class TestHelper
{
    public static boolean isToStringFull = false;
    public static boolean isAllowGCMRegistrationInTests = false;
    private static int _isInTests;
    private static boolean _isCallPostOnCurrentThread = false;
    private static boolean _isTearDownTests = false;

    /**
     * Check if we are currently executing Test cases.
     */
    public static boolean isInTests()
    {
        return _isInTests > 0;
    }

    /**
     * Call this method when you enter testing mode, or to be more precise programmatic UI filling.
     * During such operations application handles data and UI operations slightly differently than usual.
     */
    public static void enterTests()
    {
        if (++_isInTests > 1)
        {
            _isInTests--;
            throw new RuntimeException("Multiple enterTests detected!");
        }

        MightyLog.i("TestHelper.enterTests");

        isToStringFull = false;

        setIsCallPostOnCurrentThread(true);

        MightyLogger.instance().queue().setIsIgnoreQueue(true);

        ThisApp.instance().onEnterTests();
    }

    /**
     * Call this method when you exit testing mode, or to be more precise programmatic UI filling.
     * During such operations application handles data and UI operations slightly differently than usual.
     */
    public static void exitTests()
    {
        ThisApp.instance().onExitTests();

        MightyLogger.instance().queue().setIsIgnoreQueue(false);

        setIsCallPostOnCurrentThread(false);

        _isInTests--;

        MightyLog.i("TestHelper.exitTests");
    }

    /**
     * Called when an exit of testing is needed, but without any other side-effects of usual exit.
     */
    public static void exitTestsFlagOnly()
    {
        _isInTests--;
    }

    /**
     * Called when an entry into testing is needed, but without any other side-effects of usual entry.
     */
    public static void enterTestsFlagOnly()
    {
        _isInTests++;
    }

    /**
     * Whether posted actions are invoked immediately on the current thread.
     */
    public static boolean isCallPostOnCurrentThread()
    {
        return _isCallPostOnCurrentThread;
    }

    /**
     * If yes, post actions will be invoked immediately.
     */
    public static void setIsCallPostOnCurrentThread(boolean isCallPost)
    {
        _isCallPostOnCurrentThread = isCallPost;
    }

    /**
     * Whether tests are being torn down.
     */
    public static boolean isTearDownTests()
    {
        return _isTearDownTests;
    }

    /**
     * Flag to indicate whether tests are being torn down and will not need items that are part of the tearDown phase.
     *
     * @param isTearDown - boolean true if tests are in the process of tearing down, false if not.
     */
    public static void setIsTearDownTests(boolean isTearDown)
    {
        _isTearDownTests = isTearDown;
    }
}
