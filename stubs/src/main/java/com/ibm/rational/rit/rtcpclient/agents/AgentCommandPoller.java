// Replacement for the missing legacy server client module: only the members the agent calls.
package com.ibm.rational.rit.rtcpclient.agents;

import com.ibm.rational.rit.rtcpclient.RTCPClientManager;

import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;

/**
 * Asks the server for the agent's commands, once a period, until its thread is interrupted. A
 * failed poll is logged (once until the failure changes) and the next poll goes ahead.
 */
public class AgentCommandPoller {

    private static final Logger LOGGER = Logger.getLogger(AgentCommandPoller.class.getName());

    /**
     * Told of each object the server answers a poll with.
     */
    public interface Callback {
        void onReceived(EObject object);
    }

    private final RTCPClientManager manager;
    private final String path;
    private final ThreadFactory threadFactory;
    private final long periodMillis;
    private final String securityToken;
    private final Callback callback;

    AgentCommandPoller(RTCPClientManager manager, String path, ThreadFactory threadFactory, long periodMillis, String securityToken,
            Callback callback) {
        this.manager = manager;
        this.path = path;
        this.threadFactory = threadFactory;
        this.periodMillis = periodMillis;
        this.securityToken = securityToken;
        this.callback = callback;
    }

    public void start() {
        Thread thread;
        if (this.threadFactory != null) {
            thread = this.threadFactory.newThread(this::poll);
        } else {
            thread = new Thread(this::poll, "agent-command-poller");
            thread.setDaemon(true);
        }
        thread.start();
    }

    private void poll() {
        String lastError = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                EObject answer = this.manager.sendXML(this.path, this.securityToken, null);
                lastError = null;
                if (answer != null) {
                    this.callback.onReceived(answer);
                }
            } catch (Exception e) {
                if (!e.toString().equals(lastError)) {
                    LOGGER.warning("Polling " + this.path + " failed: " + e);
                    lastError = e.toString();
                }
            }
            try {
                Thread.sleep(this.periodMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
