// Stand-in for an app store's billing service, which is not here: no purchase goes through.
package com.calvarix.stubs.billing;

public final class Billing {

    private Billing() {
    }

    /** Asks for the membership level to be bought; answers whether it was paid, which it never is. */
    public static boolean purchase(String level, String promoCode) {
        return false;
    }
}
