/*
 * Pairs an integer return code with an optional error message; code 0 without a message prints as
 * "(rc: 0)".
 */
package com.zaldarex.agent;

public class ReturnCode {
	
	public final int code;
	/**
	 * Not final and null unless passed in or assigned later; toString skips it when null.
	 */
	public String errorMessage;
	
	public ReturnCode(int code) {
		this.code = code;
	}
	
	public ReturnCode(int code, String errorMessage) {
		this.code = code;
		this.errorMessage = errorMessage;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(rc: ").append(code);
		if(errorMessage != null) {
			sb.append("error: ").append(errorMessage);
		}
		sb.append(")");
			
		return sb.toString();
	}
}
