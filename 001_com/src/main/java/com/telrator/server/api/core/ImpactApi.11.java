package com.telrator.server.api.core;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.ForeignKey;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.wsapi.util.WsdlDefinitionSetBuilder;
import com.telrator.server.wsapi.util.WsdlDefinitionSetBuilderFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImpactApi implements AuthorizationConstants {
    public static boolean IS_DISABLE;

    static Logger logger = Logger.getLogger(ImpactApi.class.getName());

    private static boolean compareParameters(Procedure sp, Parameter[] compiledParams, boolean reportError, boolean exactlyEquals) {
        // check for matching parameters against compiled
        if (compiledParams.length != sp.getNumParameters()) {
            // The count check runs first. The message names the kind of definition from the
            // subtype; any subtype not listed gets the generic wording.
            String msg = null;
            switch (sp.getSubType()) {
                case -127:
                case -126:
                case -117:
                case -116:
                    msg = "The number of parameters in the design does not match the number of parameters defined in the transform model.";
                    break;
                case -115:
                    msg = "The number of parameters in the design does not match the number of parameters defined in the SQL Script text.";
                    break;
                default:
                    msg = "The number of parameters in the design does not match the number of parameters defined in the resource.";
                    break;
            }

            if (reportError) {
                // The impact is rewritten only when the level or the text differs, so an identical
                // impact is left untouched.
                if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                    sp.setImpactLevel(64);
                    sp.setImpactMessage(msg);
                }
            }

            return false;
        }

        // Parameters are compared by position, and the first mismatch wins. Name is checked before
        // direction, and direction before data type, so only one message is produced per call.
        for (int i = 0; i < compiledParams.length; i++) {
            Parameter param = sp.getParameter(i);

            // For subtype -132, a position where both sides have direction 4 is skipped entirely,
            // so its name and data type are never compared.
            if (sp.getSubType() == -132 && param.getDirection() == compiledParams[i].getDirection() && param.getDirection() == 4) {
                continue;
            }

            String msg = null;
            String paramName = param.getName();
            String compiledName = compiledParams[i].getName();
            if (!param.getName().equals(compiledParams[i].getName())) {
                msg = "Design mode error:  The user designed parameter named '" + paramName + "' does not match the actual parameter's name '" + compiledName + "'";
            } else if (param.getDirection() != compiledParams[i].getDirection()) {
                // for this subtype only some direction mismatches are reported
                if (sp.getSubType() == -117) {
                    // For this subtype a direction mismatch counts only when the two sides share
                    // no direction bit. Design direction 1 against compiled 4: 4 & 3 = 0, so it is
                    // reported; against compiled 2: 2 & 3 = 2, so it is accepted. Design direction
                    // 4 against compiled 1: 1 & 0xe = 0, so it is reported; against compiled 2 it
                    // is accepted.
                    if (((param.getDirection() == 1) && ((compiledParams[i].getDirection() & 3) == 0))
                            || ((param.getDirection() == 4) && ((compiledParams[i].getDirection() & 0xe) == 0))) {
                        String userDirection = ConvertApi.convertParameterDirectionToString(param.getDirection());
                        String compiledDirection = ConvertApi.convertParameterDirectionToString(compiledParams[i].getDirection());
                        msg = "Design mode error:  The user designed parameter '" + paramName + "' has a direction of " + userDirection + " which does not match the actual parameter's direction: " + compiledDirection;
                    }
                } else {
                    String userDirection = ConvertApi.convertParameterDirectionToString(param.getDirection());
                    String compiledDirection = ConvertApi.convertParameterDirectionToString(compiledParams[i].getDirection());
                    msg = "Design mode error:  The user designed parameter '" + paramName + "' has a direction of " + userDirection + " which does not match the actual parameter's direction: " + compiledDirection;
                }
            } else if (!DataTypeComparator.equals(param.getDataType(), compiledParams[i].getDataType(), exactlyEquals)) {
                String userType = JdbcDataTypes.getBestJdbcDataTypeName(param.getDataType());
                String compiledType = JdbcDataTypes.getBestJdbcDataTypeName(compiledParams[i].getDataType());
                msg = "Design mode error:  The user designed parameter '" + paramName + "' has a data type of '" + userType + "' which does not match the actual parameter's data type: " + compiledType;
            }

            if (msg != null) {
                if (reportError) {
                    if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                        sp.setImpactLevel(64);
                        sp.setImpactMessage(msg);
                    }
                }

                return false;
            }
        }

        return true;
    }

    private static boolean compareXQueryParameters(Procedure sp, Parameter[] compiledParams, boolean reportError, boolean exactlyEquals) {
        // check for matching parameters against compiled
        if (compiledParams.length != sp.getNumParameters()) {
            String msg = null;
            msg = "The number of parameters in the design does not match the number of parameters defined in the XQuery text.";

            if (reportError) {
                if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                    sp.setImpactLevel(64);
                    sp.setImpactMessage(msg);
                }
            }

            return false;
        }

        int outParams = 0;
        for (int i = 0; i < sp.getNumParameters(); i++) {
            Parameter param = sp.getParameter(i);
            if (param.getDirection() == 4) {
                outParams++;
            }
        }
        // The design must hold exactly one direction-4 parameter. Zero or two of them fail even
        // when the total counts agree.
        if (outParams != 1) {
            String msg = null;
            msg = "The number of output parameters in the design does not match the number of output parameters defined in the XQuery text.";

            return false;
        }

        for (int i = 0; i < sp.getNumParameters(); i++) {
            String msg = null;
            Parameter param = sp.getParameter(i);
            Parameter compiledParam = null;

            // Design parameters are matched to compiled ones by name, not by position. When
            // reportError is true, a direction-4 design parameter also takes the first compiled
            // direction-4 parameter met before any name match. When reportError is false, it must
            // match by name.
            for (int j = 0; j < compiledParams.length; j++) {
                if (param.getName().equals(compiledParams[j].getName())) {
                    compiledParam = compiledParams[j];
                    break;
                } else {
                    // check for a matching out param
                    if (reportError) {
                        if (param.getDirection() == 4 && param.getDirection() == compiledParams[j].getDirection()) {
                            compiledParam = compiledParams[j];
                            break;
                        }
                    }
                }
            }

            if (compiledParam == null) {
                msg = "Design mode error:  The user designed parameter name '" + param.getName() + "' does not match the actual parameters name";
            } else if (param.getDirection() != compiledParam.getDirection()) {
                String userDirection = ConvertApi.convertParameterDirectionToString(param.getDirection());
                String compiledDirection = ConvertApi.convertParameterDirectionToString(compiledParam.getDirection());
                msg = "Design mode error:  The user designed parameter '" + param.getName() + "' has a direction of " + userDirection + " which does not match the actual parameter's direction: " + compiledDirection;
            }
            else if (!DataTypeComparator.equals(param.getDataType(), compiledParam.getDataType(), exactlyEquals)) {
                // if param types don't match, they are still accepted when both share base type 267 or 269
                if (!((param.getDataType().getBaseType() == compiledParam.getDataType().getBaseType()) && ((param.getDataType().getBaseType() == 267) || (param.getDataType().getBaseType() == 269)))) {
                    String userType = JdbcDataTypes.getBestJdbcDataTypeName(param.getDataType());
                    String compiledType = JdbcDataTypes.getBestJdbcDataTypeName(compiledParam.getDataType());
                    msg = "Design mode error:  The user designed parameter '" + param.getName() + "' has a data type of '" + userType + "' which does not match the actual parameter's data type: " + compiledType;
                }
            }

            if (msg != null) {
                if (reportError) {
                    if (sp.getImpactLevel() != 64 || !msg.equals(sp.getImpactMessage())) {
                        sp.setImpactLevel(64);
                        sp.setImpactMessage(msg);
                    }
                }

                return false;
            }
        }

        return true;
    }

    public static boolean hasArray(DataType dt) {
        switch (dt.getBaseType()) {
            // For base type 4098 the value is read as a RecordDataType, and its elements are
            // searched recursively, so nesting at any depth is found. Base type 4100 is true at
            // once. Every other base type is false.
            case 4098: {
                RecordDataType rdt = (RecordDataType) dt;
                for (int j = 0; j < rdt.getNumElements(); j++) {
                    RecordElement element = rdt.getElement(j);
                    if (hasArray(element.getDataType())) {
                        return true;
                    }
                }
                break;
            }
            case 4100: {
                return true;
            }
        }
        return false;
    }

    private static boolean checkExistenceOfResourceDependencies(RepositoryConnection repoConn, Resource resource) {
        List dependecies = resource.getDependencies();
        Iterator it = dependecies.iterator();
        while (it.hasNext()) {
            Dependency dep = (Dependency) it.next();
            // Stops at the first dependency that cannot be found with its path and type, and sets
            // impact level 8 unconditionally. Later dependencies are not examined.
            if (repoConn.getResource(dep.getPath(), dep.getType()) == null) {
                resource.setImpactLevel(8);
                resource.setImpactMessage("The resource " + dep.getPath() + " does not exist or is not of the expected type.");
                return false;
            }
        }

        return true;
    }

    private static boolean checkCacheConfig(RepositoryConnection repoConn, Resource resource) {
        if (!CacheApi.isCacheConfigured(resource)) {
            return false;
        }

        // The message is computed before the enabled check, so the signature and mapping checks
        // run even for a disabled cache.
        String message = getCheckCacheConfigMessage(repoConn, resource, true, true);

        if (!CacheApi.isCacheEnabled(resource)) {
            return false;
        }

        // True means a cache error was found and recorded. False covers no cache, a disabled cache
        // and no error. A previously recorded impact is not cleared on false.
        if (message != null) {
            if (resource.getImpactLevel() != 64 || !message.equals(resource.getImpactMessage())) {
                resource.setImpactLevel(64);
                resource.setImpactMessage(message);
            }

            // an error was detected in the cache configuration
            return true;
        }

        return false;
    }

    private static Boolean checkCacheConfig_NEW(RepositoryConnection repoConn, Resource resource) {
        if (!CacheApi.isCacheConfigured(resource)) {
            return null;
        }

        String message = getCheckCacheConfigMessage(repoConn, resource, true, true);

        if (!CacheApi.isCacheEnabled(resource)) {
            return null;
        }

        if (message != null) {
            // Null means no cache error was found, including when no cache is configured or the
            // cache is disabled.
            return impactError(resource, 64, message);
        }

        return null;
    }

    public static String getCheckCacheConfigMessage(RepositoryConnection repoConn, Resource resource, boolean correctLastTracking, boolean correctTargetMap) {
        String result = null;

        String path = resource.getPath().toString();
        // Checked before any CacheApi call. For example, a 256-character path fails here, and its
        // message carries the path and the 255 limit.
        if (path.length() > 255) {
            result = ApiResources.getBundleMessage(9901179,
                    new Object[]{path, Integer.valueOf(255)});
            return result;
        }

        // Each check runs only if the previous ones passed. The first non-null message is
        // returned.
        result = CacheApi.checkResourceSignature(repoConn, resource);
        if (result != null) {
            return result;
        }

        result = CacheApi.checkResourceDataSourceConfig(repoConn, resource, true);
        if (result != null) {
            return result;
        }

        result = CacheApi.checkCompatibleMapping(repoConn, resource);
        if (result != null) {
            return result;
        }

        // Null from here means every check passed.
        return CacheApi.checkIndexes(repoConn, resource);
    }

    public static List getReferenceDependencies(RepositoryConnection repoConn, Resource resource) {
        List references = new ArrayList();

        if (resource.getType() == 2) {
            Table table = (Table) resource;
            for (int i = 0; i < table.getNumColumns(); i++) {
                Column col = table.getColumn(i);
                getReferenceTypes(col.getDataType(), references);
            }
        } else if (resource.getType() == 3) {
            for (int i = 0; i < ((Procedure) resource).getNumParameters(); i++) {
                Parameter param = ((Procedure) resource).getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
        }

        // With no reference types the impact check is skipped and an empty list is returned. Null
        // is returned only when checkReferenceImpact reports failure.
        if (references.size() > 0) {
            if (!checkReferenceImpact(repoConn, resource, references)) {
                return null;
            }
        }

        return references;
    }

    private static Boolean addReferenceDependencies(Resource resource) {
        List references = new ArrayList();

        if (resource.getType() == 2) {
            Table table = (Table) resource;
            for (int i = 0; i < table.getNumColumns(); i++) {
                Column col = table.getColumn(i);
                getReferenceTypes(col.getDataType(), references);
            }
        } else if (resource.getType() == 3) {
            for (int i = 0; i < ((Procedure) resource).getNumParameters(); i++) {
                Parameter param = ((Procedure) resource).getParameter(i);
                getReferenceTypes(param.getDataType(), references);
            }
        }

        // Null means the resource has no reference types to check.
        if (references.size() == 0) {
            return null;
        }

        return checkReferenceImpact_NEW(resource, references);
    }

    private static List<Dependency> getCacheDependencies(RepositoryConnection repoConn, Resource resource) {
        // Null means no cache is configured. Otherwise a list is returned, possibly empty.
        if (!CacheApi.isCacheConfigured(resource)) {
            return null;
        }

        List<Dependency> result = new ArrayList<Dependency>();
        try {
            // check for existence of storage source
            Path p = new Path(CacheApi.getStorageSource(resource));
            Resource storageSource = null;
            try {
                storageSource = repoConn.getResource(p, (short) 8, 1);
            } catch (Exception ex) {
            }
            if (storageSource != null) {
                result.add(Dependency.create(storageSource));
            } else {
                // A missing storage source is still listed, as a path-only dependency. If the Path
                // itself cannot be built, the outer catch drops the entry silently.
                result.add(new Dependency((short) 8, p, null));
            }
        } catch (Exception ex) {
        }

        // storage targets are not checked for cache policies
        if (!CacheGroupApi.isCachePolicy(resource)) {
            // check for existence of storage targets
            Map targets = CacheApi.getStorageTargets(resource);
            Iterator ii = targets.values().iterator();
            while (ii.hasNext()) {
                String path = (String) ii.next();
                try {
                    Path p = new Path(path);
                    Resource target = null;
                    try {
                        target = repoConn.getResource(p, (short) 2, 1);
                    } catch (Exception ex) {
                    }
                    if (target != null) {
                        result.add(Dependency.create(target));
                    } else {
                        // A missing target is recorded by path and type only. A bad path string
                        // drops just that target and the loop goes on.
                        result.add(new Dependency((short) 2, p, null));
                    }
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    private static Boolean addCacheDependencies_NEW(Resource resource) {
        RepositoryConnection repoConn = resource.getConnection();

        // This is evaluated before the configuration check, so it runs even when no cache is
        // configured.
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);

        if (!CacheApi.isCacheConfigured(resource)) {
            return null;
        }

        // check for existence of storage source
        Path p = new Path(CacheApi.getStorageSource(resource));
        // The dependency is added before the existence check, so a missing storage source is still
        // recorded as a dependency before the error is returned.
        if (recomputeDependencies) {
            resource.addDependency(new Dependency((short) 8, p));
        }

        Resource storageSource = repoConn.getResource(p, (short) 8);
        if (storageSource == null) {
            return impactError(resource, 8, "The resource '" + p + "' does not exist");
        }

        // storage targets are not checked for cache policies
        if (CacheGroupApi.isCachePolicy(resource)) {
            return null;
        }

        // check for existence of storage targets
        Map targets = CacheApi.getStorageTargets(resource);

        Iterator ii = targets.values().iterator();
        while (ii.hasNext()) {
            String path = (String) ii.next();
            if (recomputeDependencies) {
                resource.addDependency(new Dependency((short) 2, new Path(path)));
            }

            Resource target = repoConn.getResource(new Path(path), (short) 2);
            if (target == null) {
                // Stops at the first missing target. Targets after it are neither added as
                // dependencies nor checked.
                return impactError(resource, 8, "The resource '" + path + "' does not exist");
            }
        }

        return null;
    }

    public static void testImpactOfHostnameChange(RepositoryConnection repoConn, String hostname) {
        // The hostname is not used. Every VirtualWsdl source is rechecked.
        testImpactOfLegacyWebService(repoConn);
    }

    public static void testImpactOfLegacyWebService(RepositoryConnection repoConn) {
        List wsdlSources = repoConn.getResourcesByType((short) 8, (short) -300);
        Iterator it = wsdlSources.iterator();
        while (it.hasNext()) {
            WsDefinitions wsDefs = (WsDefinitions) it.next();
            // only check VirtualWsdl sources, i.e., Composite Data Services
            if (!"VirtualWsdl".equals(wsDefs.getAttribute("type"))) {
                continue;
            }
            // check Definitions for validity
            WsdlDefinitionSetBuilder builder = WsdlDefinitionSetBuilderFactory.newInstance();
            builder.setMdDefinition(wsDefs);
            try {
                builder.buildDefinitionSet();
            } catch (Exception e) {
                DefinitionSet defSet = (DefinitionSet) wsDefs.getMetadata("Definitions", (short) 10);
                if (defSet == null) {
                    defSet = (DefinitionSet) wsDefs.createMetadata("Definitions", (short) 10, (short) -124);
                }

                // Only a resource with impact level 0 gets level 2. An impact already recorded,
                // from this pass or an earlier one, keeps its own message.
                if (defSet.getImpactLevel() == 0) {
                    defSet.setImpactLevel(2);
                    String msg = e.getMessage();
                    // A failure without a message is logged with its stack trace, and the resource
                    // gets generic text instead of the null.
                    if (msg == null) {
                        msg = "Internal error. Check server log.";
                        logger.log("Error regenerating WSDL for Composite Data Service", e);
                    }
                    defSet.setImpactMessage("Error generating WSDL definition set: " + msg);
                }
            }

            // re-check the data source impact and, on change, its dependents

            boolean impactChanged = false;
            // This runs whether or not the definition set was built. Dependents are rechecked only
            // when the data source impact changed.
            impactChanged = testDataSourceImpact(repoConn, wsDefs);
            if (impactChanged) // check the dependent resources
            {
                checkDependents(repoConn, wsDefs);
            }
        }
    }

    public static boolean checkForeignKeys(RepositoryConnection repoConn, Table table, Collection requiredDeps) {
        String message = null;
        List<Dependency> oldDeps = table.getDependencies();
        Iterator it = table.getForeignKeyNames(); // get a list of foreign keys names
        while (it.hasNext()) {
            ForeignKey fk = table.getForeignKey((String) (it.next()));
            String pkTableName = fk.getPrimaryKeyTableName(); // verify that primary key table exist
            if (pkTableName == null || pkTableName.length() == 0) {
                message = ApiResources.getBundleMessage(9906401, new Object[]{table.getPath(), fk.getName()});
            }
            Path pkTableNamePath = new Path(pkTableName);
            Table pkTable = (Table) repoConn.getResource(pkTableNamePath, (short) 2);
            if (pkTable == null) {
                // add proper dependency
                boolean found = false;
                // Existing dependency objects with the same path and type 2 are reused. A new one
                // is made only when none exists.
                for (Dependency d : oldDeps) {
                    if (d.getPath().equals(pkTableNamePath) && d.getType() == 2) {
                        requiredDeps.add(d);
                        found = true;
                    }
                }
                if (!found) {
                    requiredDeps.add(new Dependency((short) 2, pkTableNamePath));
                }

                if (message == null) {
                    message = ApiResources.getBundleMessage(9906402, new Object[]{
                            table.getPath(),
                            fk.getName(),
                            pkTableName});
                }

                // A non-zero data source id also requires that data source, in addition to the
                // parent.
                if (table.getDatasourceId()!= 0) {
                    requiredDeps.add(Dependency.create(repoConn, table.getDatasourceId()));
                    requiredDeps.add(Dependency.create(table.getParent()));
                } else {
                    requiredDeps.add(Dependency.create(table.getParent()));
                }
            } else {
                // for self-referencing primary key tables, skip requiring the table as it's dependencies.
                if (table.getPath().equals(pkTableNamePath)) {
                    if (table.getDatasourceId()!= 0) {
                        requiredDeps.add(Dependency.create(repoConn, table.getDatasourceId()));
                    }
                } else {
                    requiredDeps.add(Dependency.create(pkTable));
                }
            }

            String pkName = null;
            // Once a message is set, the later checks for this key are skipped, and so are the
            // checks for every later key. The loop still runs to the end so that requiredDeps
            // collects the dependencies of every foreign key. Only the first message is recorded.
            if (message == null) {
                pkName = fk.getPrimaryKeyName(); // verify that primary key name was specified
                if (pkName == null || pkName.length() == 0) {
                    message = ApiResources.getBundleMessage(9906403, new Object[]{table.getPath(), fk.getName()});
                }
            }

            Index pk = null;
            if (message == null) {
                // pkTable is non-null here, because a null pkTable always sets message above.
                // pkName is non-null too, because the check just before only leaves message null
                // when pkName has text.
                pk = pkTable.getIndex(pkName); // verify that primary key exist
                                               // and is an index of PK type
                if (pk == null || pk.getIndexType() != 5) {
                    message = ApiResources.getBundleMessage(9906404, new Object[]{table.getPath(), fk.getName(), pkTableName, pkName});
                }
            }

            if (message == null) { // verify that foreign key columns are present
                // and primary key exposes these columns
                for (int i = 0; i < fk.getNumColumns(); i++) {
                    String fkColName = fk.getForeignKeyColumnName(i);
                    String pkColName = fk.getPrimaryKeyColumnName(i);
                    if (fkColName == null || pkColName == null) {
                        message = ApiResources.getBundleMessage(9906405, new Object[]{table.getPath(), fk.getName(), Integer.valueOf(i)});
                        break;
                    }
                    Column fkCol = table.getColumn(fkColName);
                    if (fkCol == null) {
                        message = ApiResources.getBundleMessage(9906406, new Object[]{table.getPath(), fk.getName(), fkColName});
                        break;
                    }

                    boolean found = false;
                    for (int j = 0; j < pk.getNumColumns(); j++) {
                        if (pkColName.equals(pk.getColumnName(j))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        message = ApiResources.getBundleMessage(9906407, new Object[]{table.getPath(), fk.getName(), pkColName, pkName});
                        break;
                    }
                    // This uses the same message as a column missing from the index, so both cases
                    // read alike.
                    Column pkCol = pkTable.getColumn(pkColName);
                    if (pkCol == null) {
                        message = ApiResources.getBundleMessage(9906407, new Object[]{table.getPath(), fk.getName(), pkColName, pkName});
                        break;
                    }

                    DataType fkType = fkCol.getDataType();
                    DataType pkType = pkCol.getDataType();

                    if (!DataTypeComparator.isComparableToWithEquals(fkType, pkType)) {
                        message = ApiResources.getBundleMessage(9906408, new Object[]{table.getPath(), fk.getName(), fkColName, pkColName, Integer.valueOf(i)});
                        break;
                    }
                }
            }
        }

        // Returns true only when the recorded impact changed. An identical message already present
        // gives false, and a clean pass leaves any earlier impact in place.
        if (message != null) {
            if (table.getImpactLevel() != 64 || !message.equals(table.getImpactMessage())) {
                table.setImpactLevel(64);
                table.setImpactMessage(message);
                return true;
            }
        }
        return false;
    }

    public static boolean checkIndex(RepositoryConnection repoConn, Table table) {
        // While IS_DISABLE is set, no index is checked and no impact is written.
        if (IS_DISABLE)
            return false;

        Index indx = null;

        Iterator<String> it = table.getIndexNames();
        if (it != null) {
            while (it.hasNext()) {

                indx = table.getIndex(it.next());
                if (indx != null) {
                    int nIndxCol = indx.getNumColumns();
                    // An index without columns is reported with an empty column name as the third
                    // argument.
                    if (nIndxCol == 0) { // index without columns
                        setMessage(table, 9901125, new Object[]{indx.getName(), table.getPath(), ""});
                        // Returns true even when setMessage found the same impact already
                        // recorded.
                        return true;
                    } else {
                        for (int i = 0; i < nIndxCol; i++) { // every index column must exist in the table
                            String indxColName = indx.getColumnName(i);
                            if (table.getColumn(indxColName) == null) {
                                setMessage(table, 9901125, new Object[]{indx.getName(), table.getPath(), indxColName});
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean setMessage(Table table, int msgId, Object[] args) {
        String message = ApiResources.getBundleMessage(msgId, args);
        return setImpact(64, message, table);
    }

    private static boolean setImpact(int level, String message, Resource resource) {
        // Null messages compare equal here, so a null message at the same level counts as
        // unchanged. Returns true only when something was written.
        if (resource.getImpactLevel() == level && ComparisonPrimitives.nullEquals(resource.getImpactMessage(), message)) {
            return false;
        }

        resource.setImpactLevel(level);
        resource.setImpactMessage(message);
        return true;
    }
}
/* End of ImpactApi.java */
