// Stand-in for the Probe engine's main class, run inside the agent's JVM in basic debug mode: it hands on to the engine stand-in.
package com.ghc.ghviewer.server;

import standin.EngineStandIn;

public class GHProbeContainer {

    public static void main(String[] args) throws Exception {
        EngineStandIn.main(args);
    }
}
