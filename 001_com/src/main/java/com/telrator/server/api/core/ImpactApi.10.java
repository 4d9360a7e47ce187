package com.telrator.server.api.core;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.WSPipelineStep;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Old-style tests return true when the resource's impact level or message changed. The _NEW
 * variants return null when no check decided anything, and otherwise the Boolean from impactError.
 * Callers stop at the first non-null result. The _NEW variants do not consult IS_DISABLE.
 */
public class ImpactApi implements AuthorizationConstants {

   /*****************************************************************
    * Methods for validating resources for impact.
    * 
    * Each method validates the specified resource and sets the
    * impact level and the impact message on the resource.
    * 
    *****************************************************************/
   public static boolean IS_DISABLE = false;
   static Logger logger = Logger.getLogger(ImpactApi.class.getName());

   /**
    * Checks a data service port for duplicate JMS destinations and for missing connectors.
    * 
    * @param repoConn repository connection
    * @param port the port to check
    * @return true if the impact changed
    */
   public static boolean testDataServicePortImpact(RepositoryConnection repoConn, WsPort port) {
      // While IS_DISABLE is set, the test reports "no change" and leaves the port and its
      // dependencies untouched.
      if (IS_DISABLE)
         return false;
      // SOAP/HTTP ports are not checked
      if ("http://schemas.xmlsoap.org/soap/http".equals(port.getBindingProfileType())) 
         return false;

      // check for duplicate JMS endpoints
      List resources = repoConn.getResourcesByType((short) 1, (short) -302);
      Iterator itr = resources.iterator();
      while (itr.hasNext()) {
         WsPort otherPort = (WsPort) itr.next();
         // only care about system ports that are JMS bindings
         if (otherPort.getPath().startsWith(NamespaceConstants.PATH_SERVICES) && !otherPort.getPath().equals(port.getPath()) &&
               isJMSPort(otherPort)) {
            if (null != port.getBindingProperty() && null != otherPort.getBindingProperty() && null != port.getBindingProperty()) {
               String myDestType = (String) port.getBindingProperty().get("bindingPropertyDestinationType");
               String otherDestType = (String) otherPort.getBindingProperty().get("bindingPropertyDestinationType");
               String myDestName = (String) port.getBindingProperty().get("bindingPropertyTargetAddress");
               String otherDestName = (String) otherPort.getBindingProperty().get("bindingPropertyTargetAddress");
               if (myDestType != null && myDestType.equals(otherDestType) && myDestName != null && myDestName.equals(otherDestName)) {
                  String msg = "Duplicate destination address found in port " + otherPort.getPath();
                  // The first duplicate found ends the test, so the dependency updates below are
                  // skipped for this call.
                  return impactError(port, 32, msg);
               }
            }
         }
      }

      // always at least depend on the system default
      port.addDependency(new Dependency((short) 1, ApiConstants.PATH_SYSTEM_CONNECTOR));

      // found any connections that are broken?
      String connector = port.getConnector();
      boolean isConnectorGroup = port.isConnectorGroup();
      if (connector == null || "".equals(connector)) 
         return impactError(port, 0, null);

      // connector or connector group may not exist
      if (isConnectorGroup) {
         List<Connector> list = ResourceApi.getConnectorGroup(repoConn, connector, false);
         if (list != null && !list.isEmpty()) {
            // This also drops the system connector dependency added above, so a grouped port
            // depends only on the group's members.
            port.removeDependencies();
            Iterator ci = list.iterator();
            while (ci.hasNext()) {
               Connector conn = (Connector) ci.next();
               port.addDependency(new Dependency((short) 1, conn.getPath()));
            }
            return impactError(port, 0, null);
         } else {
            return impactError(port, 8, "Connector group \"" + connector + "\" does not exist.");
         }
      }

      // single connector
      Connector c = ResourceApi.getConnector(repoConn, connector, false);
      if (null == c) {
         return impactError(port, 8, "Connector \"" + connector + "\" does not exist.");
      } else {
         // As for groups, the single connector replaces the system connector dependency instead of
         // joining it.
         port.removeDependencies();
         port.addDependency(new Dependency((short) 1, c.getPath()));
      }
      
      // A dirty connector reports a change but leaves the port's current impact as it is. Only a
      // clean connector clears the impact.
      if (c.isDirty()) {
         return true;
      }
      return impactError(port, 0, null);
   }

   /**
    * Returns null when the port passes, or when the SOAP/HTTP binding or an empty connector means
    * there is nothing to check. Dependencies are only added when recomputeDependencies says so.
    */
   public static Boolean testDataServicePortImpact_NEW(WsPort port) {
      RepositoryConnection repoConn = port.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(port);
      // SOAP/HTTP ports are not checked
      if ("http://schemas.xmlsoap.org/soap/http".equals(port.getBindingProfileType())) 
         return null;

      // check for duplicate JMS endpoints
      List resources = repoConn.getResourcesByType((short) 1, (short) -302);
      Iterator itr = resources.iterator();
      while (itr.hasNext()) {
         WsPort otherPort = (WsPort) itr.next();
         // only care about system ports that are JMS bindings
         if (otherPort.getPath().startsWith(NamespaceConstants.PATH_SERVICES) && !otherPort.getPath().equals(port.getPath()) &&
               isJMSPort(otherPort)) {
            if (null != port.getBindingProperty() && null != otherPort.getBindingProperty() && null != port.getBindingProperty()) {
               String myDestType = (String) port.getBindingProperty().get("bindingPropertyDestinationType");
               String otherDestType = (String) otherPort.getBindingProperty().get("bindingPropertyDestinationType");
               String myDestName = (String) port.getBindingProperty().get("bindingPropertyTargetAddress");
               String otherDestName = (String) otherPort.getBindingProperty().get("bindingPropertyTargetAddress");
               if (myDestType != null && myDestType.equals(otherDestType) && myDestName != null && myDestName.equals(otherDestName)) {
                  String msg = "Duplicate destination address found in port " + otherPort.getPath();
                  return impactError(port, 32, msg);
               }
            }
         }
      }

      // Nothing is removed here, so connector dependencies below are added next to the system
      // connector rather than replacing it.
      if (recomputeDependencies) {
         // always at least depend on the system default
         port.addDependency(new Dependency((short) 1, ApiConstants.PATH_SYSTEM_CONNECTOR));
      }

      // found any connections that are broken?
      String connector = port.getConnector();
      if (StringPrimitives.isNullOrEmpty(connector))
         return null;

      // connector or connector group may not exist
      if (port.isConnectorGroup()) {
         List<Connector> list = ResourceApi.getConnectorGroup(repoConn, connector, false);
         if (list == null || list.isEmpty()) {
            return impactError(port, 8, "Connector group \"" + connector + "\" does not exist.");
         }
         if (recomputeDependencies) {
            for (Connector conn : list) {
               port.addDependency(new Dependency((short) 1, conn.getPath()));
            }
         }
      } else {
         if (recomputeDependencies) {
            // The dependency is added by path before the lookup, so it is recorded even when the
            // connector does not exist yet.
            port.addDependency(new Dependency((short) 1, new Path(connector)));
         }
         // single connector
         Connector c = ResourceApi.getConnector(repoConn, connector, false);
         if (null == c) {
            return impactError(port, 8, "Connector \"" + connector + "\" does not exist.");
         }
      }
      return null;
   }

   /**
    * Dependencies are rebuilt only for a dirty resource, but the step checks below always run.
    * Returns true only when an impact was set or cleared.
    */
   private static boolean testWSPipelineImpact(RepositoryConnection repoConn, Resource resource, WSPipelineStep[] inputPipeline, WSPipelineStep[] outputPipeline) {
      if (IS_DISABLE)
         return false;
      String oldImpactMessage = resource.getImpactMessage();
      int oldImpactLevel = resource.getImpactLevel();
      List allSteps = new ArrayList();
      if (inputPipeline != null)
         allSteps.addAll(Arrays.asList(inputPipeline));
      if (outputPipeline != null)
         allSteps.addAll(Arrays.asList(outputPipeline));
      int impactLevel;
      String msg;

      if (resource.isDirty()) {
         List curDeps = resource.getDependencies();
         List newDeps = new ArrayList();

         Iterator itr = allSteps.iterator();
         while (itr.hasNext()) {
            WSPipelineStep step = (WSPipelineStep) itr.next();
            if (step != null && step.procedurePath != null) {
               Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
               if (proc != null) {
                  newDeps.add(Dependency.create(proc));
               }
            }
         }
         Collection referenceDeps = getReferenceDependencies(repoConn, resource);
         if (referenceDeps != null) {
            newDeps.addAll(referenceDeps);
         }

         // An empty dependency list leaves the resource's current dependencies untouched.
         if (!newDeps.isEmpty()) {
            updateDependencies(resource, curDeps, newDeps);
            if (logger.isDebug()) {
               logger.debug("Dependencies updated");
            }
         }
      }

      Iterator itr = allSteps.iterator();
      while (itr.hasNext()) {
         WSPipelineStep step = (WSPipelineStep) itr.next();
         if (step != null && step.procedurePath != null) {
            Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
            if (proc == null) {
               impactLevel = 8;
               msg = "The procedure '" + step.procedurePath + "' does not exist.";
               return impactError(resource, impactLevel, msg);
            }

            int numParams = proc.getNumParameters();
            int numValues = (step.parameterValues != null) ? step.parameterValues.length : 0;
            // The first procedure parameter takes the XML document and each parameter value fills
            // one further parameter. With 2 parameterValues the procedure must declare exactly 3
            // parameters.
            if (numParams != numValues + 1) {
               impactLevel = 16;
               msg = "The procedure '" + step.procedurePath + "' has the wrong number of parameters.  " + "Expecting '" + (numValues + 1) + "' but got '" + numParams + "'.";
               return impactError(resource, impactLevel, msg);
            }

            for (int p = 0; p < numParams; p++) {
               Parameter param = proc.getParameter(p);

               if (p == 0) {
                  // First parameter must be XML
                  if (param.getDataType().getBaseType() != 269 || (param.getDirection() & 3) == 0) {
                     impactLevel = 16;
                     msg = "The first parameter of  procedure '" + step.procedurePath + "' must be an XML parameter with direction IN or INOUT.";
                     return impactError(resource, impactLevel, msg);
                  }
               } else {
                  // Pipeline procedures must have no output parameters
                  if (param.getDirection() == 4) {
                     impactLevel = 16;
                     msg = "The procedure '" + step.procedurePath + "' has an output parameter." + " Pipeline procedures may not have output parameters";
                     return impactError(resource, impactLevel, msg);
                  }
               }
            } // END for (int p = 0; p < numParams; p++)

         } else {
            impactLevel = 8;
            msg = "The input and/or output pipelines have null steps" + " or contain steps that have a null procedurePath";
            return impactError(resource, impactLevel, msg);
         }

      } // END while (itr.hasNext())

      // The resource was already unimpacted, so nothing changed.
      if (oldImpactMessage == null && oldImpactLevel == 0) {
         return false;
      }

      // All steps passed, so any earlier impact is cleared and reported as a change.
      resource.setImpactLevel(0);
      resource.setImpactMessage(null);
      return true;
   }

   private static Boolean testWSPipelineImpact_NEW(Resource resource, WSPipelineStep[] inputPipeline, WSPipelineStep[] outputPipeline) {
      RepositoryConnection repoConn = resource.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);
      List allSteps = new ArrayList();
      if (inputPipeline != null)
         allSteps.addAll(Arrays.asList(inputPipeline));
      if (outputPipeline != null)
         allSteps.addAll(Arrays.asList(outputPipeline));

      if (recomputeDependencies) {

         Iterator itr = allSteps.iterator();
         while (itr.hasNext()) {
            WSPipelineStep step = (WSPipelineStep) itr.next();
            if (step != null && step.procedurePath != null) {
               Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
               if (proc != null) {
                  resource.addDependency(Dependency.create(proc));
               } else {
                  // add proc by name
                  resource.addDependency(new Dependency((short) 3, new Path(step.procedurePath)));
               }
            }
         }

         // A non-null result means a reference check set the impact; the step checks are then
         // skipped.
         Boolean result = addReferenceDependencies(resource);
         if (result != null)
            return result;
      }
      String msg;
      Iterator itr = allSteps.iterator();
      while (itr.hasNext()) {
         WSPipelineStep step = (WSPipelineStep) itr.next();
         if (step != null && step.procedurePath != null) {
            Procedure proc = (Procedure) repoConn.getResource(new Path(step.procedurePath), (short) 3);
            if (proc == null) {
               msg = "The procedure '" + step.procedurePath + "' does not exist.";
               return impactError(resource, 8, msg);
            }

            int numParams = proc.getNumParameters();
            int numValues = (step.parameterValues != null) ? step.parameterValues.length : 0;
            if (numParams != numValues + 1) {
               msg = "The procedure '" + step.procedurePath + "' has the wrong number of parameters.  " + "Expecting '" + (numValues + 1) + "' but got '" + numParams + "'.";
               return impactError(resource, 16, msg);
            }

            for (int p = 0; p < numParams; p++) {
               Parameter param = proc.getParameter(p);

               if (p == 0) {
                  // First parameter must be XML
                  if (param.getDataType().getBaseType() != 269 || (param.getDirection() & 3) == 0) {
                     msg = "The first parameter of  procedure '" + step.procedurePath + "' must be an XML parameter with direction IN or INOUT.";
                     return impactError(resource, 16, msg);
                  }
               } else {
                  // Pipeline procedures must have no output parameters
                  if (param.getDirection() == 4) {
                     msg = "The procedure '" + step.procedurePath + "' has an output parameter." + " Pipeline procedures may not have output parameters";
                     return impactError(resource, 16, msg);
                  }
               }
            } // END for (int p = 0; p < numParams; p++)

         } else {
            msg = "The input and/or output pipelines have null steps" + " or contain steps that have a null procedurePath";
            return impactError(resource, 8, msg);
         }

      } // END while (itr.hasNext())

      return null;
   }

   /**
    * Dependencies are compared position by position. The same dependencies in a different order,
    * or with a different signature, cause a full replace.
    */
   private static void updateDependencies(Resource resource, List curDeps, List newDeps) {
      if (newDeps == null) {
         // need to remove existing dependencies?
         if (curDeps != null && curDeps.size() > 0)
            resource.removeDependencies();
      } else {
         boolean replaceDeps = false;
         if (newDeps.size() == curDeps.size()) {
            for (int i = 0; i < newDeps.size(); i++) {
               Dependency d1 = (Dependency) newDeps.get(i);
               Dependency d2 = (Dependency) curDeps.get(i);
               if (d2.compareTo(d1) != 0 || !DataTypeComparator.exactlyEquals(d1.getSignature(), d2.getSignature())) {
                  replaceDeps = true;
                  break;
               }
            }
         } else {
            replaceDeps = true;
         }
         if (replaceDeps) {
            resource.removeDependencies();
            for (int i = 0; i < newDeps.size(); i++) {
               resource.addDependency((Dependency) newDeps.get(i));
            }
         }
      }

   }

   public static boolean impactError(Resource resource, int impactLevel, String impactMessage) {
      // Both fields are written only when one differs. Calling this twice with the same level and
      // message returns true, then false. Level 0 with a null message is how callers clear an
      // impact.
      boolean impactChanged = impactLevel != resource.getImpactLevel()
            || !ComparisonPrimitives.nullEquals(impactMessage, resource.getImpactMessage());

      if (impactChanged) {
         resource.setImpactLevel(impactLevel);
         resource.setImpactMessage(impactMessage);
      }

      return impactChanged;
   }

   /**
    * Test a database table impact: its foreign keys and the generic table checks.
    *
    * @return true if impact changed
    */
   public static boolean testDatabaseTableImpact(RepositoryConnection repoConn, Table table) {
      if (IS_DISABLE)
         return false;
      List<Dependency> deps = new ArrayList<Dependency>();
      // Because of |= the generic checks always run, even when the foreign key check already
      // changed the impact. The list handed to checkForeignKeys becomes the starting dependency
      // set for the generic checks.
      boolean result = checkForeignKeys(repoConn, table, deps);
      result |= testGenericTableOrProcImpact(repoConn, table, deps);
      return result;
   }

   public static Boolean testDatabaseTableImpact_NEW(Table table) {
      return testGenericTableOrProcImpact_NEW(table);
   }

   public static boolean testGenericTableOrProcImpact(RepositoryConnection repoConn, Resource resource) {
      if (IS_DISABLE)
         return false;
      return testGenericTableOrProcImpact(repoConn, resource, Collections.EMPTY_LIST);
   }

   public static boolean testGenericTableOrProcImpact(RepositoryConnection repoConn, Resource resource, Collection<Dependency> deps) {
      if (IS_DISABLE)
         return false;
      String oldImpact = resource.getImpactMessage();
      if (resource.isDirty()) {
         // A set collapses duplicate dependencies collected from the caller, the cache and the
         // references.
         Set newDeps = new HashSet(deps);
         Collection cacheDeps = getCacheDependencies(repoConn, resource);
         if (cacheDeps != null) {
            newDeps.addAll(cacheDeps);
         }
         Collection referenceDeps = getReferenceDependencies(repoConn, resource);
         if (referenceDeps != null) {
            newDeps.addAll(referenceDeps);
         }
         // we always depend on the filter procs
         String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(resource);
         if (filterPolicyProcPaths.length > 0) {
            for (String path : filterPolicyProcPaths) {
               newDeps.add(new Dependency((short) 3, new Path(path), null));
            }
         }
         // each filter proc must exist and be unimpacted
         for (String filterProcPath : filterPolicyProcPaths) {
            Metadata m = repoConn.getResource(new Path(filterProcPath), (short) 3);
            // A missing or impacted filter procedure returns before setDependencies. The resource
            // keeps its old dependencies, the cache checks are skipped, and true is returned even
            // if this impact was already set.
            if (m==null || ((Resource)m).getImpactLevel() != 0) {
               resource.setImpactMessage("Security Filter Policy Procedure " + filterProcPath + " is missing or impacted.");
               resource.setImpactLevel(4);
               return true;
            }
         }
         resource.setDependencies(newDeps);
         
      }
      boolean changed = false;
      if (CacheApi.checkCachePrivs(repoConn, resource)) {
         changed = true;
      }
      if (checkCacheConfig(repoConn, resource)) {
         if (oldImpact != null && !oldImpact.equals(resource.getImpactMessage()))
            return changed;
         return true;
      } else if (oldImpact != null) {
         resource.setImpactLevel(0);
         resource.setImpactMessage(null);
         return true;
      }
      return changed;
   }
   
   public static Boolean testGenericTableOrProcImpact_NEW(Resource resource) {
      RepositoryConnection repoConn = resource.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);
      if (recomputeDependencies) {
         Boolean result = addCacheDependencies_NEW(resource);
         if (result != null)
            return result;
         result = addReferenceDependencies(resource);
         if (result != null)
            return result;
         // we always depend on the filter procs
         String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(resource);
         // Filter procedures are only checked when dependencies are recomputed.
         for (String filterPolicyProcPath : filterPolicyProcPaths) {
            if (recomputeDependencies) {
               resource.addDependency(new Dependency((short) 3, new Path(filterPolicyProcPath)));
            }
            Resource meta = repoConn.getResource(new Path(filterPolicyProcPath), (short) 3);
            if (meta==null || meta.getImpactLevel() != 0) {
               return impactError(resource, 4,
                     "Security Filter Policy Procedure " + filterPolicyProcPath + " is missing or impacted.");
            }
         }
      }
      // The privilege check's result is not used; the return value comes only from the cache
      // configuration check.
      CacheApi.checkCachePrivs(repoConn, resource);
      Boolean result = checkCacheConfig_NEW(repoConn, resource);
      return result;
   }

   public static boolean testChildTrigger(RepositoryConnection repoConn, Metadata meta) throws Exception {
      if (IS_DISABLE)
         return false;
      // The metadata must be a Resource, or the cast throws ClassCastException. The result
      // reflects the trigger's impact, not that of meta.
      Resource childTrigger = ((Resource) meta).getTrigger(false);
      if (childTrigger != null)
         return testImpact(repoConn, childTrigger);
      return false;
   }

   public static Boolean testChildTrigger_NEW(Metadata meta) {
      Trigger childTrigger = ((Resource) meta).getTrigger(false);
      if (childTrigger != null)
         return testTriggerImpact_NEW(childTrigger);
      return null;
   }

   /**
    * Make sure all associated references exist.
    * 
    * @param repoConn repository connection
    * @param resource the resource holding the references
    * @param references reference data types; resolved ones are replaced by their dependencies
    * @return false if a reference could not be resolved
    */
   private static boolean checkReferenceImpact(RepositoryConnection repoConn, Resource resource, Collection references) {
      if (IS_DISABLE)
         return false;
      if (references.isEmpty()) {
         return true;
      }
      DataType dt;
      String ref, typeName;
      Iterator i = references.iterator();
      Collection<Dependency> c = new HashSet<Dependency>();
      while (i.hasNext()) {
         dt = (DataType) i.next();
         ref = dt.getReferenceDefinitionSet();
         if (null != ref) {
            DefinitionSet defSet = null;
            Path p = new Path(ref);
            try {
               defSet = (DefinitionSet) repoConn.getResource(p, (short) 10, 1);
            } catch (RepositoryAuthException rae) {
               // Lacking access to the definition set is reported as level 16. The set is still
               // recorded as a dependency.
               String msg = "Unsufficent access to definition set:  '" + ref + "'.  Reason:  " + rae.getMessage();
               resource.setImpactLevel(16);
               resource.setImpactMessage(msg);
               // The helper avoids stacking a duplicate dependency when the same failure repeats.
               addDependency(p, (short) 10, resource);
               return false;
            }
            if (defSet == null) {
               String msg = "Unable to resolve definition set:  '" + ref + "'.";
               resource.setImpactLevel(16);
               resource.setImpactMessage(msg);
               addDependency(p, (short) 10, resource);
               return false;
            } else if (defSet.getId() == resource.getId()) {
               // this resource is the referenced definition set itself
               i.remove();
               continue;
            }
            typeName = dt.getReferenceType();

            // The type is looked up under the first definition kind, then under the second.
            // Resolution fails only if neither has it.
            Definition def = defSet.getDefinition(typeName, (short) -3908);
            if (def == null) {
               def = defSet.getDefinition(typeName, (short) -3907);
               if (def == null) {
                  String msg = "Unable to resolve definition set:  '" + ref + "', definition '" + typeName + "'.";
                  resource.setImpactLevel(16);
                  resource.setImpactMessage(msg);
                  resource.addDependency(Dependency.create(defSet));
                  return false;
               }
            }
            // everything found, take it off the list so we don't verify it again
            i.remove();
            c.add(Dependency.create(defSet));
         }
      }
      // These Dependency entries replace the DataType entries removed above.
      references.addAll(c);
      return true;
   }

   /**
    * Unlike checkReferenceImpact, this leaves the references collection unchanged. It reports a
    * failure at level 8 and returns null when every reference resolves or the collection is empty.
    */
   private static Boolean checkReferenceImpact_NEW(Resource resource, Collection references) {
      RepositoryConnection repoConn = resource.getConnection();
      boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(resource);
      if (references.isEmpty()) {
         return null;
      }
      DataType dt;
      String ref, typeName;
      Iterator i = references.iterator();
      while (i.hasNext()) {
         dt = (DataType) i.next();
         ref = dt.getReferenceDefinitionSet();
         if (null != ref) {
            Path p = new Path(ref);
            // A self-reference is detected by path here, where the other version compares ids.
            if (resource.getPath().equals(p)) {
               // this resource is the referenced definition set itself
               continue;
            }
            // The dependency is added before the lookup, so a missing definition set is still
            // tracked.
            if (recomputeDependencies) {
               // add dependency to referenced defn set
               resource.addDependency(new Dependency((short) 10, p));
            }
            DefinitionSet defSet = (DefinitionSet) repoConn.getResource(p,
                  (short) 10);
            if (defSet == null) {
               String msg = "Unable to resolve definition set:  '" + ref + "'.";
               return impactError(resource, 8, msg);
            }
            typeName = dt.getReferenceType();

            Definition def = defSet.getDefinition(typeName, (short) -3908);
            if (def == null) {
               def = defSet.getDefinition(typeName, (short) -3907);
               if (def == null) {
                  String msg = "Unable to resolve definition set:  '" + ref + "', definition '"
                        + typeName + "'.";
                  return impactError(resource, 8, msg);
               }
            }
         }
      }
      return null;
   }

   /**
    * Adds nothing when a dependency with the same path and type is already present.
    */
   private static void addDependency(Path p, short type, Resource r) {
      Iterator<Dependency> i = r.getDependencies().iterator();
      while (i.hasNext()) {
         Dependency d = i.next();
         if (d.getPath().equals(p) && type == d.getType()) {
            return;
         }
      }
      r.addDependency(new Dependency((short) 10, p));
   }

   private static void getReferenceTypes(DataType dt, Collection list) {
      // Only a non-empty reference definition set is collected.
      if (dt.getReferenceDefinitionSet() != null && dt.getReferenceDefinitionSet().length() > 0) {
         list.add(dt);
      }
      // For these two base types the value is treated as a RecordDataType. Each element is walked
      // recursively, so references nested at any depth are collected, the record's own reference
      // first.
      if (dt.getBaseType() == 4097 || dt.getBaseType() == 4098) {
         RecordDataType rdt = (RecordDataType) dt;
         for (int j = 0; j < rdt.getNumElements(); j++) {
            getReferenceTypes(rdt.getElement(j).getDataType(), list);
         }
      }
   }

}
