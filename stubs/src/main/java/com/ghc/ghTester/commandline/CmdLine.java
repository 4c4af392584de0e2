// Stand-in for the RunTests engine's main class, run inside the agent's JVM in basic debug mode: it hands on to the engine stand-in.
package com.ghc.ghTester.commandline;

import standin.EngineStandIn;

public class CmdLine {

    public static void main(String[] args) throws Exception {
        EngineStandIn.main(args);
    }
}
