// Replacement for the missing server communication module: only the members the agent calls.
package com.zaldarex.vie.comms.util;

public class ObjectCommunicatorImpl {

    /**
     * The security token an agent presents to the control server.
     */
    public static class SecurityToken {

        public final String securityToken;

        public SecurityToken(String token) {
            this.securityToken = token;
        }

        /**
         * @return the token's value, or null for no token
         */
        public static String getTokenValue(SecurityToken token) {
            return token != null ? token.securityToken : null;
        }
    }
}
