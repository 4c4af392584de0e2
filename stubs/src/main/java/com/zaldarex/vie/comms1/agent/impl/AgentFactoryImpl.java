// Replacement for the missing agent model module: the agent EPackage and its objects.
package com.zaldarex.vie.comms1.agent.impl;

import static org.eclipse.emf.ecore.EcorePackage.Literals.EBOOLEAN;
import static org.eclipse.emf.ecore.EcorePackage.Literals.EDOUBLE;
import static org.eclipse.emf.ecore.EcorePackage.Literals.EINT;
import static org.eclipse.emf.ecore.EcorePackage.Literals.ELONG;
import static org.eclipse.emf.ecore.EcorePackage.Literals.ESTRING;
import static org.eclipse.emf.ecore.EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY;

import com.zaldarex.vie.comms1.agent.AgentError;
import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.AgentStatus;
import com.zaldarex.vie.comms1.agent.CloseWorkspace;
import com.zaldarex.vie.comms1.agent.Command;
import com.zaldarex.vie.comms1.agent.CreateNewInstance;
import com.zaldarex.vie.comms1.agent.DeployProject;
import com.zaldarex.vie.comms1.agent.DeployedProject;
import com.zaldarex.vie.comms1.agent.Instance;
import com.zaldarex.vie.comms1.agent.Instruction;
import com.zaldarex.vie.comms1.agent.Property;
import com.zaldarex.vie.comms1.agent.RegistrationDomain;
import com.zaldarex.vie.comms1.agent.RegistrationEnvironment;
import com.zaldarex.vie.comms1.agent.RunProject;
import com.zaldarex.vie.comms1.agent.SystemStats;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;

public class AgentFactoryImpl extends ModelFactory implements AgentFactory {

    public static final String NS_URI = "urn:zaldarex:vie:comms1:agent";

    /**
     * Unlike a generated EMF factory, whose constructor only calls super, this one builds the
     * whole EPackage in code and puts it in the global package registry under NS_URI, so each new
     * instance replaces the package registered before it.
     */
    public AgentFactoryImpl() {
        super("agent", NS_URI);
        EClass environment = features(type("RegistrationEnvironment", null, RegistrationEnvironmentImpl::new), ESTRING, false, "name", "id");
        EClass domain = features(type("RegistrationDomain", null, RegistrationDomainImpl::new), ESTRING, false, "name", "id");
        features(domain, environment, true, "environments");
        EClass stats = features(type("SystemStats", null, SystemStatsImpl::new), ESTRING, false, "architecture", "osName", "osVersion");
        features(stats, ELONG, false, "freeMemory");
        features(stats, EDOUBLE, false, "loadAverage");
        features(stats, EINT, false, "processors");
        EClass project = features(type("DeployedProject", null, DeployedProjectImpl::new), ESTRING, false,
                "name", "deployString", "domain", "environment", "uuid", "version");
        features(project, EBOOLEAN, false, "dedicatedDeployment");
        features(project, ESTRING, true, "deploymentJvmOptions");
        EClass instance = features(type("Instance", null, InstanceImpl::new), ESTRING, false, "name", "uuid");
        features(instance, project, false, "deployedProject");
        EClass status = features(type("AgentStatus", null, AgentStatusImpl::new), ESTRING, false,
                "id", "host", "version", "configurationLocation", "identifierName");
        features(status, EINT, false, "httpPort");
        features(status, ESTRING, true, "capabilities", "agentTags");
        features(status, domain, true, "domains");
        features(status, ESTRING_TO_STRING_MAP_ENTRY, true, "configurationMetadata");
        features(status, stats, false, "systemStats");
        features(status, instance, true, "instances");
        features(type("AgentError", null, AgentErrorImpl::new), ESTRING, false,
                "domainName", "environmentName", "agentUUID", "deployedProject", "instanceUUID", "errorMessage");

        EClass command = type("Command", null, null);
        features(type("Instruction", null, InstructionImpl::new), command, true, "commands");
        EClass agentCommand = type("AgentCommand", command, null);
        features(type("CreateNewInstance", agentCommand, CreateNewInstanceImpl::new), ESTRING, false, "instanceName");
        features(type("CloseWorkspace", agentCommand, CloseWorkspaceImpl::new), ESTRING, false, "instanceName");
        features(type("RunProject", agentCommand, RunProjectImpl::new), ESTRING, false,
                "projectURL", "instanceName", "instanceUUID", "deployString", "securityToken");
        EClass deploy = features(type("DeployProject", agentCommand, DeployProjectImpl::new), ESTRING, false,
                "projectURL", "domain", "environment", "sourceEnvironment", "instanceName", "instanceUUID", "deployString",
                "dbDriver", "dbUrl", "dbUser", "dbPass");
        features(deploy, EBOOLEAN, false, "overrideDbValues", "dedicatedDeployment");
        features(deploy, ESTRING, true, "deploymentJvmOptions");
        features(deploy, features(type("Property", null, PropertyImpl::new), ESTRING, false, "name", "value"), true, "envProperties");
    }

    @Override
    public Instance createInstance() { return create("Instance"); }

    @Override
    public DeployedProject createDeployedProject() { return create("DeployedProject"); }

    @Override
    public SystemStats createSystemStats() { return create("SystemStats"); }

    @Override
    public AgentError createAgentError() { return create("AgentError"); }

    @Override
    public RegistrationDomain createRegistrationDomain() { return create("RegistrationDomain"); }

    @Override
    public RegistrationEnvironment createRegistrationEnvironment() { return create("RegistrationEnvironment"); }

    @Override
    public AgentStatus createAgentStatus() { return create("AgentStatus"); }

    @Override
    public Instruction createInstruction() { return create("Instruction"); }

    /**
     * The implementation classes keep no fields: each accessor reads or writes the dynamic setting
     * of its feature by name, where generated EMF classes hold one field per feature.
     */
    static class RegistrationEnvironmentImpl extends ModelObject implements RegistrationEnvironment {
        public void setName(String value) { set("name", value); }
        public void setId(String value) { set("id", value); }
    }

    static class RegistrationDomainImpl extends ModelObject implements RegistrationDomain {
        public void setName(String value) { set("name", value); }
        public void setId(String value) { set("id", value); }
        public EList<RegistrationEnvironment> getEnvironments() { return get("environments"); }
    }

    static class SystemStatsImpl extends ModelObject implements SystemStats {
        public void setArchitecture(String value) { set("architecture", value); }
        public void setFreeMemory(long value) { set("freeMemory", value); }
        public void setLoadAverage(double value) { set("loadAverage", value); }
        public void setOsName(String value) { set("osName", value); }
        public void setOsVersion(String value) { set("osVersion", value); }
        public void setProcessors(int value) { set("processors", value); }
    }

    static class DeployedProjectImpl extends ModelObject implements DeployedProject {
        public void setName(String value) { set("name", value); }
        public void setDeployString(String value) { set("deployString", value); }
        public void setDomain(String value) { set("domain", value); }
        public void setEnvironment(String value) { set("environment", value); }
        public void setUuid(String value) { set("uuid", value); }
        public void setVersion(String value) { set("version", value); }
        public void setDedicatedDeployment(boolean value) { set("dedicatedDeployment", value); }
        public EList<String> getDeploymentJvmOptions() { return get("deploymentJvmOptions"); }
    }

    static class InstanceImpl extends ModelObject implements Instance {
        public void setName(String value) { set("name", value); }
        public void setUuid(String value) { set("uuid", value); }
        public void setDeployedProject(DeployedProject value) { set("deployedProject", value); }
    }

    static class AgentStatusImpl extends ModelObject implements AgentStatus {
        public String getId() { return get("id"); }
        public void setId(String value) { set("id", value); }
        public void setHost(String value) { set("host", value); }
        public void setHttpPort(int value) { set("httpPort", value); }
        public void setVersion(String value) { set("version", value); }
        public void setConfigurationLocation(String value) { set("configurationLocation", value); }
        public EList<RegistrationDomain> getDomains() { return get("domains"); }
        public EList<String> getCapabilities() { return get("capabilities"); }
        public EList<String> getAgentTags() { return get("agentTags"); }
        public void setIdentifierName(String value) { set("identifierName", value); }
        public EMap<String, String> getConfigurationMetadata() { return get("configurationMetadata"); }
        public void setSystemStats(SystemStats value) { set("systemStats", value); }
        public EList<Instance> getInstances() { return get("instances"); }
    }

    static class AgentErrorImpl extends ModelObject implements AgentError {
        public void setDomainName(String value) { set("domainName", value); }
        public void setEnvironmentName(String value) { set("environmentName", value); }
        public void setAgentUUID(String value) { set("agentUUID", value); }
        public void setDeployedProject(String value) { set("deployedProject", value); }
        public void setInstanceUUID(String value) { set("instanceUUID", value); }
        public void setErrorMessage(String value) { set("errorMessage", value); }
    }

    static class InstructionImpl extends ModelObject implements Instruction {
        public EList<Command> getCommands() { return get("commands"); }
    }

    static class CreateNewInstanceImpl extends ModelObject implements CreateNewInstance {
        public String getInstanceName() { return get("instanceName"); }
    }

    static class CloseWorkspaceImpl extends ModelObject implements CloseWorkspace {
        public String getInstanceName() { return get("instanceName"); }
    }

    static class RunProjectImpl extends ModelObject implements RunProject {
        public String getProjectURL() { return get("projectURL"); }
        public String getInstanceName() { return get("instanceName"); }
        public String getInstanceUUID() { return get("instanceUUID"); }
        public String getDeployString() { return get("deployString"); }
        public String getSecurityToken() { return get("securityToken"); }
    }

    static class DeployProjectImpl extends ModelObject implements DeployProject {
        public String getProjectURL() { return get("projectURL"); }
        public String getDomain() { return get("domain"); }
        public String getEnvironment() { return get("environment"); }
        public String getSourceEnvironment() { return get("sourceEnvironment"); }
        public String getInstanceName() { return get("instanceName"); }
        public String getInstanceUUID() { return get("instanceUUID"); }
        public String getDeployString() { return get("deployString"); }
        public boolean isOverrideDbValues() { return get("overrideDbValues"); }
        public String getDbDriver() { return get("dbDriver"); }
        public String getDbUrl() { return get("dbUrl"); }
        public String getDbUser() { return get("dbUser"); }
        public String getDbPass() { return get("dbPass"); }
        public boolean isDedicatedDeployment() { return get("dedicatedDeployment"); }
        public EList<String> getDeploymentJvmOptions() { return get("deploymentJvmOptions"); }
        public EList<Property> getEnvProperties() { return get("envProperties"); }
    }

    static class PropertyImpl extends ModelObject implements Property {
        public String getName() { return get("name"); }
        public String getValue() { return get("value"); }
    }
}
