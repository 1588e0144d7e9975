/* Stand-in for the ad network's adapter class (not served here): the app names it as the key of its
 * network extras, such as "npa" = "1" for non-personalised ads. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
