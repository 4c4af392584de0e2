// Replacement for the missing config module: only the members the agent calls.
package com.ghc.config;

import java.io.File;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Reads settings from an XML file: a root attribute, or else the text of a root child, of the
 * key's name.
 */
public class SimpleXMLConfig {

    private Element root;

    public void loadFromFile(String path) throws Exception {
        this.root = new SAXBuilder().build(new File(path)).getRootElement();
    }

    public String getString(String key) {
        String value = this.root.getAttributeValue(key);
        return value != null ? value : this.root.getChildText(key);
    }
}
