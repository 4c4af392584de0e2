package com.zaldarex.agent.processes;

import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Logs each line a process writes, under the process's name, until the stream ends.
 */
public class ProcessStreamConsumer implements Runnable {

	private final InputStream stream;
	private final Logger logger;

	public ProcessStreamConsumer(InputStream stream, String processName) {
		this.stream = stream;
		this.logger = LoggerFactory.getLogger(processName);
	}

	/**
	 * @return the name a process's output is logged under, e.g. "RunTests/instance1[3]"
	 */
	public static String getProcessName(String appName, int pid) {
		return appName + "[" + pid + "]";
	}

	@Override
	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				this.logger.log(Level.INFO, line);
			}
		} catch (IOException e) {
			this.logger.log(Level.DEBUG, "Output closed: " + e);
		}
	}
}
