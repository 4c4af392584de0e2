package com.zaldarex.agent.processes;

import com.zaldarex.agent.ProjectDetails;
import com.zaldarex.agent.filesystem.TempFileCleaner;
import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageReceiver;
import com.zaldarex.comms.api.MessageSender;
import com.zaldarex.comms.tcp.SocketServer;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One spawned engine, probe or test process: an OS process, or in basic debug mode a class's main
 * run on a thread of this JVM. It is STARTING until its engine connects to the SocketServer with
 * the pid as spawn id (STARTED), STOPPED once it exits, or ERROR when it cannot be started.
 */
public class ApplicationProcess {

	public enum State { STARTING, STARTED, STOPPED, ERROR }

	private final static Logger LOGGER = LoggerFactory.getLogger(ApplicationProcess.class.getName());

	private final ProcessBuilder processBuilder;
	private final String commandLine;
	private final List<String> debugArgs;
	private final String debugClassName;
	private final int pid;
	private final ProjectDetails projectDetails;
	private final String processName;
	private final Path engineTempDir;
	private final List<ProcessExitListener> exitListeners = new CopyOnWriteArrayList<>();
	private final CountDownLatch exited = new CountDownLatch(1);
	private State state = State.STARTING;
	private boolean startedStateAchieved;
	private boolean killed;
	private int exitCode = -1;
	private volatile MessageReceiver messageReceiver;
	private Process process;
	private Thread debugThread;

	/**
	 * Passes the engine's connection on to the message receiver; the first connection makes the
	 * process STARTED.
	 */
	private final MessageReceiver connection = new MessageReceiver() {
		@Override
		public void connectionStarted() {
			synchronized (ApplicationProcess.this) {
				if (state == State.STARTING) {
					state = State.STARTED;
					startedStateAchieved = true;
				}
			}
			MessageReceiver receiver = messageReceiver;
			if (receiver != null) {
				receiver.connectionStarted();
			}
		}

		@Override
		public void connectionEnded(boolean expected) {
			MessageReceiver receiver = messageReceiver;
			if (receiver != null) {
				receiver.connectionEnded(expected);
			}
		}

		@Override
		public void messageReceived(Message message, MessageSender replySender) {
			MessageReceiver receiver = messageReceiver;
			if (receiver != null) {
				receiver.messageReceived(message, replySender);
			}
		}
	};

	/**
	 * Basic debug mode: start() runs debugClassName's main(args) on a thread of this JVM.
	 */
	public ApplicationProcess(List<String> args, String debugClassName, int pid, ProjectDetails details, String appName, String eventURL) {
		this(null, null, args, debugClassName, pid, details, appName, null);
	}

	/**
	 * @param engineTempDir the process's temporary folder, removed once it has exited
	 */
	public ApplicationProcess(ProcessBuilder pb, String commandLine, int pid, ProjectDetails details, String appName, String eventURL, Path engineTempDir) {
		this(pb, commandLine, null, null, pid, details, appName, engineTempDir);
	}

	private ApplicationProcess(ProcessBuilder pb, String commandLine, List<String> args, String debugClassName, int pid, ProjectDetails details, String appName, Path engineTempDir) {
		this.engineTempDir = engineTempDir;
		this.processBuilder = pb;
		this.commandLine = commandLine;
		this.debugArgs = args;
		this.debugClassName = debugClassName;
		this.pid = pid;
		this.projectDetails = details;
		this.processName = ProcessStreamConsumer.getProcessName(appName, pid);
	}

	public void addProcessExitListener(ProcessExitListener listener) {
		this.exitListeners.add(listener);
	}

	/**
	 * @param receiver told of the engine's connection and messages; may be null
	 */
	public void setMessageReceiver(MessageReceiver receiver) {
		this.messageReceiver = receiver;
	}

	/**
	 * Starts the process, or sets ERROR, removes the temporary folder and throws when it cannot be
	 * started or was killed before (the exit listeners are then not called).
	 */
	public synchronized void start() throws IOException, ReflectiveOperationException {
		SocketServer.getInstance().register(String.valueOf(this.pid), this.connection);
		try {
			if (this.killed) {
				throw new IOException(this.processName + " was killed before it started");
			} else if (this.processBuilder == null) {
				Method main = Class.forName(this.debugClassName).getMethod("main", String[].class);
				String[] args = this.debugArgs.toArray(new String[0]);
				this.debugThread = startThread(() -> exited(runMain(main, args)), "main");
			} else {
				this.process = this.processBuilder.start();
				Thread output = startThread(new ProcessStreamConsumer(this.process.getInputStream(), this.processName), "output");
				startThread(() -> exited(waitForExit(output)), "exit");
			}
		} catch (IOException | ReflectiveOperationException e) {
			this.state = State.ERROR;
			SocketServer.getInstance().unregister(String.valueOf(this.pid));
			LOGGER.log(Level.ERROR, "Could not start " + this.processName + ": " + (this.commandLine != null ? this.commandLine : this.debugClassName));
			removeEngineTempDir();
			throw e;
		}
	}

	private Thread startThread(Runnable r, String name) {
		Thread t = new Thread(r, this.processName + " " + name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private int runMain(Method main, String[] args) {
		try {
			main.invoke(null, (Object) args);
			return 0;
		} catch (InvocationTargetException | IllegalAccessException e) {
			LOGGER.log(Level.ERROR, e, this.processName + " failed");
			return 1;
		}
	}

	private int waitForExit(Thread output) {
		try {
			int code = this.process.waitFor();
			// lets the last lines of output be logged first
			output.join(1000);
			return code;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	private void exited(int code) {
		synchronized (this) {
			this.exitCode = code;
			this.state = State.STOPPED;
		}
		SocketServer.getInstance().unregister(String.valueOf(this.pid));
		LOGGER.log(Level.INFO, this.processName + " exited with code " + code);
		for (ProcessExitListener listener : this.exitListeners) {
			try {
				listener.processExited(this);
			} catch (RuntimeException e) {
				LOGGER.log(Level.ERROR, e, "Exit listener of " + this.processName + " failed");
			}
		}
		removeEngineTempDir();
		this.exited.countDown();
	}

	private void removeEngineTempDir() {
		if (this.engineTempDir != null) {
			TempFileCleaner.getInstance().cleanupEngineDirectory(this.engineTempDir);
		}
	}

	public int getPID() {
		return this.pid;
	}

	/**
	 * Kills the OS process, or interrupts the thread running a debug-mode main; before the start,
	 * makes the start fail.
	 */
	public synchronized void kill() {
		if (this.process != null) {
			this.process.destroyForcibly();
		} else if (this.debugThread != null) {
			this.debugThread.interrupt();
		} else {
			this.killed = true;
		}
	}

	public synchronized State getCurrentState() {
		return this.state;
	}

	/**
	 * Waits until the process has exited and its exit listeners have run.
	 *
	 * @return the exit code, or null when the time runs out or the wait is interrupted
	 */
	public Integer waitForProcessExitCode(long timeout, TimeUnit unit) {
		try {
			if (this.exited.await(timeout, unit)) {
				return getExitCode();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	public ProjectDetails getProjectDetails() {
		return this.projectDetails;
	}

	/**
	 * @return the exit code, -1 until the process has exited
	 */
	public synchronized int getExitCode() {
		return this.exitCode;
	}

	/**
	 * @return whether the engine ever connected, i.e. the process reached STARTED
	 */
	public synchronized boolean getStartedStateAchieved() {
		return this.startedStateAchieved;
	}
}
