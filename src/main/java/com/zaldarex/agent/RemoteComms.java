/*
 * Contract for a communications component that is initialised from an XML document and then
 * started; by default it reports no RTCP URL.
 */
package com.zaldarex.agent;

import com.ghc.jdbc.InvalidConfigurationException;

import org.jdom2.Document;

public interface RemoteComms {

	public void start();
	public void initialise(Document document) throws InvalidConfigurationException;
	public default String getRTCPUrl() {return null;}
	
}
