package com.parse;

/**
 * Test helper: Parse keeps static state across the tests of one run, and its destroy() is
 * package-private; each test's application initialises Parse again after this.
 */
public class ParseTestReset {
    public static void destroy() {
        Parse.destroy();
    }
}
