// Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump); no
// consent service is here.
package com.google.android.ump;

public interface ConsentInformation {
    int getConsentStatus();

    final class ConsentStatus {
        public static final int NOT_REQUIRED = 1;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }
}
