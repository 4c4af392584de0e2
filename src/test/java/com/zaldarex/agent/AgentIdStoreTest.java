/*
 * Checks that ids saved through AgentIdStore land in the folder named by
 * com.ghc.configuration.dir: the legacy kind (true) keeps one .agentServerId whatever the port,
 * and the API kind (false) keeps one id per port.
 */
package com.zaldarex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentIdStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedIdIsReadBackFromTheConfigurationAreaPerServerKind() throws Exception {
        // Points the configuration area at this test's own folder, keeping the old value for the
        // finally block.
        String previous = System.setProperty("com.ghc.configuration.dir", this.tmp.getRoot().getPath());
        try {
            new AgentIdStore(true, 1).saveId("legacy-id");
            assertTrue(new File(this.tmp.getRoot(), ".agentServerId").isFile());
            // one legacy id whatever the port; API ids are kept per port
            assertEquals("legacy-id", new AgentIdStore(true, 2).getId());
            assertNull(new AgentIdStore(false, 1).getId());
            new AgentIdStore(false, 1).saveId("api-id");
            assertEquals("api-id", new AgentIdStore(false, 1).getId());
            assertNull(new AgentIdStore(false, 2).getId());
        } finally {
            // Restores the property, or clears it when it was unset, so later tests start from the
            // same settings.
            if (previous == null) {
                System.clearProperty("com.ghc.configuration.dir");
            } else {
                System.setProperty("com.ghc.configuration.dir", previous);
            }
        }
    }
}
