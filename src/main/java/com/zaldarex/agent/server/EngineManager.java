/*
 * Keeps the pool of engines that run executions and brings it in line with the executions the
 * server currently requires. reconcileRequiredState purges finished ids, compares the required
 * list with knownExecutions, places new executions on a compatible engine or a new one, queues
 * updates and stops, then calls update once on each affected engine. getAgentState reports engines
 * and execution statuses from the same shared maps and sets. A one-thread scheduler calls
 * terminateIfIdle every minute. Each of these steps holds this manager's monitor, so they never
 * interleave.
 */
package com.zaldarex.agent.server;

import com.ghc.licence.Product;
import com.ghc.utils.PairValue;
import com.zaldarex.agent.Agent;
import com.zaldarex.agent.ApplicationInstance;
import com.zaldarex.vie.comms.apiagent.ApiAgent;
import com.ibm.rational.rit.rtcpclient.http.RTCPSSLConfiguration;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class EngineManager {

  private static final Logger LOGGER = Logger.getLogger(EngineManager.class.getName());

  /**
   * 100 * 1024 * 1024 = 104857600 bytes, which fits in int arithmetic; a system property can
   * override it.
   */
  static final long DEFAULT_ENGINE_FREE_BYTES_FOR_STUB = 100 * 1024 * 1024;

  /**
   * Static, so engine names run engine1, engine2, … across every manager in the JVM.
   */
  private static final AtomicLong ENGINE_NUMBER_SOURCE = new AtomicLong();

  private final Agent agent;
  private final RTCPSSLConfiguration sslConfig;
  private final URI ingressUri;
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  /**
   * Entries are added when an execution is placed on an engine and removed only by
   * purgeCompletedExecutions.
   */
  final Map<String, Engine> executionIdToEngine = new ConcurrentHashMap<>();
  /**
   * Identity-based sets, so engines are compared by reference rather than by equals.
   */
  final Set<Engine> allEngines = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Engines taken out of allEngines while still holding executions; they stay here until all their
   * ids are purged.
   */
  final Set<Engine> removedEngines = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * The value becomes true once a stop has been requested, so a stop is issued at most once per
   * id.
   */
  final Map<String, AtomicBoolean> knownExecutions = new ConcurrentHashMap<>();

  private final int maxStubsPerEngine;
  private final long engineMinFreeBytesForAddingStub;

  public EngineManager(Agent agent, RTCPSSLConfiguration sslConfig, URI ingressUri) {
    this.agent = agent;
    this.sslConfig = sslConfig;
    this.ingressUri = ingressUri;
    // The limit stays -1 if the property is absent or not an integer; only a positive value is
    // logged.
    int maxStubs = -1;
    String maxStubsStr = System.getProperty(Product.getProduct().isHCL()
        ? "com.hcl.onetest.api.agent.engine.max.stubs"
        : "com.ibm.rational.rit.api.agent.engine.max.stubs");
    if (maxStubsStr != null) {
      try {
        maxStubs = Integer.parseInt(maxStubsStr);
      } catch (NumberFormatException e) {
        // Not a number
      }
    }
    maxStubsPerEngine = maxStubs;
    if (maxStubsPerEngine > 0) {
      LOGGER.info(
          MessageFormat.format("Engines are resticted to running a maximum of {0} stubs concurrently", maxStubsPerEngine));
    }
    // An unparseable value falls back to the default, and a message is logged only when the result
    // differs from the default.
    long minFreeBytes = DEFAULT_ENGINE_FREE_BYTES_FOR_STUB;
    String minFreeBytesStr = System.getProperty(Product.getProduct().isHCL()
        ? "com.hcl.onetest.api.agent.engine.min.free.bytes"
        : "com.ibm.rational.rit.api.agent.engine.min.free.bytes");
    if (minFreeBytesStr != null) {
      try {
        minFreeBytes = Long.parseLong(minFreeBytesStr);
      } catch (NumberFormatException e) {
        // Not a number
      }
    }
    engineMinFreeBytesForAddingStub = minFreeBytes;
    if (engineMinFreeBytesForAddingStub != DEFAULT_ENGINE_FREE_BYTES_FOR_STUB) {
      LOGGER.info(MessageFormat.format("Engines require {0} bytes free heap memory to execute additional stubs",
          engineMinFreeBytesForAddingStub));
    }
    // With a fixed delay and one thread, the idle checks never overlap; the first one runs at
    // once.
    scheduler.scheduleWithFixedDelay(() -> purgeIdleEngines(), 0, 1, TimeUnit.MINUTES);
  }

  Engine createEngine(Agent agent, EngineManager m, RTCPSSLConfiguration sslConfig, URI ingressUri,
      ApiAgent.RequiredExecution firstExecution, String instancename, String instanceId) {
    return new Engine(agent, this, sslConfig, ingressUri, firstExecution, instancename, instanceId, maxStubsPerEngine,
        engineMinFreeBytesForAddingStub);
  }

  /**
   * Dropping the id from knownExecutions means that if the id is required again later, putIfAbsent
   * returns null and it is started afresh.
   */
  private void purgeCompletedExecutions(Set<String> ids) {
    for (String id : ids) {
      knownExecutions.remove(id);
      Engine e = executionIdToEngine.remove(id);
      if (e != null) {
        e.purge(id);
        // Once all its execution ids are purged, a removed engine is no longer reported in
        // getAgentState.
        if (e.getExecutions().isEmpty()) {
          removedEngines.remove(e);
        }
      }
    }
  }

  private synchronized void purgeIdleEngines() {
    // Each engine decides for itself against the 5 * 60 * 1000 = 300000 threshold.
    allEngines.stream().forEach(e -> e.terminateIfIdle(5 * 60 * 1000));
  }

  /**
   * Only an engine still in allEngines is processed, so repeat calls do nothing.
   */
  synchronized void removeEngine(Engine engine) {
    boolean removed = allEngines.remove(engine);
    if (removed) {
      ApplicationInstance ai = engine.getApplicationInstance();
      if (ai != null) {
        agent.removeApplicationInstance(ai);
      }
      if (!engine.getExecutions().isEmpty()) {
        removedEngines.add(engine);
      }
    }
  }

  /**
   * Example: with known {a, b} and required [b with update set, c], c goes to toStart, b to
   * toUpdate and a to idsToStop.
   */
  synchronized void reconcileRequiredState(ApiAgent.RequiredState state, Set<String> toPurge) {
    purgeCompletedExecutions(toPurge);

    List<ApiAgent.RequiredExecution> requiredExecutions = state.getExecutionsList();
    List<ApiAgent.RequiredExecution> toStart = new ArrayList<>();
    List<ApiAgent.RequiredExecution> toUpdate = new ArrayList<>();
    // Starts with every known id; each required id is removed, which leaves the ids that are no
    // longer required.
    Set<String> idsToStop = new HashSet<>(knownExecutions.keySet());
    requiredExecutions.stream().forEach(e -> {
      String executionId = e.getId();
      idsToStop.remove(executionId);
      // putIfAbsent both tests and records the id; a known id is acted on only when its update
      // flag is set.
      AtomicBoolean existing = knownExecutions.putIfAbsent(e.getId(), new AtomicBoolean());
      if (existing == null) {
        toStart.add(e);
      } else if (e.getUpdate()) {
        toUpdate.add(e);
      }
    });
    Set<Engine> affectedEngines = Collections.newSetFromMap(new IdentityHashMap<>());
    toStart.stream().forEachOrdered(e -> {
      // See if we can leverage an existing engine
      Engine engine = null;
      // A dedicated execution always gets a new engine; any other goes to the first existing
      // engine that accepts it, in the identity set's unordered iteration.
      if (!e.getDedicated()) {
        for (Engine existing : allEngines) {
          if (existing.addExecutionIfCompatible(e)) {
            engine = existing;
            break;
          }
        }
      }
      // Need a new engine
      if (engine == null) {
        engine = createEngine(agent, this, sslConfig, ingressUri, e,
            new StringBuilder("engine").append(ENGINE_NUMBER_SOURCE.incrementAndGet()).toString(),
            UUID.randomUUID().toString());
      }
      // Adding a reused engine again has no effect, because these are sets.
      allEngines.add(engine);
      affectedEngines.add(engine);
      executionIdToEngine.put(e.getId(), engine);
    });
    toUpdate.stream().forEachOrdered(e -> {
      // An update is dropped when no engine is mapped to the id.
      Engine engine = executionIdToEngine.get(e.getId());
      if (engine != null) {
        engine.addUpdatedExecution(e);
        affectedEngines.add(engine);
      }
    });
    if (!idsToStop.isEmpty()) {
      LOGGER.finest(new StringBuilder("Number of executions required ").append(requiredExecutions.size())
          .append(" Executions to stop: ").append(idsToStop).toString());
    }
    idsToStop.stream().forEachOrdered(id -> {
      AtomicBoolean stoppingFlag = knownExecutions.get(id);
      // The id stays in knownExecutions and lands in idsToStop on every call until purged, so the
      // flag keeps markExecutionForStopping to one call.
      if (stoppingFlag != null && stoppingFlag.compareAndSet(false, true)) {
        Engine engine = executionIdToEngine.get(id);
        if (engine != null) {
          engine.markExecutionForStopping(id);
          affectedEngines.add(engine);
        }
      }
    });
    // Runs after all changes are queued, so an engine given several starts, updates or stops gets
    // a single update call.
    affectedEngines.stream().forEach(e -> e.update());
  }

  synchronized ApiAgent.AgentState getAgentState() {
    ApiAgent.AgentState.Builder builder = ApiAgent.AgentState.newBuilder();
    builder.setAgentId(agent.getAgentId());
    allEngines.stream().forEach(engine -> {
      ApiAgent.AgentState.Engine.Builder engineBuilder = ApiAgent.AgentState.Engine.newBuilder();
      engineBuilder.setId(engine.getId());
      String osProcessId = engine.getOsProcessId();
      if (osProcessId != null) {
        engineBuilder.addProperties(com.zaldarex.vie.comms.logger.Logger.Property.newBuilder().setKey("osProcessId")
            .setValue(osProcessId).build());
      }
      String logsDirectory = engine.getLogsDirectory();
      if (logsDirectory != null) {
        engineBuilder.addProperties(com.zaldarex.vie.comms.logger.Logger.Property.newBuilder().setKey("logsDirectory")
            .setValue(logsDirectory).build());
      }
      // Each execution is listed both in the flat executions list and by id under its engine.
      engine.getExecutions().stream().forEach(ex -> {
        PairValue<ApiAgent.ExecutionStatus.Status, String> status = ex.getStatus();
        ApiAgent.ExecutionStatus.Builder esBuilder = ApiAgent.ExecutionStatus.newBuilder().setId(ex.execution.getId())
            .setStatus(status.getFirst());
        String error = status.getSecond();
        if (error != null) {
          esBuilder.setError(error);
        }
        builder.addExecutions(esBuilder.build());
        engineBuilder.addExecutionIds(ex.execution.getId());
      });
      builder.addEngines(engineBuilder.build());
    });
    // Removed engines are not listed as engines; each of their executions is reported as
    // LAUNCH_FAILED if it was PENDING and ERROR otherwise, and is logged at severe on every call
    // until purged.
    removedEngines.stream().forEach(engine -> engine.getExecutions().stream().forEach(ce -> {
      PairValue<ApiAgent.ExecutionStatus.Status, String> status = ce.getStatus();
      ApiAgent.ExecutionStatus.Status statusVal = status.getFirst();
      ApiAgent.ExecutionStatus.Status statusToSet = ApiAgent.ExecutionStatus.Status.ERROR;
      if (ApiAgent.ExecutionStatus.Status.PENDING == statusVal) {
        statusToSet = ApiAgent.ExecutionStatus.Status.LAUNCH_FAILED;
      }
      LOGGER.severe(new StringBuilder("Execution ").append(ce.execution.getId()).append(" has failed because engine ")
          .append(engine.getId()).append(" terminated or failed").toString());
      ApiAgent.ExecutionStatus.Builder esBuilder = ApiAgent.ExecutionStatus.newBuilder().setId(ce.execution.getId())
          .setStatus(statusToSet).setError(new StringBuilder("Engine ").append(engine.getId()).append(" terminated or failed").toString());
      builder.addExecutions(esBuilder.build());
    }));
    return builder.build();
  }

}
