package com.zaldarex.agent;

import com.ghc.utils.FileUtilities;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import org.eclipse.core.runtime.Platform;

/**
 * Class use to cache agent server ID to be reused as part of agent server session.
 * <p/>
 * <b>NOTE:</b> This class is not thread safe.
 */
public class AgentIdStore
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentIdStore.class.getName());
    private static final String ID_FILE_NAME = ".apiAgentServerId";
    private static final String ID_FILE_NAME_LEGACY = ".agentServerId";
    // storing the ID can be turned off with a system property
    private static final boolean DISABLED = "true".equals(System.getProperty("dev.agentIdStore.disable"));

    private final String idFileName;

    /**
     * Constructor
     * @param legacy - {@code true} if using the legacy agent server.
     * @param httpPort port for the agent server - will be appended to the non-legacy filename to be clear as to which agent it belongs to.
     */
    public AgentIdStore(boolean legacy, int httpPort)
    {
    	// Each non-legacy agent gets its own file keyed by port, e.g. port 8080 gives
    	// ".apiAgentServerId_8080". All legacy agents share one file.
    	idFileName = legacy ? ID_FILE_NAME_LEGACY : (ID_FILE_NAME + "_" + httpPort);
    }
    
    /**
     * Saves ID to file.
     * 
     * @param id
     *            ID to be saved.
     * @throws IOException
     *             - if an I/O error occurs.
     */
    public void saveId(String id) throws IOException
    {
        if (!DISABLED)
        {
            File idFile = getIdFile();
            if (idFile == null)
            {
                LOGGER.log(Level.ERROR, "Unable to store agent ID due to null file location");
            }
            else
            {
                // Leaves an existing file in place; the writer then truncates it, so the new ID
                // replaces the old one.
                idFile.createNewFile();
                PrintWriter writer = new PrintWriter(idFile);
                writer.print(id);
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * Gets ID from file.
     * 
     * @return ID from file or {@code null} if file not exists.
     */
    public String getId()
    {
        if (!DISABLED)
        {
            File idFile = null;
            try
            {
                idFile = getIdFile();
            }
            catch (IOException e)
            {
                return null;
            }
            if (idFile == null || !idFile.exists() || !idFile.isFile())
            {
                return null;
            }
            try
            {
                String id = FileUtilities.readAllText(idFile);
                // Trimmed so a trailing newline or spaces in the file do not become part of the
                // ID.
                return id.trim();
            }
            catch (IOException e)
            {
                LOGGER.log(Level.DEBUG, "Unable to load id from file due to: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    private File getIdFile() throws IOException
    {
        // The file lives in the platform configuration data area. A null URL means there is no
        // such area, which callers treat as having no stored ID.
        URL dataUrl = Platform.getConfigurationLocation().getDataArea(idFileName);
        if (dataUrl == null)
        {
            return null;
        }
        return new File(dataUrl.getFile());
    }

}
