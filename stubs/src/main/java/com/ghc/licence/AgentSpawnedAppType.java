// Replacement for the missing licence module: only the members the agent calls.
package com.ghc.licence;

/**
 * The kinds of application an agent launches, named as their launchers are.
 */
public enum AgentSpawnedAppType {
    RUN_TESTS("RunTests"),
    PROBE("Probe"),
    TEST_ENGINE("TestEngine");

    private final String typeName;

    AgentSpawnedAppType(String typeName) {
        this.typeName = typeName;
    }

    public String typeName() {
        return this.typeName;
    }

    /**
     * @throws IllegalArgumentException for a name no type has
     */
    public static AgentSpawnedAppType fromTypeName(String typeName) {
        for (AgentSpawnedAppType type : values()) {
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown application type: " + typeName);
    }
}
