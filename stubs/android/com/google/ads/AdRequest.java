/* Stand-in for the AdMob SDK (ad services are not rebuilt): a request for one ad. */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
        /**
         * Only NO_FILL is defined here, while the SDK's enum also has INVALID_REQUEST,
         * NETWORK_ERROR and INTERNAL_ERROR.
         */
        NO_FILL
    }
}
