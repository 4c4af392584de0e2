// Replacement for the missing utilities module: only the members the agent calls.
package com.ghc.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Gives the extension registry built, without an OSGi platform, from every plugin.xml on the class
 * path. Each plugin.xml contributes under the id attribute of its plugin element.
 */
public final class EclipseUtils {

    private static final Pattern PLUGIN_ID = Pattern.compile("<plugin[^>]*\\sid=\"([^\"]+)\"");
    private static IExtensionRegistry registry;

    private EclipseUtils() {
    }

    public static synchronized IConfigurationElement[] getConfigurationElementsFor(String extensionPointId) throws Exception {
        if (registry == null) {
            Object token = new Object();
            registry = RegistryFactory.createRegistry(null, token, token);
            for (Enumeration<URL> urls = EclipseUtils.class.getClassLoader().getResources("plugin.xml"); urls.hasMoreElements();) {
                URL url = urls.nextElement();
                byte[] xml;
                try (InputStream in = url.openStream()) {
                    xml = in.readAllBytes();
                }
                Matcher m = PLUGIN_ID.matcher(new String(xml, StandardCharsets.UTF_8));
                String name = m.find() ? m.group(1) : url.toString();
                registry.addContribution(new ByteArrayInputStream(xml), ContributorFactorySimple.createContributor(name),
                        false, url.toString(), null, token);
            }
        }
        return registry.getConfigurationElementsFor(extensionPointId);
    }
}
