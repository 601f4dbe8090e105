/*
 * The writeToFile method has an empty body, so every message passed to it is dropped.
 */
package com.actions.voicebletest.log;

public class LogManager {
    public static void writeToFile(String message) {
    }
}
