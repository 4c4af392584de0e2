// Replacement for the missing agent model module: the switch over the commands the agent handles.
package com.zaldarex.vie.comms1.agent.util;

import com.zaldarex.vie.comms1.agent.AgentFactory;
import com.zaldarex.vie.comms1.agent.CloseWorkspace;
import com.zaldarex.vie.comms1.agent.CreateNewInstance;
import com.zaldarex.vie.comms1.agent.DeployProject;
import com.zaldarex.vie.comms1.agent.RunProject;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

/**
 * doSwitch calls the case method of the object's command class; a null result there, or an object
 * of another class, goes to defaultCase.
 */
public class AgentSwitch<T> extends Switch<T> {

    @Override
    protected boolean isSwitchFor(EPackage ePackage) {
        return ePackage == AgentFactory.eINSTANCE.getEPackage();
    }

    @Override
    protected T doSwitch(int classifierID, EObject object) {
        T result = null;
        if (object instanceof CreateNewInstance) {
            result = caseCreateNewInstance((CreateNewInstance) object);
        } else if (object instanceof DeployProject) {
            result = caseDeployProject((DeployProject) object);
        } else if (object instanceof CloseWorkspace) {
            result = caseCloseWorkspace((CloseWorkspace) object);
        } else if (object instanceof RunProject) {
            result = caseRunProject((RunProject) object);
        }
        return result != null ? result : defaultCase(object);
    }

    public T caseCreateNewInstance(CreateNewInstance object) {
        return null;
    }

    public T caseDeployProject(DeployProject object) {
        return null;
    }

    public T caseCloseWorkspace(CloseWorkspace object) {
        return null;
    }

    public T caseRunProject(RunProject object) {
        return null;
    }
}
