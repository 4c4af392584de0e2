/*
 * Registers an agent with the automation server by posting a protobuf AgentRegistration to the
 * team space's agentregister endpoint and adopting the id the server returns. The Builder collects
 * the agent, client, ids, tags and capabilities. The constructor turns them once into a reusable
 * request builder holding host, OS, locations and version. Each run adds the current agent id and
 * sends the request. When the server is ready and returns an id, the run sets it on the agent,
 * optionally persists it, and completes the registration future. Runs are synchronized because
 * they share the request builder, the pending initial id and the error flag.
 */
package com.zaldarex.agent.server;

import com.ghc.common.Version;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.AgentIdStore;
import com.zaldarex.vie.comms.apiagent.ApiAgent;
import com.zaldarex.vie.comms.proxy.util.ProxyRegistrationFactory;
import com.hcl.onetestapi.otsclient.AutomationServerHttpsClient;
import com.ibm.greenhat.logging.util.LoggingUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIAgentRegistrationSender implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(APIAgentRegistrationSender.class.getName());
	private static final String CT_PROTOBUF = "application/x-protobuf";

	private static final String NOTIFY_SERVER_LOG_SUPPRESSION_KEY = "APIAgentRegistrationSender_notifyServer";
	private static final String NOTIFY_SERVER_TOKEN_LOG_SUPPRESSION_KEY = "APIAgentRegistrationSender_notifyServer_token";

	private final Agent agent;
	private final AutomationServerHttpsClient client;
	private final String teamSpaceId;
	/**
	 * Id to offer on the first registrations. It is cleared once the server confirms an id, so
	 * later runs use the agent's own id instead.
	 */
	private String initialAgentId;
	/**
	 * Completed with null on each confirmed registration; completing an already completed future
	 * has no effect, so only the first confirmation is observable.
	 */
	private final CompletableFuture<Void> registrationCompleteAgentId;
	private final AgentIdStore idStore;
	/**
	 * Built once in the constructor and reused by every run, so fields set there persist across
	 * requests; only the agent id is set per run.
	 */
	private final ApiAgent.AgentRegistration.Builder bodyBuilder = ApiAgent.AgentRegistration.newBuilder();
	/**
	 * Set by any failed attempt and cleared by the next response below 400, which logs the
	 * resumption once per outage.
	 */
	private boolean commsError = false;

	private APIAgentRegistrationSender(Agent agent, AutomationServerHttpsClient client, String initialAgentId,
			String identifier, String teamSpaceId, Set<String> tags, Set<String> capabilities,
			CompletableFuture<Void> registrationCompleteAgentId, AgentIdStore idStore) {
		this.agent = agent;
		this.client = client;
		this.initialAgentId = initialAgentId;
		this.teamSpaceId = teamSpaceId;
		this.registrationCompleteAgentId = registrationCompleteAgentId;
		this.idStore = idStore;

		// The configured bind address is used as the hostname. A null or blank one falls back to
		// the machine name, and if that lookup throws, the process exits with status -5.
		String agentHost = agent.bindAddress;
		if (agentHost == null || agentHost.trim().isEmpty()) {
			try {
				agentHost = ProxyRegistrationFactory.getMachineName();
			} catch (Throwable t) {
				LOGGER.severe(t.getMessage());
				System.exit(-5);
			}
		}
		bodyBuilder.setHostname(agentHost);

		if(identifier != null) {
			bodyBuilder.setIdentifier(identifier);
		}

		// The operating system name comes from the JVM's management bean and is left unset if
		// null.
		OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
		if (osMBean.getName() != null) {
			bodyBuilder.setOperatingSystem(osMBean.getName());
		}

		if (tags != null) {
			bodyBuilder.addAllTags(tags);
		}
		if (capabilities != null) {
			bodyBuilder.addAllCapabilities(capabilities);
		}
		if (agent.getConfigLocation() != null) {
			bodyBuilder.setConfigLocation(agent.getConfigLocation());
		}
		if (agent.getLogsDirectory() != null) {
			bodyBuilder.setLogsLocation(agent.getLogsDirectory());
		}

		bodyBuilder.setVersion(Version.RELEASE_VERSION_STRING);
	}

	/**
	 * Delegates to the client's access-token check; IO failures propagate to the caller.
	 */
	public void performTokenCheck() throws IOException {
		this.client.checkGetAccessToken();
	}

	public void runNow() {
		this.run();
	}

	@Override
	public synchronized void run() {
		String agentId;
		if (initialAgentId != null) {
			agentId = initialAgentId;
		} else {
			agentId = agent.getAgentId();
		}
		// When both ids are null nothing is set here, and the request carries whatever id an
		// earlier run put in the builder, if any.
		if (agentId != null) {
			bodyBuilder.setAgentId(agentId);
		}
		try {
			ApiAgent.AgentRegistration body = bodyBuilder.build();

			// The endpoint is resolved against the client's base URI as
			// rest/spaces/{teamSpaceId}/virtualization/agentregister, with the encoded
			// registration as the POST body.
			final Request.Builder request = new Request.Builder().url(client.getBaseUri()
					.resolve((new StringBuilder("rest/spaces/")).append(teamSpaceId).append("/virtualization/agentregister").toString())
					.toURL())
					.header("Content-Type", CT_PROTOBUF).header("Accept", CT_PROTOBUF).post(RequestBody
							.create(body.toByteArray(), MediaType.get(CT_PROTOBUF)));

			// The boolean passed to sendRequest is the negation of the five-minute suppression
			// check for the token key. Try-with-resources closes the response on every path.
			try (Response response = this.client.sendRequest(request.build(), !LoggingUtil.shouldLogSuppressableMessage(NOTIFY_SERVER_TOKEN_LOG_SUPPRESSION_KEY,
							TimeUnit.MINUTES.toMillis(5)));) {
				int status = response.code();
				// Error statuses return before endSuppression, so suppression for these keys stays
				// in place while failures continue.
				if (status >= 400) {
					if (LoggingUtil.shouldLogSuppressableMessage(NOTIFY_SERVER_LOG_SUPPRESSION_KEY, TimeUnit.MINUTES.toMillis(5))) {
						LOGGER.log(Level.SEVERE, MessageFormat.format("Failure registering agent {0}", response.message()));
					}
					this.commsError = true;
					return;
				}
				if (this.commsError) {
					this.commsError = false;
					LOGGER.log(Level.INFO, "Communication with server resumed");
				}
				ApiAgent.AgentRegistrationResponse respBody = ApiAgent.AgentRegistrationResponse.parseFrom(response.body().byteStream());
				// Only a ready server that returns an id counts as registration. Otherwise the
				// future stays incomplete and the next run sends the request again.
				if (respBody.hasAgentId() && respBody.getServerReady()) {
					String serverAgentId = respBody.getAgentId();
					this.initialAgentId = null;
					// For example, offering id a1 and receiving b2 logs the switch, saves b2 if a
					// store exists, and sets b2 on the agent. A matching id skips logging and
					// saving.
					if (!serverAgentId.equals(agentId)) {
						if (agentId == null) {
							LOGGER.log(Level.INFO, MessageFormat.format("Agent is using id {0}", serverAgentId));
						} else {
							LOGGER.log(Level.INFO,
									MessageFormat.format("Agent attempted to use id {0}. It is now using id {1}", agentId, serverAgentId));
						}
						if (idStore != null) {
							// A failed save is only logged, so the agent still uses the new id in
							// this process.
							try {
								idStore.saveId(serverAgentId);
							} catch (IOException ioe) {
								LOGGER.warning("Failed to store agent id due to " + ioe);
							}
						}
					}
					agent.setAgentId(serverAgentId);
					registrationCompleteAgentId.complete(null);
				}
			}
			// Reached only after a response below 400 has been handled; it ends suppression for
			// both keys.
			LoggingUtil.endSuppression(NOTIFY_SERVER_TOKEN_LOG_SUPPRESSION_KEY,NOTIFY_SERVER_LOG_SUPPRESSION_KEY);
		} catch (Exception e) {
			if (LoggingUtil.shouldLogSuppressableMessage(NOTIFY_SERVER_LOG_SUPPRESSION_KEY, TimeUnit.MINUTES.toMillis(5))) {
				LOGGER.log(Level.SEVERE, MessageFormat.format("Failure registering agent", e), e);
			}
			this.commsError = true;
		}
	}

	static class Builder {

		private Agent agent;
		private AutomationServerHttpsClient client;
		private String teamSpaceId;
		private String existingAgentId;
		private String identifier;
		private CompletableFuture<Void> registrationCompleteAgentId;
		private final Set<String> tags = new HashSet<>();
		private final Set<String> capabilities = new HashSet<>();

		private AgentIdStore idStore;

		/**
		 * Agent and client are required; every other field may stay null or empty.
		 */
		APIAgentRegistrationSender build() {
			if (agent == null || client == null) {
				throw new IllegalStateException("agent or client was not specified");
			}
			return new APIAgentRegistrationSender(this.agent, this.client, this.existingAgentId, this.identifier, this.teamSpaceId, this.tags,
					this.capabilities, this.registrationCompleteAgentId, this.idStore);
		}

		public Builder withAgent(Agent agent) {
			this.agent = agent;
			return this;
		}

		public Builder withClient(AutomationServerHttpsClient client) {
			this.client = client;
			return this;
		}

		public Builder withIdentifier(String identifier) {
			this.identifier = identifier;
			return this;
		}

		public Builder withTeamSpaceId(String teamSpaceId) {
			this.teamSpaceId = teamSpaceId;
			return this;
		}

		public Builder withExistingAgentId(String existingAgentId) {
			this.existingAgentId = existingAgentId;
			return this;
		}

		public Builder withRegistrationCompleteAgentId(CompletableFuture<Void> registrationCompleteAgentId) {
			this.registrationCompleteAgentId = registrationCompleteAgentId;
			return this;
		}

		/**
		 * Capabilities accumulate across calls in a set, so duplicates collapse. The filtering
		 * below runs on the whole accumulated set each time, removing two named capabilities.
		 */
		public Builder withCapabilities(Set<String> capabilities) {
			if (capabilities != null) {
				this.capabilities.addAll(capabilities);
				this.capabilities.remove("com.ibm.rational.rit.capabilities.probe");
				this.capabilities.remove("com.ibm.rational.rit.capabilities.perf");
				
				// Drop the plain VIE capability when dedicated engines are also offered
				if (this.capabilities.contains("com.ibm.rational.rit.capabilities.vie") &&
						this.capabilities.contains("com.ibm.rational.rit.capabilities.vie.dedicatedEngines")) {
					this.capabilities.remove("com.ibm.rational.rit.capabilities.vie");
				}
			}
			return this;
		}

		/**
		 * Tags accumulate across calls; a null set is ignored.
		 */
		public Builder withTags(Set<String> tags) {
			if (tags != null) {
				this.tags.addAll(tags);
			}
			return this;
		}

		public Builder withAgentIdStore(AgentIdStore idStore) {
			this.idStore = idStore;
			return this;
		}
	}

}
