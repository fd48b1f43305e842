/* Stand-in for Facebook Audience Network (not served here): an ad that can be loaded. */
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
