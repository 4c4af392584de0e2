/*
 * Mutable holder for a deployed project's identity, version, environment, domain, directory,
 * database override settings, dedicated flag, deployment JVM options and instance UUID.
 * ApplicationInstance copies these values into a DeployedProject when it reports a running
 * instance. Every field starts unset: null, or false for the flags.
 */
package com.zaldarex.agent;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ProjectDetails {
	private String projectId;
	private String projectName;
	private String version;
	private String environmentName;
	private String projectString;
	private File projectDirectory;
	private String domainName;
	/**
	 * False until set; it marks whether the database driver, URL, username and password below are
	 * meant to apply.
	 */
	private boolean usingDatabaseOverrides;
	private String databaseDriver;
	private String databaseUrl;
	private String databaseUsername;
	private String databasePassword;
	/**
	 * Copied directly into the reported DeployedProject's dedicated-deployment flag.
	 */
	private boolean dedicatedDeployment;
	/**
	 * Null until set; the getter hides that by returning an empty list.
	 */
	private List<String> deploymentJvmOptions;
	private String instanceUUID;

	
    public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
    public void setVersion(String version) {
		this.version = version;
	}
    public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}
	public void setProjectString(String projectString) {
		this.projectString = projectString;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getProjectName() {
		return projectName;
	}
	public String getVersion() {
		return version;
	}
	public String getEnvironmentName() {
		return environmentName;
	}
	public String getProjectString() {
		return projectString;
	}
	public File getProjectDirectory() {
		return projectDirectory;
	}
	public void setProjectDirectory(File projectDirectory) {
		this.projectDirectory = projectDirectory;
	}
    public String getDomainName() {
        return domainName;
    }
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
	public void setUsingDatabaseOverrides(boolean usingDatabaseOverrides) {
		this.usingDatabaseOverrides = usingDatabaseOverrides;
	}
	public boolean isUsingDatabaseOverrides() {
		return usingDatabaseOverrides;
	}
	public void setDatabaseDriver(String databaseDriver) {
		this.databaseDriver = databaseDriver;
	}
	public String getDatabaseDriver() {
		return databaseDriver;
	}
	public void setDatabaseUrl(String databaseUrl) {
		this.databaseUrl = databaseUrl;
	}
	public String getDatabaseUrl() {
		return databaseUrl;
	}
	public void setDatabaseUsername(String databaseUsername) {
		this.databaseUsername = databaseUsername;
	}
	public String getDatabaseUsername() {
		return databaseUsername;
	}
	public void setDatabasePassword(String databasePassword) {
		this.databasePassword = databasePassword;
	}
	public String getDatabasePassword() {
		return databasePassword;
	}
	
	public boolean isDedicatedDeployment() {
		return dedicatedDeployment;
	}
	
	public void setDedicatedDeployment(boolean dedicatedDeployment) {
		this.dedicatedDeployment = dedicatedDeployment;
	}
	
	/**
	 * Returns the stored list itself once set, so a caller's changes affect this object. When
	 * unset, it returns the immutable empty list instead of null.
	 */
	public List<String> getDeploymentJvmOptions() {
		if(deploymentJvmOptions == null) {
		    return Collections.emptyList();
		}
		return deploymentJvmOptions;
	}
	
	public void setDeploymentJvmOptions(List<String> deploymentJvmOptions) {
		this.deploymentJvmOptions = deploymentJvmOptions;
	}
	
	public String getInstanceUUID() {
		return instanceUUID;
	}
	public void setInstanceUUID(String instanceUUID) {
		this.instanceUUID = instanceUUID;
	}
	
	
}
