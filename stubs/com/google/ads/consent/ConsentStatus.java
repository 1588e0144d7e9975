/* Stand-in for the consent SDK's status (see ConsentInformation). */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
