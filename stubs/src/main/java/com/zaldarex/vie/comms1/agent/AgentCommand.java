// Replacement for the missing agent model module: only the members the agent calls.
package com.zaldarex.vie.comms1.agent;

public interface AgentCommand extends Command {
}
