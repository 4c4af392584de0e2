// Replacement for the missing model modules: an EPackage built with EcoreFactory, registered under its
// namespace URI, whose factory creates the model's implementation classes.
package com.zaldarex.vie.comms1.agent.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

public class ModelFactory extends EFactoryImpl {

    /**
     * Base of the model objects: the values are the dynamic settings of the object's EClass, so each
     * typed accessor names its feature.
     */
    public static class ModelObject extends DynamicEObjectImpl {

        @SuppressWarnings("unchecked")
        protected <T> T get(String feature) {
            return (T) eGet(eClass().getEStructuralFeature(feature));
        }

        protected void set(String feature, Object value) {
            eSet(eClass().getEStructuralFeature(feature), value);
        }
    }

    private static final EcoreFactory ECORE = EcoreFactory.eINSTANCE;

    private final Map<EClass, Supplier<ModelObject>> implementations = new HashMap<>();

    protected ModelFactory(String name, String nsURI) {
        EPackage ePackage = ECORE.createEPackage();
        ePackage.setName(name);
        ePackage.setNsPrefix(name);
        ePackage.setNsURI(nsURI);
        ePackage.setEFactoryInstance(this);
        EPackage.Registry.INSTANCE.put(nsURI, ePackage);
    }

    /**
     * Adds a class to the package; with no implementation it is abstract.
     */
    protected EClass type(String name, EClass superType, Supplier<ModelObject> implementation) {
        EClass eClass = ECORE.createEClass();
        eClass.setName(name);
        eClass.setAbstract(implementation == null);
        if (superType != null) {
            eClass.getESuperTypes().add(superType);
        }
        getEPackage().getEClassifiers().add(eClass);
        this.implementations.put(eClass, implementation);
        return eClass;
    }

    /**
     * Adds attributes (or, for a class type, containment references) of the given type.
     */
    protected EClass features(EClass eClass, EClassifier type, boolean many, String... names) {
        for (String name : names) {
            EStructuralFeature feature;
            if (type instanceof EClass) {
                EReference reference = ECORE.createEReference();
                reference.setContainment(true);
                feature = reference;
            } else {
                // lists of values keep duplicates, as the lists they are filled from do
                feature = ECORE.createEAttribute();
                feature.setUnique(false);
            }
            feature.setName(name);
            feature.setEType(type);
            feature.setUpperBound(many ? -1 : 1);
            eClass.getEStructuralFeatures().add(feature);
        }
        return eClass;
    }

    @Override
    public EObject create(EClass eClass) {
        Supplier<ModelObject> implementation = this.implementations.get(eClass);
        if (implementation == null) {
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
        ModelObject object = implementation.get();
        object.eSetClass(eClass);
        return object;
    }

    @SuppressWarnings("unchecked")
    protected <T> T create(String className) {
        return (T) create((EClass) getEPackage().getEClassifier(className));
    }
}
