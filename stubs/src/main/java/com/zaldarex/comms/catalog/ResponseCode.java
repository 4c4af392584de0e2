// Replacement for the missing comms module: only the members the agent calls.
package com.zaldarex.comms.catalog;

public enum ResponseCode { OK, ERROR }
