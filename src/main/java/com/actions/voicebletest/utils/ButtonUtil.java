package com.actions.voicebletest.utils;

/**
 * Guards against clicks that come too quickly after each other.
 */
public class ButtonUtil {

    private static final int MIN_CLICK_DELAY_TIME = 1000;
    private static long lastClickTime = 0;

    /**
     * true when the click may go ahead (the last allowed one was 1000 ms ago or more), and it is
     * then recorded; false when it came too quick.
     */
    public static boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = curClickTime;
            return true;
        }
        return false;
    }
}
