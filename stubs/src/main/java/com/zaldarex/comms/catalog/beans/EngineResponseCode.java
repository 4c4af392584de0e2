// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog.beans;

public enum EngineResponseCode { OK, LAUCNH_ERROR, ERROR }
