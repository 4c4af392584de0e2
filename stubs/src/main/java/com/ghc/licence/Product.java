// Replacement for the missing licence module: only the members the agent calls.
package com.ghc.licence;

import java.util.EnumSet;
import java.util.Set;

/**
 * The product the agent runs as, named by system property com.ghc.licence.product (default
 * RATIONAL_INTEGRATION_TESTER). SERVER_AGENT is the product that runs the agent under a server.
 */
public enum Product {
    RATIONAL_INTEGRATION_TESTER(false, EnumSet.allOf(AgentSpawnedAppType.class)),
    HCL_ONETEST_API(true, EnumSet.of(AgentSpawnedAppType.RUN_TESTS)),
    SERVER_AGENT(false, EnumSet.allOf(AgentSpawnedAppType.class));

    private final boolean hcl;
    private final Set<AgentSpawnedAppType> allowedTypes;
    private final AgentEntitlement entitlement = new AgentEntitlement();

    Product(boolean hcl, Set<AgentSpawnedAppType> allowedTypes) {
        this.hcl = hcl;
        this.allowedTypes = allowedTypes;
    }

    public static Product getProduct() {
        return valueOf(System.getProperty("com.ghc.licence.product", RATIONAL_INTEGRATION_TESTER.name()));
    }

    public boolean isHCL() {
        return this.hcl;
    }

    public Set<AgentSpawnedAppType> getAllowedAgentSpawnedAppTypes() {
        return EnumSet.copyOf(this.allowedTypes);
    }

    public AgentEntitlement getAgentEntitlement() {
        return this.entitlement;
    }
}
