// Stand-in for an app store's billing service, which is not here: no purchase goes through.
package com.calvarix.stubs.billing;

public final class Billing {
    private static volatile boolean paid;

    private Billing() {
    }

    /**
     * Asks for the membership level to be bought; answers whether it was paid, which it is not
     * unless a test's own call said so.
     */
    public static boolean purchase(String level, String promoCode) {
        return paid;
    }

    /** For a test's own call only. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
