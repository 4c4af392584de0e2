// Stand-in for the TestEngine engine's main class, run inside the agent's JVM in basic debug mode: it hands on to the engine stand-in.
package com.ghc.ghTester.performance;

import standin.EngineStandIn;

public class Slave {

    public static void main(String[] args) throws Exception {
        EngineStandIn.main(args);
    }
}
