/*
 * Reports agent execution state to the automation server and applies the state the server
 * requires. Each run asks the EngineManager for the current AgentState and notes executions that
 * are stopped, failed to launch or errored. It posts the state as protobuf to the team space's
 * agentstate endpoint. When the server answers ready with an agent id, the run hands the required
 * state and the noted ids to the manager to reconcile. Noted ids persist across runs in a shared
 * set until a reconcile consumes them, and runs are synchronized to guard it.
 */
package com.zaldarex.agent.server;

import com.zaldarex.agent.Agent;
import com.zaldarex.vie.comms.apiagent.ApiAgent;
import com.hcl.onetestapi.otsclient.AutomationServerHttpsClient;
import com.ibm.greenhat.logging.util.LoggingUtil;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIAgentStatusSender implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(APIAgentStatusSender.class.getName());
	private static final String CT_PROTOBUF = "application/x-protobuf";

	private static final String POLL_STATE_CHANGED_ID_SUPPRESSION_KEY = "APIAgentStatusSender_changedId";
	private static final String POLL_STATE_LOG_SUPPRESSION_KEY = "APIAgentStatusSender_pollState";
	private static final String POLL_STATE_NOT_READY_LOG_SUPPRESSION_KEY = "APIAgentStatusSender_pollState_notReady";
	private static final String POLL_STATE_TOKEN_LOG_SUPPRESSION_KEY = "APIAgentStatusSender_pollState_token";
	private final AutomationServerHttpsClient client;
	private final String teamSpaceId;
	private final EngineManager manager;
	/**
	 * Ids of terminated executions not yet passed to a reconcile. Because this is a set, an
	 * execution reported on several polls is held once.
	 */
	private final Set<String> terminatedAndPendingServerResponse = new HashSet<>();

	public APIAgentStatusSender(Agent agent, AutomationServerHttpsClient client,
			RTCPSSLConfiguration sslConfig, String teamSpaceId) {
		this.client = client;
		this.teamSpaceId = teamSpaceId;
		// The manager is built from the agent, SSL settings and the client's base URI, and belongs
		// to this sender alone.
		this.manager = new EngineManager(agent, sslConfig, client.getBaseUri());
	}

	public void runNow() {
		this.run();
	}

	@Override
	public synchronized void run() {

		ApiAgent.AgentState body = manager.getAgentState();
		body.getExecutionsList().stream().forEach(ex -> {
			if (ApiAgent.ExecutionStatus.Status.STOPPED == ex.getStatus() || 
					ApiAgent.ExecutionStatus.Status.LAUNCH_FAILED == ex.getStatus() ||
					ApiAgent.ExecutionStatus.Status.ERROR == ex.getStatus()) {
				// Ids are recorded before the post, so a failed request keeps them. For example,
				// e1 stopped during a poll that got a 500 is still passed for purging after the
				// next ready response.
				terminatedAndPendingServerResponse.add(ex.getId());				
			}
		});
		try {
			final Request.Builder request = new Request.Builder().url((client.getBaseUri()).resolve((new StringBuilder("rest/spaces/")).append(teamSpaceId).append("/virtualization/agentstate").toString()).toURL())
					.header("Content-Type", CT_PROTOBUF).header("Accept", CT_PROTOBUF).post(RequestBody
							.create(body.toByteArray(), MediaType.get(CT_PROTOBUF)));

			try (Response response = client.sendRequest(request.build(), !LoggingUtil.shouldLogSuppressableMessage(POLL_STATE_TOKEN_LOG_SUPPRESSION_KEY,
							TimeUnit.MINUTES.toMillis(5)));) {
				int status = response.code();
				// Every early return below skips endSuppression and leaves the pending ids in
				// place for the next run.
				if (status >= 400) {
					if (LoggingUtil.shouldLogSuppressableMessage(POLL_STATE_LOG_SUPPRESSION_KEY, TimeUnit.MINUTES.toMillis(5))) {
						LOGGER.log(Level.SEVERE, MessageFormat.format("Failure posting agent state {0}", response.message()));
					}
					return;
				}

				ApiAgent.RequiredState respBody = ApiAgent.RequiredState.parseFrom(response.body().byteStream());
				// An absent serverReady field is treated the same as false.
				if(!respBody.hasServerReady() || !respBody.getServerReady()) {
					if(LoggingUtil.shouldLogSuppressableMessage(POLL_STATE_NOT_READY_LOG_SUPPRESSION_KEY, TimeUnit.MINUTES.toMillis(5))) {
						LOGGER.log(Level.FINEST, "Server not ready when polling agent state");
					}
					return;
				}
				if(!respBody.hasAgentId()) {
					if(LoggingUtil.shouldLogSuppressableMessage(POLL_STATE_CHANGED_ID_SUPPRESSION_KEY, TimeUnit.MINUTES.toMillis(5))) {
						LOGGER.log(Level.FINEST, "Agent id no longer known to server. Ignoring state");
					}
					return;
				}
				// The set is copied before clearing, so the manager gets its own snapshot and
				// later terminations start a fresh batch.
				Set<String> toPurge = new HashSet<>(terminatedAndPendingServerResponse);
				terminatedAndPendingServerResponse.clear();
				// Executions that terminated since the last poll are handed over to be purged
				manager.reconcileRequiredState(respBody, toPurge);
			}
			LoggingUtil.endSuppression(POLL_STATE_TOKEN_LOG_SUPPRESSION_KEY, POLL_STATE_LOG_SUPPRESSION_KEY,
					POLL_STATE_NOT_READY_LOG_SUPPRESSION_KEY, POLL_STATE_CHANGED_ID_SUPPRESSION_KEY);
		} catch (Exception e) {
			if (LoggingUtil.shouldLogSuppressableMessage(POLL_STATE_LOG_SUPPRESSION_KEY, TimeUnit.MINUTES.toMillis(5))) {
				LOGGER.log(Level.SEVERE, MessageFormat.format("Failure posting agent state", e), e);
			}
		}
	}
}
