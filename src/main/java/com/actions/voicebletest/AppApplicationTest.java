/*
 * Declares an empty class with no members or behavior.
 */
package com.actions.voicebletest;

public class AppApplicationTest {}
