package com.telrator.server.api.core;
import com.telrator.common.logging.Logger;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.Tree;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.request.FakeParameter;
import com.telrator.server.transform.TransformManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static checks that re-validate transform procedures against their source or model and record
 * impact level, message and dependencies on the procedure.
 */
public class ImpactApi implements AuthorizationConstants {

    /**
     * Only the XQuery check reads this flag.
     */
    public static boolean IS_DISABLE = false;

    static Logger logger = Logger.getLogger(ImpactApi.class.getName());

    /**
     * Tests an old-style transform and returns whether its impact state changed, or null when the
     * final cache check reports nothing; several failures return through impactError.
     */
    public static Boolean testOldTransformImpact_NEW (TransformProcedure transformProcedure) {
        RepositoryConnection repomgr = transformProcedure.getConnection();
        // Decides once whether dependencies are added during this run; both the source dependency
        // and cache dependencies follow it.
        boolean isToComputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(transformProcedure);

        Path source = transformProcedure.getSourcePath();
        short sourceType = transformProcedure.getSourceType();
        if (source == null || sourceType == 0) {
            String message = "Cannot determine source for transform " + transformProcedure.getPath();
            return impactError(transformProcedure, 8, message);
        }

        Resource sourceResource = repomgr.getResource(source, sourceType);
        if (sourceResource == null) {
            String message = "Source " + source + " does not exist or is not the expected type.";
            if (isToComputeDependencies) {
                // The dependency is recorded on the expected path and type even though the
                // resource is missing.
                transformProcedure.addDependency(new Dependency(sourceType, source));
                if (logger.isDebug()) logger.debug("Dependencies for " + transformProcedure.getPath() + " set to " + transformProcedure.getDependencies());
            }
            return impactError(transformProcedure, 8, message);
        } else if (isToComputeDependencies) {
            transformProcedure.addDependency(Dependency.create(sourceResource));
            if (logger.isDebug()) logger.debug("Dependencies for " + transformProcedure.getPath() + " set to " + transformProcedure.getDependencies());
        }

        if (! UpdateResourceApi.isTransformable(sourceResource)) {
            String message = "Source " + source + " is not transformable.";
            return impactError(transformProcedure, 64, message);
        }

        // Captured before any checks so later returns can tell whether the level moved.
        int oldImpactLevel = transformProcedure.getImpactLevel();

        // Explicitly designed transformations keep their output cursor when the parameters are rebuilt.
        boolean explicitlyDesigned = false;
        Boolean explicitlyDesignedAttribute = (Boolean) transformProcedure.getAttribute("explicitly.designed");
        if (explicitlyDesignedAttribute != null) {
            explicitlyDesigned = explicitlyDesignedAttribute;
        }

        OldTransformModel model = null;
        // Subtype -116 skips model decoding entirely, so model stays null; the output step below
        // reads model only in the non -116 branch, where a null model has already returned.
        if (transformProcedure.getSubType() != -116) {
            if (transformProcedure.getSubType() == -117) {
                boolean foundOutputParameter = false;
                try {
                    TransformManager.compileTemplates(transformProcedure, TransformManager.makeSaxonConfiguration());
                } catch (Exception ex) {
                    String message = ex.getMessage();
                    // Keeps the impact message non-null by falling back to the exception class
                    // name.
                    if (message == null) message = "Internal error: " + ex.getClass().getName();
                    return impactError(transformProcedure, 2, message);
                }

                for (int i = 0; i < transformProcedure.getNumParameters(); ++i) {
                    Parameter p = transformProcedure.getParameter(i);
                    if (p.getDirection() == 4) {
                        foundOutputParameter = true;
                        RecordDataType rdt = (RecordDataType) p.getDataType();
                        // An output cursor must have at least one field unless the transform is
                        // explicitly designed; the cast assumes every direction-4 parameter has a
                        // RecordDataType.
                        if ((rdt.getElements() == null || rdt.getElements().length == 0) && ! explicitlyDesigned) {
                            return impactError(transformProcedure, 64, "Transformations require one output cursor with one or more fields.");
                        }
                    }
                }

                // An explicitly designed transform must still have an output parameter.
                if (! foundOutputParameter && explicitlyDesigned) {
                    return impactError(transformProcedure, 64, "Transformations require one output cursor with one or more fields.");
                }
            }


            // [0] decode transform model

            try {
                model = OldTransformModelCoder.decode(transformProcedure.getEncodedTransformModel());

            } catch (Exception e) {
                return impactError(transformProcedure, 2, "Invalid model: " + e.getMessage());
            }

            if (model == null) {
                return impactError(transformProcedure, 2, "No model defined at this time");
            }

            // [1] check that transform's source signature matches the input signature in the model

            RecordDataType inputSig = null;
            PrimitiveDataType xmlType = null;
            if (sourceResource.getType() == 4) {
                DataType treeType = ((Tree) sourceResource).getDataType();
                if (treeType == null) {
                    return impactError(transformProcedure, 16, "The transform source is invalid or corrupt. It has no output signature.");
                }
                if (treeType.getBaseType() == 269) {
                    xmlType = (PrimitiveDataType) treeType;
                }

            } else if (sourceResource.getType() == 3) {
                Procedure p = (Procedure) sourceResource;
                for (int i = 0; i < p.getNumParameters(); ++i) {
                    Parameter pp = p.getParameter(i);
                    // Masking with 0xe skips a parameter whose direction is exactly 1; the first
                    // qualifying parameter of base type 269 wins because of the break.
                    if ((pp.getDirection() & 0xe) > 0) {
                        DataType paramType = pp.getDataType();
                        if (paramType.getBaseType() == 269) {
                            xmlType = (PrimitiveDataType) paramType;
                            break;
                        }
                    }
                }
            }

            if (xmlType != null) {
                // The input signature is a one-element record named "inputs" wrapping the XML
                // type; with no such type found it stays null and the source is rejected.
                inputSig = DataTypeFactory.createTreeDataType("inputs");
                inputSig.addElement(xmlType.getName(), xmlType.getNamespace(), xmlType, (byte) 2);
            }
            if (inputSig == null) {
                return impactError(transformProcedure, 16, "Invalid transform source.");
            }

            RecordDataType modelInputSig = model.getInputSignature();
            // The model is re-encoded only when the signature differs. An encoding failure throws
            // instead of recording an impact error.
            if (! DataTypeComparator.exactlyEquals(inputSig, modelInputSig)) {
                model.setInputSignature(inputSig);
                try {
                    transformProcedure.setEncodedTransformModel(OldTransformModelCoder.encode(model));

                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        // [x] check references

        List references = new ArrayList();
        // References are gathered from the parameters before they may be rebuilt below; a non-null
        // result from the reference check ends the test.
        for (int i = 0; i < transformProcedure.getNumParameters(); ++i) {
            Parameter p = transformProcedure.getParameter(i);
            // Accumulates all the named data types at this level and all decendant levels...
            getReferenceTypes(p.getDataType(), references);
        }

        if (! references.isEmpty()) {
            Boolean referenceImpact = checkReferenceImpact_NEW(transformProcedure, references);
            if (referenceImpact != null) return referenceImpact;
        }

        // [2] compare transform parameters

        List compiledParams = new ArrayList();

        // Fill "compiledParams" with input parameters from source parameters

        if (sourceResource.getType() == 3) {
            for (int i = 0; i < ((Procedure) sourceResource).getNumParameters(); ++i) {
                Parameter p = ((Procedure) sourceResource).getParameter(i);
                if (p.getDirection() == 1 || p.getDirection() == 2) {
                    compiledParams.add(p);
                }
            }
        }

        // Add the output parameters: a single "outputs" cursor for basic transforms,
        // otherwise one per element of the model's output signature.

        if (transformProcedure.getSubType() == -116) {
            FakeParameter outputsParameter = new FakeParameter(null,
                    "outputs",
                    (byte) 4, TransformManager.createBasicTransformOutputType(), (byte) 2);
            compiledParams.add(outputsParameter);
        } else {
            RecordDataType outType = model.getOutputSignature();
            if (outType != null) {
                for (int i = 0; i < outType.getNumElements(); ++i) {
                    compiledParams.add(new FakeParameter(transformProcedure,
                            outType.getElementName(i), (byte) 4, outType.getElementType(i), (byte) 0));
                }
            }
        }

        if (! compareParameters(transformProcedure, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), explicitlyDesigned, true)) {
            String outputParamName = null;
            DataType outputRecord = null;
            if (explicitlyDesigned) {
                // The loop keeps the last direction-4 parameter, and every output slot written
                // below reuses that one name and type.
                for (int i = 0; i < transformProcedure.getNumParameters(); ++i) {
                    Parameter p = transformProcedure.getParameter(i);
                    if (p.getDirection() == 4) {
                        outputParamName = p.getName();
                        outputRecord = p.getDataType();
                    }
                }
            }
            // Resizes the parameter list to match the compiled list before each slot is
            // overwritten by index.
            transformProcedure.setNumParameters(compiledParams.size());
            for (int i = 0; i < compiledParams.size(); ++i) {
                Parameter compiledParameter = (Parameter) compiledParams.get(i);
                Parameter parameter = transformProcedure.getParameter(i);
                // Any compiled parameter with bit 1 or 2 set is stored as direction 1, so a source
                // parameter of direction 2 becomes 1 here; everything else is stored as direction
                // 4.
                if ((compiledParameter.getDirection() & 3) > 0) {
                    parameter.setName(compiledParameter.getName());
                    parameter.setDataType(compiledParameter.getDataType());
                    parameter.setDirection((byte) 1);
                } else {
                    parameter.setDirection((byte) 4);
                    if (! explicitlyDesigned) {
                        parameter.setName(compiledParameter.getName());
                        parameter.setDataType(compiledParameter.getDataType());
                    } else {
                        parameter.setName(outputParamName);
                        parameter.setDataType(outputRecord);
                    }
                }
            }

            // Second comparison after the rewrite: if the parameters still differ, only a change
            // in impact level is reported; if they now match, checking continues with dependencies
            // and cache.
            if (! compareParameters(transformProcedure, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), explicitlyDesigned, true)) {
                // Reports a change only if the impact level changed
                return oldImpactLevel != transformProcedure.getImpactLevel();
            } else {
                if (logger.isDebug()) logger.debug("Parameters changed for " + transformProcedure.getPath());
                // fall thru
            }
        }

        // [X] update dependencies

        if (isToComputeDependencies) {
            // Cache dependencies are added only when dependencies are being recomputed.
            List<Dependency> cacheDependencies = getCacheDependencies(repomgr, transformProcedure);
            if (cacheDependencies != null) {
                transformProcedure.addDependencies(cacheDependencies);
                if (logger.isDebug()) logger.debug("Dependencies for " + transformProcedure.getPath() + " updated with cache dependencies to " + transformProcedure.getDependencies());
            }
        }

        // [3] recompute cache config

        CacheApi.checkCachePrivs(repomgr, transformProcedure);

        String oldMessage = transformProcedure.getImpactMessage();
        if (checkCacheConfig(repomgr, transformProcedure)) {
            // Reports a change when either the level or the message differs from the values taken
            // before the cache checks.
            return (transformProcedure.getImpactLevel() != oldImpactLevel) || ! transformProcedure.getImpactMessage().equals(oldMessage);
        } else {
            // Returns null rather than false here, so callers see a third outcome distinct from an
            // unchanged impact.
            return null;
        }
    }

    /**
     * Tests whether an XQuery Transform is valid and updates its output parameter and resource dependencies
     * from the contents of the model object.
     *
     * @param repoConn the repository connection to use for this operation
     * @param sp the XQuery transform procedure to test
     * @return {@code true} if the impact state has changed; {@code false} otherwise
     * @throws Exception if an error occurs
     */
    private static boolean testXQueryTransformImpact(RepositoryConnection repoConn,
                                                     TransformProcedure sp) throws Exception {

        // When the flag is set, the XQuery check reports no change and leaves the procedure
        // untouched.
        if (IS_DISABLE) {
            return false;
        }

        String encodedModel = sp.getEncodedXQueryModel();

        if (encodedModel == null) {
            // Each failure below sets level and message only when the level differs; if the level
            // already matches, the old message is kept and no change is reported.
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The XQuery transform has no model.");
                return true;
            } else {
                return false;
            }
        }

        XQueryModel m = null;
        try {
            m = XQueryModelCoder.decode(encodedModel);

        } catch (Exception e) {
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The XQuery transform model is corrupt: " + e.getMessage());
                return true;
            } else {
                return false;
            }
        }

        try {
            m.validate();
        } catch (Exception e) {
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage(e.getMessage());
                return true;
            } else {
                return false;
            }
        }

        try {
            TransformManager.compileXQueryTransform(sp);

        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null) message = "Internal error: " + ex.getClass().getName();
            // Unlike the other failures, a compile error also compares the message, so a new error
            // text at the same level still counts as a change.
            if (sp.getImpactLevel() == 2 && message.equals(sp.getImpactMessage())) {
                return false;

            } else {
                sp.setImpactLevel(2);
                sp.setImpactMessage(message);
                if (logger.isDebug()) logger.debug("Syntax error in xquery " + sp.getPath());
                return true;
            }
        }

        if (m.getTargetSchemaPath() == null || m.getTargetRootElementName() == null) {
            // xquery contains no target element reference
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The XQuery transform has no target element.");
                return false;
            } else {
                return false;
            }
        }

        // xquery contains a target schema path and element name
        DefinitionSet dset = (DefinitionSet) repoConn.getResource(m.getTargetSchemaPath(), (short) 10);
        // On this failure dependencies are only added, on the schema path and every source ref,
        // without removing earlier ones.
        if (dset == null || dset.getSubType() != -123) {
            // The target schema does not exist or is the wrong subtype
            sp.addDependency(new Dependency((short) 10, m.getTargetSchemaPath()));
            List deps = m.getSourceResourceRefs();
            for (int i=0; i<deps.size(); i++) {
                ResourceRef ref = (ResourceRef) deps.get(i);
                sp.addDependency(new Dependency(ref.getType(), ref.getPath(), ref.getSignature()));
            }
            if (sp.getImpactLevel() != 8) {
                sp.setImpactLevel(8);
                sp.setImpactMessage("The target element definition cannot be found. The definition set '" + m.getTargetSchemaPath() + "' does not exist or is not of the expected type.");
                return true;
            } else {
                return false;
            }
        }

        Definition definition = dset.getDefinition(m.getTargetRootElementName(), (short) -3908);
        if (definition == null) {
            // The definition set has no such element
            if (sp.getImpactLevel() != 8) {
                sp.setImpactLevel(8);
                sp.setImpactMessage("The target element definition cannot be found . The definition set '" + m.getTargetSchemaPath() + "' does not contain an element named '" + m.getTargetRootElementName() + "'.");
                return true;
            } else {
                return false;
            }
        }

        Parameter outputParam = null;
        List parametersToDelete = new ArrayList();
        // The first direction-4 parameter is kept; the extra ones are deleted only after the scan
        // and after the output has been set.
        for (int i = 0; i < sp.getNumParameters(); ++i) {
            Parameter p = sp.getParameter(i);
            if (p.getDirection() == 4) {
                if (outputParam != null) {
                    // Only the first output parameter is kept; the others are deleted below.
                    parametersToDelete.add(p);
                } else {
                    outputParam = p;
                }
            }
        }
        DataType def = definition.getDataType();

        if (def == null) {
            // The definition has no data type
            if (sp.getImpactLevel() != 32) {
                sp.setImpactLevel(32);
                sp.setImpactMessage("The output definition data type is invalid or does not exist.");
                return true;
            } else {
                return false;
            }
        }
        // The definition's data type is tagged with its set path and definition name before it
        // becomes the output parameter's type.
        def.setReferenceDefinitionSet(dset.getPath().toString());
        def.setReferenceType(definition.getName());
        outputParam.setName(def.getName());
        outputParam.setDataType(def);

        for (Iterator it = parametersToDelete.iterator(); it.hasNext();) {
            Parameter p = (Parameter) it.next();
            p.delete();
        }

        // Dependencies are rebuilt only for a dirty resource: model source refs, the definition
        // set and any cache dependencies.
        if (sp.isDirty()) {
            // Recompute the dependencies when the resource is dirty
            List deps = m.getSourceResourceRefs();
            for (int i=0; i<deps.size(); i++) {
                ResourceRef ref = (ResourceRef) deps.get(i);
                // This overwrites the source refs list in place, so each entry becomes a
                // Dependency before the set is built; code after this loop must not treat entries
                // as ResourceRef.
                deps.set(i, new Dependency(ref.getType(), ref.getPath(), ref.getSignature()));
            }

            Set newDependencies = new HashSet();
            newDependencies.addAll(deps);
            newDependencies.add(Dependency.create(dset));
            List cacheDeps = getCacheDependencies(repoConn, sp);
            if (cacheDeps != null) {
                newDependencies.addAll(cacheDeps);
            }

            Set oldDependencies =  new HashSet(sp.getDependencies());
            // Set comparison ignores order and duplicates: old {A, B} against new {B, A} leaves
            // dependencies untouched, while any added or missing entry replaces the whole list.
            if  (newDependencies.size() != oldDependencies.size() || ! oldDependencies.containsAll(newDependencies)) {
                sp.removeDependencies();
                for (Iterator it = newDependencies.iterator(); it.hasNext();) {
                    Dependency dep = (Dependency) it.next();
                    sp.addDependency(dep);
                }
                if (logger.isDebug()) logger.debug("Dependencies changed");
            }
        }

        // A failed existence check reports a change at once and skips the cache checks.
        if (! checkExistenceOfResourceDependencies(repoConn, sp)) {
            return true;
        }

        // Check cache privileges and cache configuration
        String oldMessage = sp.getImpactMessage();
        boolean impactChanged = false;
        if (CacheApi.checkCachePrivs(repoConn, sp)) {
            impactChanged = true;
        }

        // When the cache config check reports, a changed message returns only whether privileges
        // changed; otherwise a change is reported.
        if (checkCacheConfig(repoConn, sp)) {
            if (oldMessage != null && !oldMessage.equals(sp.getImpactMessage())) {
                // impact message changed
                return impactChanged;
            } else {
                return true;
            }
        } else {
            // Still OK after cache config check;
            if (sp.getImpactLevel() != 0) {
                sp.setImpactLevel(0);
                sp.setImpactMessage(null);
            }
            return impactChanged;
        }
    }
}
