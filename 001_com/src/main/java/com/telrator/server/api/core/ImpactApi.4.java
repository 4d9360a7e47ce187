package com.telrator.server.api.core;
import com.telrator.common.logging.Logger;
import com.telrator.common.message.Message;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.transform.TransformManager;
import com.telrator.server.xquery.XQueryEngine;
import com.telrator.server.xquery.XQueryProcedure;
import com.telrator.server.xslt.XSLTEngine;
import com.telrator.server.xslt.XSLTProcedure;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Api methods for explicitly set procedure's impact level, impact message
 */
public class ImpactApi implements AuthorizationConstants {

    /**
     * When true, the three boolean test methods return false at once without touching the
     * procedure. The _NEW methods ignore this flag.
     */
    public static boolean IS_DISABLE = false;

    static Logger logger = Logger.getLogger(ImpactApi.class.getName());

    /**
     * Compiles the XQuery, refreshes dependencies, synchronises parameters and checks the design
     * and cache rules. Returns true when the stored state or impact of the procedure changed.
     */
    public static boolean testXQueryImpact(RepositoryConnection repoConn, XQueryScriptProcedure xsp) throws Exception {
        if (IS_DISABLE) return false;

        int oldImpact = xsp.getImpactLevel();

        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xsp.getAttribute("explicitly.designed");
        if (b != null) isExplicitlyDesigned = b.booleanValue();

        XQueryProcedure proc = null;
        try {
            proc = XQueryEngine.getInstance().getXQueryProcedure(xsp, repoConn);
        } catch (Exception ex) {
            logger.log(ex);
            String msg = ex.getMessage();
            // An exception without a message still gets a non-null text naming its class, so the
            // equals check above and the stored impact message never see null.
            if (msg == null) msg = "Internal error: " + ex.getClass().getName();
            // If the same compile message is already stored at impact level 2, nothing has
            // changed, so this returns false instead of rewriting the same error.
            if (oldImpact == 2 && msg.equals(xsp.getImpactMessage())) {
                return false;
            }
            xsp.setImpactLevel(2);
            xsp.setImpactMessage(msg);
            if (logger.isDebug()) {
                logger.debug("Compile error on xqury '" + xsp.getPath() + "'");
                logger.debug(msg);
            }
            return true;
        }

        // Dependencies are recomputed only for a dirty procedure; otherwise the stored list is
        // kept.
        if (xsp.isDirty()) {
            int[] dependencies = proc.getDependencies();
            // A set, so equal dependencies collapse to one entry before the size comparison below.
            Set newDeps = new HashSet();
            for (int i=0; dependencies != null && i < dependencies.length; i++) {
                // A script whose own id appears in its compiled dependencies is not recorded as
                // depending on itself.
                if (dependencies[i] == xsp.getId()) continue;  // the script's own id is not a dependency
                newDeps.add(Dependency.create(repoConn, dependencies[i]));
            }

            // explicitly-designed resource, add its parameters' dependencies.
            if (isExplicitlyDesigned) {
                for (int i=0; i < xsp.getNumParameters(); i++) {
                    Parameter param = xsp.getParameter(i);
                    // Only parameters with base type 269 and a non-blank reference definition set
                    // add a dependency. A path that resolves to no resource is skipped silently.
                    if (param.getDataType().getBaseType() == 269 &&
                            param.getDataType().getReferenceDefinitionSet() != null &&
                            param.getDataType().getReferenceDefinitionSet().trim().length() != 0) {
                        Resource resource = repoConn.getResource(new Path(param.getDataType().getReferenceDefinitionSet()), (short) 10);

                        if (resource != null) {
                            newDeps.add(Dependency.create(repoConn, resource.getId()));
                        }
                    }
                }
            }

            // the cache config sp dependencies
            List cachedDeps = getCacheDependencies(repoConn, xsp);
            if (cachedDeps != null) newDeps.addAll(cachedDeps);

            List storedDeps = xsp.getDependencies();
            boolean depsChanged = false;
            // Equal size, with every new entry found in the stored list, counts as unchanged.
            // Order is ignored.
            if (newDeps.size() != storedDeps.size()) {
                depsChanged = true;
            }
            if (! depsChanged) {
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    boolean found = false;
                    Dependency parsedDep = (Dependency)ii.next();
                    for (int j = 0; j < storedDeps.size(); j++) {
                        Dependency dep = (Dependency)storedDeps.get(j);
                        if (dep.equals(parsedDep)) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        depsChanged = true;
                        break;
                    }
                }
            }

            if (depsChanged) {
                // The whole list is replaced, and only when it differs, so an unchanged procedure
                // keeps its stored dependencies untouched.
                xsp.removeDependencies();
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    Dependency dep = (Dependency)ii.next();
                    xsp.addDependency(dep);
                }
                logger.debug("Dependencies changed");
            }
        }

        boolean paramsChanged = false;
        List<Parameter> compiledParams = proc.getParameters();
        if (! compareXQueryParameters(xsp, compiledParams.toArray(
                  new Parameter[compiledParams.size()]),
                  isExplicitlyDesigned, true)) {
            if (isExplicitlyDesigned) {
                if (logger.isDebug()) logger.debug("Design mismatch for " + xsp.getPath().toString());
                // A mismatch with an explicit design is not corrected; the design wins. The result
                // only reports whether the comparison changed the impact level.
                return oldImpact != xsp.getImpactLevel();
            }

            paramsChanged = true;
            // For an undesigned procedure the stored parameters are resized and overwritten
            // position by position from the compiled ones.
            xsp.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter param = xsp.getParameter(index);
                param.setName(compiledParams.get(index).getName());
                param.setDataType(compiledParams.get(index).getDataType());
                param.setDirection(compiledParams.get(index).getDirection());
            }
            logger.debug("Parameters changed");
        }

        Parameter outputParam = null;
        List<Parameter> inputParams = new ArrayList<Parameter>();
        List<Parameter> unexpectedParams = new ArrayList<Parameter>();
        // The first parameter with direction 4 becomes the output, later ones are collected as
        // extras, and direction 2 is rejected at once. Other directions pass through unchecked.
        for (int i=0; i < xsp.getNumParameters(); i++) {
            Parameter param = xsp.getParameter(i);
            if (param.getDirection() == 4) {
                if (outputParam != null) {
                    unexpectedParams.add(param);
                } else {
                    outputParam = param;
                }
            } else if (param.getDirection() == 1) {
                inputParams.add(param);
            } else if (param.getDirection() == 2) {
                String msg = "The in-out parameter is not supported by XQuery procedure.";
                xsp.setImpactLevel(64);
                xsp.setImpactMessage(msg);
                return true;
            }
        }

        if (outputParam == null) {
            String msg = "There's no output parameter in the design.";
            xsp.setImpactLevel(64);
            xsp.setImpactMessage(msg);
            return true;
        }

        // Extra output parameters are deleted only after the scan has finished, and only once the
        // in-out and missing-output checks have passed.
        Iterator it = unexpectedParams.iterator();
        while (it.hasNext()) {
            Parameter param = (Parameter)it.next();
            param.delete();
        }


        // The message is captured before the cache checks, which may overwrite it.
        String oldImpactMessage = xsp.getImpactMessage();
        if (CacheApi.checkCachePrivs(repoConn, xsp)) {
            paramsChanged = true;
        }
        // A cache configuration problem ends the method here, before the impact can be cleared
        // below.
        if (checkCacheConfig(repoConn, xsp)) {
            return oldImpactMessage == null || oldImpactMessage.equals(xsp.getImpactMessage()) ? true : paramsChanged;
        }

        // Reaching this point means no problem was found, so any earlier impact is cleared to
        // level 0 and counted as a change.
        if (oldImpact != 0) {
            xsp.setImpactLevel(0);
            xsp.setImpactMessage(null);
            paramsChanged = true;
        }

        return paramsChanged;
    }

    /**
     * Takes the connection from the procedure and checks neither IS_DISABLE nor the dirty flag.
     * Returns TRUE or FALSE once an outcome is decided, and null when the cache configuration
     * check finds nothing.
     */
    public static Boolean testXQueryImpact_NEW(XQueryScriptProcedure xqueryScriptProcedure) {
        RepositoryConnection repositoryConnection = xqueryScriptProcedure.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(xqueryScriptProcedure);
        XQueryProcedure proc = null;
        try {
            proc = XQueryEngine.getInstance().getXQueryProcedure(xqueryScriptProcedure, repositoryConnection);
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null) {
                message = "Internal error: " + ex.getClass().getName();
            }
            return impactError(xqueryScriptProcedure, 2, message);
        }
        if (recomputeDependencies) {
            int[] dependencies = proc.getDependencies();
            // Dependencies are only added here, with no earlier removal and no comparison against
            // the stored list.
            for (int i = 0; dependencies != null && i < dependencies.length; i++) {
                if (dependencies[i] != xqueryScriptProcedure.getId()) {
                    xqueryScriptProcedure.addDependency(Dependency.create(repositoryConnection, dependencies[i]));
                }
            }
            if (logger.isDebug()) {
                logger.debug("Dependencies for " + xqueryScriptProcedure.getPath() + " set to " + xqueryScriptProcedure.getDependencies());
            }
        }
        // The level is read after compiling, so the reference and parameter checks below are
        // measured against it.
        int oldImpactLevel = xqueryScriptProcedure.getImpactLevel();
        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xqueryScriptProcedure.getAttribute("explicitly.designed");
        if (b != null) {
            isExplicitlyDesigned = b.booleanValue();
        }
        if (isExplicitlyDesigned) {
            List references = new ArrayList();
            for (int i = 0; i < xqueryScriptProcedure.getNumParameters(); i++) {
                Parameter param = xqueryScriptProcedure.getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
            // A non-null answer from the reference check ends the method.
            if (!references.isEmpty()) {
                Boolean result = checkReferenceImpact_NEW(xqueryScriptProcedure, references);
                if (result != null) {
                    return result;
                }
            }
        }
        List<Parameter> compiledParams = proc.getParameters();
        if (!compareXQueryParameters(xqueryScriptProcedure, compiledParams.toArray(new Parameter[compiledParams.size()]), isExplicitlyDesigned, true)) {
            if (isExplicitlyDesigned) {
                if (logger.isDebug()) {
                    logger.debug("Design mismatch for " + xqueryScriptProcedure.getPath().toString());
                }
                return (oldImpactLevel != xqueryScriptProcedure.getImpactLevel());
            }
            xqueryScriptProcedure.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter param = xqueryScriptProcedure.getParameter(index);
                param.setName(compiledParams.get(index).getName());
                param.setDataType(compiledParams.get(index).getDataType());
                param.setDirection(compiledParams.get(index).getDirection());
            }
            if (logger.isDebug()) {
                logger.debug("Parameters changed for " + xqueryScriptProcedure.getPath());
            }
        }
        // Cache dependencies are added after the parameters are synchronised, and only when
        // dependencies are being recomputed.
        if (recomputeDependencies) {
            List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, xqueryScriptProcedure);
            if (cachedDeps != null) {
                xqueryScriptProcedure.addDependencies(cachedDeps);
                if (logger.isDebug()) {
                    logger.debug("Dependencies for " + xqueryScriptProcedure.getPath() + " updated with cache dependencies to " + xqueryScriptProcedure.getDependencies());
                }
            }
        }
        // The privilege check's result is not used here. Only checkCacheConfig decides the return
        // value.
        CacheApi.checkCachePrivs(repositoryConnection, xqueryScriptProcedure);
        String oldImpactMessage = xqueryScriptProcedure.getImpactMessage();
        if (checkCacheConfig(repositoryConnection, xqueryScriptProcedure)) {
            return (xqueryScriptProcedure.getImpactLevel() !=
                 oldImpactLevel) || (!xqueryScriptProcedure.getImpactMessage().equals(oldImpactMessage));
        }
        return null;
    }

    /**
     * Same flow as the XQuery check, with XSLT-specific direction mapping and no script
     * dependencies.
     */
    public static boolean testXSLTImpact(RepositoryConnection repoConn, XSLTScriptProcedure xsp) throws Exception {

        if (IS_DISABLE) return false;

        int oldImpact = xsp.getImpactLevel();

        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xsp.getAttribute("explicitly.designed");
        if (b != null) isExplicitlyDesigned = b.booleanValue();

        XSLTProcedure proc = null;
        try {
            proc = XSLTEngine.getInstance().getXSLTProcedure(xsp, repoConn);
        } catch (Exception ex) {
            logger.log(ex);
            String msg = ex.getMessage();
            if (msg == null) msg = "Internal error: " + ex.getClass().getName();
            if (oldImpact == 2 && msg.equals(xsp.getImpactMessage())) {
                return false;
            }
            xsp.setImpactLevel(2);
            xsp.setImpactMessage(msg);
            if (logger.isDebug()) {
                logger.debug("Compile error on xslt '" + xsp.getPath() + "'");
                logger.debug(msg);
            }
            return true;
        }

        // For an explicit design, only the parameter count is checked against the compiled XSLT.
        // It is checked before dependencies, so a dirty procedure keeps its stored dependencies
        // when this fails.
        if (isExplicitlyDesigned && xsp.getNumParameters() != proc.getParameters().size()) {
            String msg = "The parameters number in the design is not same as the parameters number in xslt.";
            xsp.setImpactLevel(64);
            xsp.setImpactMessage(msg);
            return true;
        }

        if (xsp.isDirty()) {
            // The compiled XSLT contributes no dependencies. Only reference-type parameters and
            // cache dependencies are recorded.
            Set newDeps = new HashSet();

            if (isExplicitlyDesigned) {
                for (int i=0; i < xsp.getNumParameters(); i++) {
                    Parameter param = xsp.getParameter(i);
                    if (param.getDataType().getBaseType() == 269 &&
                            param.getDataType().getReferenceDefinitionSet() != null &&
                            param.getDataType().getReferenceDefinitionSet().trim().length() != 0) {
                        Resource resource = repoConn.getResource(new Path(param.getDataType().getReferenceDefinitionSet()), (short) 10);

                        if (resource != null) {
                            newDeps.add(Dependency.create(repoConn, resource.getId()));
                        }
                    }
                }
            }

            // the cache config sp dependencies
            List cachedDeps = getCacheDependencies(repoConn, xsp);
            if (cachedDeps != null) newDeps.addAll(cachedDeps);

            List storedDeps = xsp.getDependencies();
            boolean depsChanged = false;
            if (newDeps.size() != storedDeps.size()) {
                depsChanged = true;
            }
            if (! depsChanged) {
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    boolean found = false;
                    Dependency parsedDep = (Dependency)ii.next();
                    for (int j = 0; j < storedDeps.size(); j++) {
                        Dependency dep = (Dependency)storedDeps.get(j);
                        if (dep.equals(parsedDep)) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        depsChanged = true;
                        break;
                    }
                }
            }

            if (depsChanged) {
                xsp.removeDependencies();
                Iterator ii = newDeps.iterator();
                while (ii.hasNext()) {
                    Dependency dep = (Dependency)ii.next();
                    xsp.addDependency(dep);
                }
                logger.debug("Dependencies changed");
            }
        }

        List<Parameter> compiledParams = proc.getParameters();

        // comparing compiledParams with the stored parameters
        boolean paramsChanged = !compareParameters(xsp, compiledParams.toArray(
                  new Parameter[compiledParams.size()]),
                  false, true);

        // For an explicit design a mismatch still leaves paramsChanged true, so it is reported as
        // a change, but the stored parameters are left as designed.
        if (paramsChanged && !isExplicitlyDesigned) {
            xsp.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter compiledParam = compiledParams.get(index);
                Parameter param = xsp.getParameter(index);

                param.setName(compiledParam.getName());
                param.setDataType(compiledParam.getDataType());
                // Direction is mapped by its low two bits: any value with bit 1 or 2 set becomes
                // 1, anything else becomes 4. For example, 2 & 3 = 2 gives 1, 3 & 3 = 3 gives 1,
                // and 4 & 3 = 0 gives 4.
                if ((compiledParam.getDirection() & 3) > 0) {
                    param.setDirection((byte) 1);
                } else {
                    param.setDirection((byte) 4);
                }
            }
            if (logger.isDebug()) logger.debug("Parameters changed.");
        }

        String oldImpactMessage = xsp.getImpactMessage();
        if (CacheApi.checkCachePrivs(repoConn, xsp)) {
            paramsChanged = true;
        }
        if (checkCacheConfig(repoConn, xsp)) {
            return oldImpactMessage == null || oldImpactMessage.equals(xsp.getImpactMessage()) ? true : paramsChanged;
        }

        if (oldImpact != 0) {
            xsp.setImpactLevel(0);
            xsp.setImpactMessage(null);
            paramsChanged = true;
        }

        return paramsChanged;
    }

    /**
     * Unlike the XQuery variant, no dependencies are read from the compiled XSLT. Only cache
     * dependencies are added.
     */
    public static Boolean testXSLTImpact_NEW(XSLTScriptProcedure xsp) {
        RepositoryConnection repositoryConnection = xsp.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(xsp);
        XSLTProcedure proc = null;
        try {
            proc = XSLTEngine.getInstance().getXSLTProcedure(xsp, repositoryConnection);
        } catch (Exception ex) {
            String message = ex.getMessage();
            if (message == null) {
                message = "Internal error: " + ex.getClass().getName();
            }
            return impactError(xsp, 2, message);
        }
        int oldImpactLevel = xsp.getImpactLevel();
        boolean isExplicitlyDesigned = false;
        Boolean b = (Boolean)xsp.getAttribute("explicitly.designed");
        if (b != null) {
            isExplicitlyDesigned = b.booleanValue();
        }
        if (isExplicitlyDesigned) {
            List references = new ArrayList();
            for (int i = 0; i < xsp.getNumParameters(); i++) {
                Parameter param = xsp.getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
            if (!references.isEmpty()) {
                Boolean result = checkReferenceImpact_NEW(xsp, references);
                if (result != null) {
                    return result;
                }
            }
        }
        List<Parameter> compiledParams = proc.getParameters();
        if (!compareParameters(xsp, compiledParams.toArray(new Parameter[compiledParams.size()]), isExplicitlyDesigned, true)) {
            if (isExplicitlyDesigned) {
                if (logger.isDebug()) {
                    logger.debug("Design mismatch for " + xsp.getPath().toString());
                }
                return (oldImpactLevel != xsp.getImpactLevel());
            }
            xsp.setNumParameters(compiledParams.size());
            for (int index = 0; index < compiledParams.size(); index++) {
                Parameter param = xsp.getParameter(index);
                param.setName(compiledParams.get(index).getName());
                param.setDataType(compiledParams.get(index).getDataType());
                param.setDirection(compiledParams.get(index).getDirection());
            }
            logger.debug("Parameters changed for " + xsp.getPath());
        }
        if (recomputeDependencies) {
            List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, xsp);
            if (cachedDeps != null) {
                xsp.addDependencies(cachedDeps);
                if (logger.isDebug()) {
                    logger.debug("Dependencies for " + xsp.getPath() + " updated with cache dependencies to " + xsp.getDependencies());
                }
            }
        }
        CacheApi.checkCachePrivs(repositoryConnection, xsp);
        String oldImpactMessage = xsp.getImpactMessage();
        if (checkCacheConfig(repositoryConnection, xsp)) {
            return (xsp.getImpactLevel() !=
                 oldImpactLevel) || (!xsp.getImpactMessage().equals(oldImpactMessage));
        }
        return null;
    }

    /**
     * Checks a transform procedure through its decoded model, with validation and a compile of the
     * generated XQuery. Returns true when the impact or dependencies changed.
     */
    public static boolean testTransformImpact(RepositoryConnection repoConn, TransformProcedure sp) throws Exception {

        if (IS_DISABLE) {
            return false;
        }
        // Checked only when assertions are enabled.
        assert (sp.getSubType() == -126);
        int oldImpact = sp.getImpactLevel();
        TransformModel model = TransformModelCoder.unmarshall(sp.getEncodedTransformModel());
        // A model that cannot be decoded is reported at impact level 2.
        if (model == null) {
            String msg = "No model defined at this time";
            return impactError(sp, 2, "No model defined at this time.");
        }

        // validate the model
        TmValidationState validationState = model.validate();
        if (validationState.isValid()) {
            try {
                String sourceCode = model.getSourceCode();
                // A model without source code skips compilation but still has its dependencies
                // checked.
                if (sourceCode != null) {
                    try {
                        TransformManager.compileSchemaAwareXQuery(sourceCode);
                    } catch (Exception ex) {
                        String msg = ex.getMessage();
                        if (msg == null) {
                            msg = "Internal error: " + ex.getClass().getName();
                        }
                        return impactError(sp, 2, msg);
                    }
                }
            } catch (Throwable ex) {
                String msg = ex.getMessage();
                if (msg == null) {
                    msg = "Internal error: " + ex.getClass().getName();
                }
                return impactError(sp, 1, msg);
            }
            if (sp.isDirty()) {
                Set<Dependency> newDeps = new HashSet<Dependency>();
                for (PathType pt : model.getResourceDependencies()) {
                    // Entries without a path are skipped. A path that does not resolve to a
                    // resource is still recorded as a dependency built from the path and type.
                    if (pt.path != null) {
                        Resource dependency = (Resource) ResourceApi.getResource(repoConn, pt.path, pt.type, 1, false);
                        Dependency dc = null;
                        if (dependency == null) {
                            dc = new Dependency(pt);
                        } else {
                            dc = Dependency.create(dependency);
                        }
                        newDeps.add(dc);
                    }
                }

                List cachedDeps = getCacheDependencies(repoConn, sp);
                if (cachedDeps != null) {
                    newDeps.addAll(cachedDeps);
                }

                List storedDeps = sp.getDependencies();
                boolean depsChanged = false;
                if (newDeps.size() != storedDeps.size()) {
                    depsChanged = true;
                }
                if (!depsChanged) {
                    Iterator ii = newDeps.iterator();
                    while (ii.hasNext()) {
                        boolean found = false;
                        Dependency parsedDep = (Dependency) ii.next();
                        for (int j = 0; j < storedDeps.size(); j++) {
                            Dependency dep = (Dependency) storedDeps.get(j);
                            if (dep.equals(parsedDep)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            depsChanged = true;
                            break;
                        }
                    }
                }

                if (depsChanged) {
                    sp.removeDependencies();
                    Iterator ii = newDeps.iterator();
                    while (ii.hasNext()) {
                        Dependency dep = (Dependency) ii.next();
                        sp.addDependency(dep);
                    }
                    if (logger.isDebug()) {
                        logger.debug("Dependencies changed");
                    }
                }
            }
            boolean result = false;
            String oldImpactMessage = sp.getImpactMessage();
            if (CacheApi.checkCachePrivs(repoConn, sp)) {
                result = true;
            }
            if (checkCacheConfig(repoConn, sp)) {
                return oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage()) ? true : result;
            }

            if (oldImpact != 0) {
                sp.setImpactLevel(0);
                sp.setImpactMessage(null);
                result = true;
            }

            return result;
        } else {
            // Only the first validation error becomes the impact message.
            List<Message> errors = validationState.getAllErrors();
            String msg = errors.get(0).getMessage();
            return impactError(sp, 2, msg);
        }
    }
}
