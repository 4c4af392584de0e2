// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils.net;

import java.net.IDN;
import java.net.URI;

public final class IDNUtils {

    private IDNUtils() {
    }

    /**
     * @return the URI with an internationalised host name turned into its ASCII form; null for null
     */
    public static String encodeHostWithinURI(String uri) {
        if (uri == null) {
            return null;
        }
        String host = URI.create(uri).getHost();
        return host == null ? uri : uri.replaceFirst(java.util.regex.Pattern.quote(host), IDN.toASCII(host));
    }
}
