// Replacement for the missing deployment model module: the deployment EPackage and its objects.
package com.zaldarex.vie.comms.deployment1.impl;

import static org.eclipse.emf.ecore.EcorePackage.Literals.EBOOLEAN_OBJECT;
import static org.eclipse.emf.ecore.EcorePackage.Literals.EINT;
import static org.eclipse.emf.ecore.EcorePackage.Literals.ESTRING;

import com.zaldarex.vie.comms.deployment1.ProjectDetails;
import com.zaldarex.vie.comms.deployment1.ProjectMetadata;
import com.zaldarex.vie.comms.deployment1.Scheduling;
import com.zaldarex.vie.comms1.agent.impl.ModelFactory;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

public class DeploymentFactory extends ModelFactory {

    public static final String NS_URI = "urn:zaldarex:vie:comms:deployment1";

    public static final DeploymentFactory INSTANCE = new DeploymentFactory();

    private DeploymentFactory() {
        super("deployment", NS_URI);
        EClass details = features(type("ProjectDetails", null, ProjectDetailsImpl::new), EINT, false, "versionMajor", "versionMinor");
        features(type("ProjectMetadata", null, ProjectMetadataImpl::new), details, false, "projectDetails");
        EClass scheduling = features(type("Scheduling", null, SchedulingImpl::new), ESTRING, false, "environmentId");
        features(scheduling, ESTRING, true, "toRun");
        features(scheduling, EBOOLEAN_OBJECT, false, "slowFail");
    }

    static class ProjectMetadataImpl extends ModelObject implements ProjectMetadata {
        public ProjectDetails getProjectDetails() { return get("projectDetails"); }
    }

    static class ProjectDetailsImpl extends ModelObject implements ProjectDetails {
        public int getVersionMajor() { return get("versionMajor"); }
        public int getVersionMinor() { return get("versionMinor"); }
    }

    static class SchedulingImpl extends ModelObject implements Scheduling {
        public String getEnvironmentId() { return get("environmentId"); }
        public EList<String> getToRun() { return get("toRun"); }
        public Boolean getSlowFail() { return get("slowFail"); }
    }
}
