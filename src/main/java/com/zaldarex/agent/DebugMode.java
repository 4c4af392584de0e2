/*
 * Holds the debug level used when launching applications, plus an optional launch-args file name;
 * a null mode counts as off, just like OFF.
 */
package com.zaldarex.agent;

public class DebugMode {
	
	public enum Mode {OFF, BASIC, ENHANCED};
	private Mode mode = Mode.OFF;
	private String engineLaunchArgsFilename;
	
	public DebugMode(Mode mode) {
		this.mode = mode;
	}
	
	public DebugMode(Mode mode, String engineLaunchArgsFilename) {
		this.mode = mode;
		this.engineLaunchArgsFilename = engineLaunchArgsFilename;
	}
	
	public String getEngineLaunchArgsFilename() {
		return engineLaunchArgsFilename;
	}
	public Mode getMode() {
		return this.mode;
	}

	public boolean isOff() {
		return mode == null || mode == Mode.OFF;
	}

	
}
