// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.emf;

import com.zaldarex.vie.comms.deployment1.impl.DeploymentFactory;
import com.zaldarex.vie.comms1.agent.AgentFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.xml.sax.InputSource;

/**
 * Model objects as XMI text, written and read by EMF's XMI resource.
 */
public class EMFUtils {

    static {
        // registers both model packages, so their objects can be read
        AgentFactory.eINSTANCE.getEPackage();
        DeploymentFactory.INSTANCE.getEPackage();
    }

    /**
     * @return the first object of the XMI text, or null when it has none
     */
    public static EObject getFromXML(String xml) throws ReadException {
        XMIResourceImpl resource = new XMIResourceImpl();
        try {
            resource.load(new InputSource(new StringReader(xml)), null);
        } catch (IOException | RuntimeException e) {
            throw new ReadException(e);
        }
        return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
    }

    /**
     * Writes the object with its contents; the object moves into a resource of its own.
     */
    public static String toXML(EObject object) throws IOException {
        XMIResourceImpl resource = new XMIResourceImpl();
        resource.getContents().add(object);
        StringWriter writer = new StringWriter();
        resource.save(writer, null);
        return writer.toString();
    }
}
