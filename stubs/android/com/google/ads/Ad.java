/* Stand-in for the AdMob SDK (ad services are not rebuilt): the type of an ad source. */
package com.google.ads;

public interface Ad {
}
