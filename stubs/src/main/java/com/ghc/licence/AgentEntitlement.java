// Stand-in for the licence service: it grants nothing. No product, property, setting or date
// makes it say yes.
package com.ghc.licence;

public class AgentEntitlement {

    AgentEntitlement() {
    }

    /**
     * Claims a licence for a process about to be launched.
     */
    public boolean isEntitledToLaunch(AgentSpawnedAppType type, int pid) {
        return false;
    }

    /**
     * Releases the licence claimed for a process.
     */
    public void onStop(int pid) {
    }

    public boolean isControllableByServer() {
        return false;
    }
}
