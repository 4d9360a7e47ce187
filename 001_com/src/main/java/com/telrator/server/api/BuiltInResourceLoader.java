/*
 * Fills a writable repository with the server's built-in procedures, system policies and
 * web-service definition sets, in two phases that loadAllResources runs in order:
 * loadApiResources, then loadRuntimeResources. Each phase looks up a target container by a path
 * constant and asks one of the private list builders for freshly constructed procedure instances.
 * It hands both to createProcedures, which creates one repository procedure per instance, copies
 * its parameters and impact state, and grants explicit privileges through the shared authzManager.
 * The API phase creates each schema definition set in its container before the operations that go
 * there. All of those schema sets share one entity resolver, which falls back to classpath .xsd
 * files chosen by namespace URI.
 */
package com.telrator.server.api;

import com.telrator.common.IO;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.ws.ImportUtils;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.policy.BuiltInPolicy;
import com.telrator.server.api.procedure.resource.CancelDataSourceReintrospectProcedure;
import com.telrator.server.api.procedure.resource.CancelResourceStatisticsProcedure;
import com.telrator.server.api.procedure.resource.ClearResourceCacheProcedure;
import com.telrator.server.api.procedure.resource.ClearResourceStatisticsProcedure;
import com.telrator.server.api.procedure.resource.CopyResourceProcedure;
import com.telrator.server.api.procedure.resource.CreateResourceCacheKeyProcedure;
import com.telrator.server.api.procedure.resource.ExecuteBasicTransformProcedure;
import com.telrator.server.api.procedure.resource.GetColumnDependenciesProcedure;
import com.telrator.server.api.procedure.resource.GetColumnReferencesProcedure;
import com.telrator.server.api.procedure.resource.GetDataSourceReintrospectReportProcedure;
import com.telrator.server.api.procedure.resource.GetResourceCacheStatusProcedure;
import com.telrator.server.api.procedure.resource.LoadResourceCacheStatusProcedure;
import com.telrator.server.api.procedure.resource.MoveResourceProcedure;
import com.telrator.server.api.procedure.resource.RefreshResourceCacheProcedure;
import com.telrator.server.api.procedure.resource.RefreshResourceCacheSynchronouslyProcedure;
import com.telrator.server.api.procedure.resource.RefreshResourceStatisticsProcedure;
import com.telrator.server.api.procedure.resource.ReintrospectDataSourceProcedure;
import com.telrator.server.api.procedure.resource.RenameResourceProcedure;
import com.telrator.server.api.procedure.resource.ResourceDefinitions;
import com.telrator.server.api.procedure.resource.ResourceExistsProcedure;
import com.telrator.server.api.procedure.resource.SendResultsInEMailProcedure;
import com.telrator.server.api.procedure.resource.SqlPerf;
import com.telrator.server.api.procedure.resource.TestAllDataSourceConnectionsProcedure;
import com.telrator.server.api.procedure.resource.TestDataSourceConnectionProcedure;
import com.telrator.server.api.procedure.resource.UpdateResourceCacheEnabledProcedure;
import com.telrator.server.api.procedure.resource.UpdateResourceCacheKeyStatusProcedure;
import com.telrator.server.api.procedure.resource.UpdateResourceEnabledProcedure;
import com.telrator.server.api.procedure.user.ClearAlternatePrincipalProcedure;
import com.telrator.server.api.procedure.user.SetAlternatePrincipalProcedure;
import com.telrator.server.api.procedure.user.SyncDomainProcedure;
import com.telrator.server.api.procedure.user.TestUserIdentityProcedure;
import com.telrator.server.api.procedure.user.UserDefinitions;
import com.telrator.server.api.runtime.debug.LogErrorProcedure;
import com.telrator.server.api.runtime.debug.LogProcedure;
import com.telrator.server.api.runtime.debug.PrintProcedure;
import com.telrator.server.api.runtime.jms.ClearJMSPropertiesProcedure;
import com.telrator.server.api.runtime.jms.JmsDefinitions;
import com.telrator.server.api.runtime.jms.SendJMSMapMessageProcedure;
import com.telrator.server.api.runtime.jms.SendJMSTextMessageProcedure;
import com.telrator.server.api.runtime.jms.SetJMSPropertiesProcedure;
import com.telrator.server.api.runtime.jms.SetJMSPropertyProcedure;
import com.telrator.server.api.runtime.services.AddUsernameTokenProcedure;
import com.telrator.server.api.runtime.services.CreateElementProcedure;
import com.telrator.server.api.runtime.services.DeleteElementProcedure;
import com.telrator.server.api.runtime.services.EncryptElementProcedure;
import com.telrator.server.api.runtime.services.LogMessageToFileProcedure;
import com.telrator.server.api.runtime.services.ProcessSecurityHeaderProcedure;
import com.telrator.server.api.runtime.services.SetEnvironmentFromNodeValueProcedure;
import com.telrator.server.api.runtime.services.SetNodeValueFromEnvironmentProcedure;
import com.telrator.server.api.runtime.services.SignElementProcedure;
import com.telrator.server.api.runtime.util.ClearAllDataSourceCredentialsProcedure;
import com.telrator.server.api.runtime.util.GenerateEventProcedure;
import com.telrator.server.api.runtime.util.GetEnvironmentProcedure;
import com.telrator.server.api.runtime.util.GetPropertyProcedure;
import com.telrator.server.api.runtime.util.PauseProcedure;
import com.telrator.server.api.runtime.util.SendEMailProcedure;
import com.telrator.server.api.runtime.util.SetDataSourceCredentialsProcedure;
import com.telrator.server.api.runtime.util.SetEnvironmentProcedure;
import com.telrator.server.api.runtime.util.SystemDefinitions;
import com.telrator.server.api.types.ExtendedSqlTypeDefinitions;
import com.telrator.server.api.types.SqlTypeDefinitions;
import com.telrator.server.api.types.XmlSchema2001Definitions;
import com.telrator.server.api.ws.archive.ArchiveSchema;
import com.telrator.server.api.ws.archive.CancelArchiveOperation;
import com.telrator.server.api.ws.archive.CreateExportArchiveOperation;
import com.telrator.server.api.ws.archive.CreateImportArchiveOperation;
import com.telrator.server.api.ws.archive.GetArchiveContentsOperation;
import com.telrator.server.api.ws.archive.GetArchiveExportDataOperation;
import com.telrator.server.api.ws.archive.GetArchiveExportSettingsOperation;
import com.telrator.server.api.ws.archive.GetArchiveImportReportOperation;
import com.telrator.server.api.ws.archive.GetArchiveImportSettingsOperation;
import com.telrator.server.api.ws.archive.PerformArchiveImportOperation;
import com.telrator.server.api.ws.archive.UpdateArchiveExportSettingsOperation;
import com.telrator.server.api.ws.archive.UpdateArchiveImportSettingsOperation;
import com.telrator.server.api.ws.common.CancelServerTaskOperation;
import com.telrator.server.api.ws.common.CommonSchema;
import com.telrator.server.api.ws.execute.CloseResultOperation;
import com.telrator.server.api.ws.execute.ExecuteNativeSqlOperation;
import com.telrator.server.api.ws.execute.ExecuteProcedureOperation;
import com.telrator.server.api.ws.execute.ExecuteSchema;
import com.telrator.server.api.ws.execute.ExecuteSqlOperation;
import com.telrator.server.api.ws.execute.ExecuteSqlScriptOperation;
import com.telrator.server.api.ws.execute.GetProceduralResultOperation;
import com.telrator.server.api.ws.execute.GetResourcePlan;
import com.telrator.server.api.ws.execute.GetResultSetPlan;
import com.telrator.server.api.ws.execute.GetSqlPlan;
import com.telrator.server.api.ws.execute.GetTabularResultOperation;
import com.telrator.server.api.ws.execute.ParseSqlQueryOperation;
import com.telrator.server.api.ws.resource.CancelDataSourceReintrospectOperation;
import com.telrator.server.api.ws.resource.CancelResourceStatisticsOperation;
import com.telrator.server.api.ws.resource.ChangeResourceOwnerOperation;
import com.telrator.server.api.ws.resource.ClearIntrospectableResourceIdCacheOperation;
import com.telrator.server.api.ws.resource.ClearResourceCacheOperation;
import com.telrator.server.api.ws.resource.ClearResourceStatisticsOperation;
import com.telrator.server.api.ws.resource.CopyResourceOperation;
import com.telrator.server.api.ws.resource.CopyResourcePrivilegesOperation;
import com.telrator.server.api.ws.resource.CopyResourcesOperation;
import com.telrator.server.api.ws.resource.CreateConnectorOperation;
import com.telrator.server.api.ws.resource.CreateCustomDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.CreateDataSourceOperation;
import com.telrator.server.api.ws.resource.CreateLinkOperation;
import com.telrator.server.api.ws.resource.CreateLinksRecursivelyOperation;
import com.telrator.server.api.ws.resource.CreateResourceOperation;
import com.telrator.server.api.ws.resource.DestroyConnectorOperation;
import com.telrator.server.api.ws.resource.DestroyCustomDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.DestroyResourceOperation;
import com.telrator.server.api.ws.resource.DestroyResourcesOperation;
import com.telrator.server.api.ws.resource.GetAllResourcesByPathOperation;
import com.telrator.server.api.ws.resource.GetAncestorResourcesOperation;
import com.telrator.server.api.ws.resource.GetCachedResourceStatisticsConfig;
import com.telrator.server.api.ws.resource.GetChildResourcesOperation;
import com.telrator.server.api.ws.resource.GetConnectorGroupNamesOperation;
import com.telrator.server.api.ws.resource.GetConnectorGroupOperation;
import com.telrator.server.api.ws.resource.GetConnectorsOperation;
import com.telrator.server.api.ws.resource.GetDataSourceAttributeDefsOperation;
import com.telrator.server.api.ws.resource.GetDataSourceChildResourcesOperation;
import com.telrator.server.api.ws.resource.GetDataSourceReintrospectResultOperation;
import com.telrator.server.api.ws.resource.GetDataSourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.GetDataSourceTypeAttributeDefsOperation;
import com.telrator.server.api.ws.resource.GetDataSourceTypeCustomCapabilitiesOperation;
import com.telrator.server.api.ws.resource.GetDataSourceTypesOperation;
import com.telrator.server.api.ws.resource.GetDependentResourcesOperation;
import com.telrator.server.api.ws.resource.GetExtendableDataSourceTypesOperation;
import com.telrator.server.api.ws.resource.GetIntrospectableResourceIdsResultOperation;
import com.telrator.server.api.ws.resource.GetIntrospectableResourceIdsTaskOperation;
import com.telrator.server.api.ws.resource.GetIntrospectedResourceIdsResultOperation;
import com.telrator.server.api.ws.resource.GetIntrospectedResourceIdsTaskOperation;
import com.telrator.server.api.ws.resource.GetIntrospectionAttributeDefsOperation;
import com.telrator.server.api.ws.resource.GetIntrospectionAttributesOperation;
import com.telrator.server.api.ws.resource.GetLockedResourcesOperation;
import com.telrator.server.api.ws.resource.GetMostRecentIntrospectionStatusOperation;
import com.telrator.server.api.ws.resource.GetParentDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.GetParentResourceOperation;
import com.telrator.server.api.ws.resource.GetResourceCacheConfigOperation;
import com.telrator.server.api.ws.resource.GetResourceOperation;
import com.telrator.server.api.ws.resource.GetResourcePrivilegesOperation;
import com.telrator.server.api.ws.resource.GetResourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.GetResourceUpdatesOperation;
import com.telrator.server.api.ws.resource.GetResourcesOperation;
import com.telrator.server.api.ws.resource.GetSOAProjectsOperation;
import com.telrator.server.api.ws.resource.GetTransformFunctionsOperation;
import com.telrator.server.api.ws.resource.GetUsedResourcesOperation;
import com.telrator.server.api.ws.resource.IntrospectResourcesResultOperation;
import com.telrator.server.api.ws.resource.IntrospectResourcesTaskOperation;
import com.telrator.server.api.ws.resource.LockResourceOperation;
import com.telrator.server.api.ws.resource.LockResourcesOperation;
import com.telrator.server.api.ws.resource.MoveResourceOperation;
import com.telrator.server.api.ws.resource.MoveResourcesOperation;
import com.telrator.server.api.ws.resource.RebindResourcesOperation;
import com.telrator.server.api.ws.resource.RefreshResourceCacheOperation;
import com.telrator.server.api.ws.resource.RefreshResourceStatisticsOperation;
import com.telrator.server.api.ws.resource.ReintrospectDataSourceOperation;
import com.telrator.server.api.ws.resource.RenameResourceOperation;
import com.telrator.server.api.ws.resource.ResourceExistsOperation;
import com.telrator.server.api.ws.resource.ResourceSchema;
import com.telrator.server.api.ws.resource.TestDataSourceConnectionOperation;
import com.telrator.server.api.ws.resource.UnlockResourceOperation;
import com.telrator.server.api.ws.resource.UnlockResourcesOperation;
import com.telrator.server.api.ws.resource.UpdateBasicTransformProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateCachedResourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.UpdateConnectorOperation;
import com.telrator.server.api.ws.resource.UpdateCustomDataSourceTypeOperation;
import com.telrator.server.api.ws.resource.UpdateDataServicePortOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceChildInfosOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceChildInfosWithFilterOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourcePortOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.UpdateDataSourceTypeCustomCapabilitiesOperation;
import com.telrator.server.api.ws.resource.UpdateDefinitionSetOperation;
import com.telrator.server.api.ws.resource.UpdateExternalSqlProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateImplementationContainerOperation;
import com.telrator.server.api.ws.resource.UpdateLinkOperation;
import com.telrator.server.api.ws.resource.UpdateResourceAnnotationOperation;
import com.telrator.server.api.ws.resource.UpdateResourceCacheConfigOperation;
import com.telrator.server.api.ws.resource.UpdateResourceEnabledOperation;
import com.telrator.server.api.ws.resource.UpdateResourcePrivilegesOperation;
import com.telrator.server.api.ws.resource.UpdateResourceStatisticsConfigOperation;
import com.telrator.server.api.ws.resource.UpdateResourcesOperation;
import com.telrator.server.api.ws.resource.UpdateSqlScriptProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateSqlTableOperation;
import com.telrator.server.api.ws.resource.UpdateStreamTransformProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateTransformProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateTriggerOperation;
import com.telrator.server.api.ws.resource.UpdateXQueryProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateXQueryTransformProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateXSLTProcedureOperation;
import com.telrator.server.api.ws.resource.UpdateXsltTransformProcedureOperation;
import com.telrator.server.api.ws.security.SecuritySchema;
import com.telrator.server.api.ws.security.pam.AddLoginModuleOperation;
import com.telrator.server.api.ws.security.pam.AddPrincipalMappingOperation;
import com.telrator.server.api.ws.security.pam.GetAvailableLoginModuleNamesOperation;
import com.telrator.server.api.ws.security.pam.GetGeneralSettingsOperation;
import com.telrator.server.api.ws.security.pam.GetLoginModuleDefaultPropertiesOperation;
import com.telrator.server.api.ws.security.pam.GetLoginModuleListOperation;
import com.telrator.server.api.ws.security.pam.GetLoginModuleOperation;
import com.telrator.server.api.ws.security.pam.GetPrincipalMappingListOperation;
import com.telrator.server.api.ws.security.pam.GetPrincipalMappingOperation;
import com.telrator.server.api.ws.security.pam.GetSecurityBundleListOperation;
import com.telrator.server.api.ws.security.pam.GetSecurityBundleOperation;
import com.telrator.server.api.ws.security.pam.RemoveLoginModuleOperation;
import com.telrator.server.api.ws.security.pam.RemovePrincipalMappingOperation;
import com.telrator.server.api.ws.security.pam.RemoveSecurityBundleOperation;
import com.telrator.server.api.ws.security.pam.UpdateGeneralSettingsOperation;
import com.telrator.server.api.ws.security.pam.UpdateLoginModuleListOperation;
import com.telrator.server.api.ws.security.pam.UpdateLoginModuleOperation;
import com.telrator.server.api.ws.security.pam.UpdatePrincipalMappingOperation;
import com.telrator.server.api.ws.security.pam.UpdateSecurityBundleOperation;
import com.telrator.server.api.ws.security.rbs.RbsAssignFilterPolicyOperation;
import com.telrator.server.api.ws.security.rbs.RbsDeleteFilterPolicyOperation;
import com.telrator.server.api.ws.security.rbs.RbsGetFilterPolicyListOperation;
import com.telrator.server.api.ws.security.rbs.RbsGetFilterPolicyOperation;
import com.telrator.server.api.ws.security.rbs.RbsIsEnabledOperation;
import com.telrator.server.api.ws.security.rbs.RbsSetEnabledOperation;
import com.telrator.server.api.ws.security.rbs.RbsWriteFilterPolicyOperation;
import com.telrator.server.api.ws.server.AddLicensesOperation;
import com.telrator.server.api.ws.server.CreateClusterOperation;
import com.telrator.server.api.ws.server.CreateDBHealthMonitorTableOperation;
import com.telrator.server.api.ws.server.GetClusterConfigOperation;
import com.telrator.server.api.ws.server.GetCreateDBHealthMonitorTableSQLOperation;
import com.telrator.server.api.ws.server.GetLicensesOperation;
import com.telrator.server.api.ws.server.GetServerActionsOperation;
import com.telrator.server.api.ws.server.GetServerAttributeDefChildrenOperation;
import com.telrator.server.api.ws.server.GetServerAttributeDefsOperation;
import com.telrator.server.api.ws.server.GetServerAttributesOperation;
import com.telrator.server.api.ws.server.GetServerNameOperation;
import com.telrator.server.api.ws.server.JoinClusterOperation;
import com.telrator.server.api.ws.server.PerformServerActionOperation;
import com.telrator.server.api.ws.server.RemoveFromClusterOperation;
import com.telrator.server.api.ws.server.RemoveLicensesOperation;
import com.telrator.server.api.ws.server.RepairClusterOperation;
import com.telrator.server.api.ws.server.ServerSchema;
import com.telrator.server.api.ws.server.UpdateClusterNameOperation;
import com.telrator.server.api.ws.server.UpdateServerAttributesOperation;
import com.telrator.server.api.ws.server.UpdateServerNameOperation;
import com.telrator.server.api.ws.session.BeginSessionOperation;
import com.telrator.server.api.ws.session.BeginTransactionOperation;
import com.telrator.server.api.ws.session.CloseSessionOperation;
import com.telrator.server.api.ws.session.CloseTransactionOperation;
import com.telrator.server.api.ws.session.GetServerInfoOperation;
import com.telrator.server.api.ws.session.SessionSchema;
import com.telrator.server.api.ws.user.AddUserToGroupsOperation;
import com.telrator.server.api.ws.user.AddUsersToGroupOperation;
import com.telrator.server.api.ws.user.CancelCreateDomainOperation;
import com.telrator.server.api.ws.user.CreateDomainOperation;
import com.telrator.server.api.ws.user.CreateGroupOperation;
import com.telrator.server.api.ws.user.CreateUserOperation;
import com.telrator.server.api.ws.user.DestroyDomainOperation;
import com.telrator.server.api.ws.user.DestroyGroupOperation;
import com.telrator.server.api.ws.user.DestroyUserOperation;
import com.telrator.server.api.ws.user.GetDomainGroupsOperation;
import com.telrator.server.api.ws.user.GetDomainTypeAttributeDefsOperation;
import com.telrator.server.api.ws.user.GetDomainTypesOperation;
import com.telrator.server.api.ws.user.GetDomainUsersOperation;
import com.telrator.server.api.ws.user.GetDomainsOperation;
import com.telrator.server.api.ws.user.GetGroupsByUserOperation;
import com.telrator.server.api.ws.user.GetGroupsOperation;
import com.telrator.server.api.ws.user.GetUserOperation;
import com.telrator.server.api.ws.user.GetUsersByGroupOperation;
import com.telrator.server.api.ws.user.GetUsersOperation;
import com.telrator.server.api.ws.user.RemoveUserFromGroupsOperation;
import com.telrator.server.api.ws.user.RemoveUsersFromGroupOperation;
import com.telrator.server.api.ws.user.UpdateDomainOperation;
import com.telrator.server.api.ws.user.UpdateGroupOperation;
import com.telrator.server.api.ws.user.UpdateUserLockStateOperation;
import com.telrator.server.api.ws.user.UpdateUserOperation;
import com.telrator.server.api.ws.user.UserSchema;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Policy;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlEntityResolver;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsSchema;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides methods for loading built-in resources for Composite.
 * Specifically, this will load built-in procedures, policies and definition sets
 * (web service schemas for the built-in apis).
 * <p>
 * Further, this class can load just the runtime built-in resources or the server
 * API built-in resources.
 */
public class BuiltInResourceLoader implements AuthorizationConstants, NamespaceConstants {
    /**
     * Class-wide logger. createProcedures and createPolicies log the target container and each
     * created item at debug level, and getServicesProcedures logs at info when one of its guarded
     * procedures cannot be constructed.
     */
    private static final Logger logger = Logger.getLogger(BuiltInResourceLoader.class);

    /**
     * Resolved once, when the class is initialized, and shared by every method here that grants
     * privileges. All procedures, policies and definition sets created by this class therefore go
     * through the same AuthorizationManager instance.
     */
    private static final AuthorizationManager authzManager = AuthorizationManager.Provider.getInstance();

    /***************************
     * Builtin procedure stuff *
     ***************************/

    private static List<BuiltInProcedure> getDebugProcedures() {
        // Builds a new list on every call, so each load gets freshly constructed procedure
        // instances. The order of the adds is the order in which createProcedures creates the
        // repository procedures inside the debug container.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new LogProcedure());
        list.add(new LogErrorProcedure());
        list.add(new PrintProcedure());

        return list;
    }

    private static List<BuiltInProcedure> getJmsProcedures() {
        // loadRuntimeResources passes this list together with the container found at PATH_LIB_JMS.
        // It holds five newly constructed JMS procedure instances.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new SetJMSPropertyProcedure());
        list.add(new SetJMSPropertiesProcedure());
        list.add(new ClearJMSPropertiesProcedure());
        list.add(new SendJMSTextMessageProcedure());
        list.add(new SendJMSMapMessageProcedure());

        return list;
    }

    private static List<BuiltInProcedure> getUtilProcedures() {
        // Mixes general-purpose procedures with the same five JMS procedure classes that
        // getJmsProcedures returns, each newly constructed here. Because this list is passed with
        // the util container, createProcedures creates those JMS procedures a second time, under
        // util as well as under jms.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new PauseProcedure());
        list.add(new GenerateEventProcedure());
        list.add(new GetEnvironmentProcedure());
        list.add(new GetPropertyProcedure());
        list.add(new SetEnvironmentProcedure());
        list.add(new SetDataSourceCredentialsProcedure());
        list.add(new ClearAllDataSourceCredentialsProcedure());
        list.add(new SendEMailProcedure());
        // These five JMS entries are separate instances from the ones in getJmsProcedures, so the
        // two containers never share a procedure object.
        list.add(new SetJMSPropertyProcedure());
        list.add(new ClearJMSPropertiesProcedure());
        list.add(new SendJMSTextMessageProcedure());
        list.add(new SendJMSMapMessageProcedure());
        list.add(new SetJMSPropertiesProcedure());

        return list;
    }

    private static List<BuiltInProcedure> getServicesProcedures() {
        // The constructors wrapped in try blocks are optional. If constructing one throws
        // anything, including an Error such as a class-loading failure, the catch logs at info and
        // the list is returned without that entry, so the rest of the services procedures still
        // load.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new CreateElementProcedure());
        list.add(new DeleteElementProcedure());
        // These procedures can fail to load when the server encryption strength is weak
        try {
            // If construction throws, list.add is never reached, so the list simply has one entry
            // fewer; no placeholder is added.
            list.add(new SignElementProcedure());
        } catch(Throwable t) {
            // The caught Throwable is not passed to the logger, so only this fixed message reaches
            // the log, whatever the actual cause was.
            logger.info("Unable to load SignElementProcedure because server encryption mode strength is weak.");
        }
        try {
            // Guarded the same way as SignElementProcedure. A failure here does not affect entries
            // added before or after it.
            list.add(new EncryptElementProcedure());
        } catch (Throwable t) {
            logger.info("Unable to load EncryptElementProcedure because server encryption mode strength is weak.");
        }
        try {
            // Also optional. The unguarded adds that follow still run even when this one is
            // skipped.
            list.add(new ProcessSecurityHeaderProcedure());
        } catch (Throwable t) {
            logger.info("Unable to load ProcessSecurityHeaderProcedure because server encryption mode strength is weak.");
        }
        // These three, like CreateElementProcedure and DeleteElementProcedure above, are added
        // without a guard. A failure constructing any of them propagates out of this method and
        // aborts the whole runtime phase.
        list.add(new SetNodeValueFromEnvironmentProcedure());
        list.add(new SetEnvironmentFromNodeValueProcedure());
        list.add(new LogMessageToFileProcedure());
        try {
            // This is the last guarded entry, so a skipped AddUsernameTokenProcedure only shortens
            // the end of the list.
            list.add(new AddUsernameTokenProcedure());
        } catch (Throwable t) {
            logger.info("Unable to load AddUsernameTokenProcedure because server encryption mode strength is weak.");
        }

        return list;
    }

    private static List<BuiltInProcedure> getResourceProcedures() {
        // Resource procedures that the API phase creates under PATH_LIB_RESOURCE. Creation order
        // follows the list, not the alphabet; for example, GetResourceCacheStatusProcedure is
        // created before GetColumnDependenciesProcedure.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new CancelDataSourceReintrospectProcedure());
        list.add(new CancelResourceStatisticsProcedure());
        list.add(new ClearResourceCacheProcedure());
        list.add(new ClearResourceStatisticsProcedure());
        list.add(new CopyResourceProcedure());
        list.add(new CreateResourceCacheKeyProcedure());
        list.add(new GetResourceCacheStatusProcedure());
        list.add(new GetColumnDependenciesProcedure());
        list.add(new ExecuteBasicTransformProcedure());
        list.add(new GetColumnReferencesProcedure());
        list.add(new GetDataSourceReintrospectReportProcedure());
        list.add(new LoadResourceCacheStatusProcedure());
        list.add(new MoveResourceProcedure());
        list.add(new RefreshResourceCacheProcedure());
        list.add(new RefreshResourceStatisticsProcedure());
        list.add(new ReintrospectDataSourceProcedure());
        list.add(new RenameResourceProcedure());
        list.add(new ResourceExistsProcedure());
        list.add(new SendResultsInEMailProcedure());
        list.add(new RefreshResourceCacheSynchronouslyProcedure());
        list.add(new TestAllDataSourceConnectionsProcedure());
        list.add(new TestDataSourceConnectionProcedure());
        list.add(new UpdateResourceCacheEnabledProcedure());
        list.add(new UpdateResourceCacheKeyStatusProcedure());
        list.add(new UpdateResourceEnabledProcedure());
        // SqlPerf is the only entry without the Procedure suffix, yet it goes through
        // createProcedures exactly like the others, named by its own BuiltInProcedureInfo.
        list.add(new SqlPerf());

        return list;
    }

    private static List<BuiltInProcedure> getUsersProcedures() {
        // User procedures for the container at PATH_LIB_USERS. They are created in the API phase
        // right after the resource procedures and before any schema container is touched.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new ClearAlternatePrincipalProcedure());
        list.add(new SetAlternatePrincipalProcedure());
        list.add(new SyncDomainProcedure());
        list.add(new TestUserIdentityProcedure());

        return list;
    }

    /*********************
     * Builtin operators *
     *********************/

    private static List<BuiltInProcedure> getArchiveOperations() {
        // Archive web-service operations. Like every operation list here, the entries are
        // BuiltInProcedure instances, so they take the same createProcedures path as the library
        // procedures. They go into the archive implementation container after ArchiveSchema has
        // created its definition set there.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new CancelArchiveOperation());
        list.add(new CreateExportArchiveOperation());
        list.add(new CreateImportArchiveOperation());
        list.add(new GetArchiveContentsOperation());
        list.add(new GetArchiveExportDataOperation());
        list.add(new GetArchiveExportSettingsOperation());
        list.add(new GetArchiveImportReportOperation());
        list.add(new GetArchiveImportSettingsOperation());
        list.add(new PerformArchiveImportOperation());
        list.add(new UpdateArchiveExportSettingsOperation());
        list.add(new UpdateArchiveImportSettingsOperation());

        return list;
    }

    private static List<BuiltInProcedure> getExecuteOperations() {
        // Execute operations for the PATH_IMPLEMENTATION_EXECUTE container, created after
        // ExecuteSchema builds its definition set. The plan classes GetSqlPlan, GetResultSetPlan
        // and GetResourcePlan are added alongside the classes named Operation.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new CloseResultOperation());
        list.add(new ExecuteNativeSqlOperation());
        list.add(new ExecuteProcedureOperation());
        list.add(new ExecuteSqlOperation());
        list.add(new ExecuteSqlScriptOperation());
        list.add(new GetProceduralResultOperation());
        list.add(new GetTabularResultOperation());
        list.add(new GetSqlPlan());
        list.add(new GetResultSetPlan());
        list.add(new GetResourcePlan());
        list.add(new ParseSqlQueryOperation());

        return list;
    }

    private static List<BuiltInProcedure> getResourceOperations() {
        // The largest list, holding resource operations for PATH_IMPLEMENTATION_RESOURCE. Each
        // entry becomes one repository procedure named by its BuiltInProcedureInfo. Two entries
        // reporting the same name would both be passed to createMetadata in the same container.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new CancelDataSourceReintrospectOperation());
        list.add(new CancelResourceStatisticsOperation());
        list.add(new ChangeResourceOwnerOperation());
        list.add(new ClearIntrospectableResourceIdCacheOperation());
        list.add(new ClearResourceCacheOperation());
        list.add(new ClearResourceStatisticsOperation());
        list.add(new CopyResourceOperation());
        list.add(new CopyResourcesOperation());
        list.add(new CopyResourcePrivilegesOperation());
        list.add(new CreateDataSourceOperation());
        list.add(new CreateLinkOperation());
        list.add(new CreateLinksRecursivelyOperation());
        list.add(new CreateConnectorOperation());
        list.add(new CreateCustomDataSourceTypeOperation());
        list.add(new CreateResourceOperation());
        list.add(new DestroyConnectorOperation());
        list.add(new DestroyCustomDataSourceTypeOperation());
        list.add(new DestroyResourceOperation());
        list.add(new DestroyResourcesOperation());
        list.add(new GetAllResourcesByPathOperation());
        list.add(new GetAncestorResourcesOperation());
        // GetCachedResourceStatisticsConfig, like the plan classes, lacks the Operation suffix but
        // is handled identically.
        list.add(new GetCachedResourceStatisticsConfig());
        list.add(new GetChildResourcesOperation());
        list.add(new GetConnectorGroupNamesOperation());
        list.add(new GetConnectorGroupOperation());
        list.add(new GetConnectorsOperation());
        list.add(new GetDataSourceAttributeDefsOperation());
        list.add(new GetDataSourceChildResourcesOperation());
        list.add(new GetDataSourceReintrospectResultOperation());
        list.add(new GetIntrospectableResourceIdsTaskOperation());
        list.add(new GetIntrospectableResourceIdsResultOperation());
        list.add(new GetIntrospectedResourceIdsTaskOperation());
        list.add(new GetIntrospectedResourceIdsResultOperation());
        list.add(new GetIntrospectionAttributeDefsOperation());
        list.add(new GetIntrospectionAttributesOperation());
        list.add(new GetDataSourceStatisticsConfigOperation());
        list.add(new GetDataSourceTypeAttributeDefsOperation());
        list.add(new GetDataSourceTypeCustomCapabilitiesOperation());
        list.add(new GetDataSourceTypesOperation());
        list.add(new GetDependentResourcesOperation());
        list.add(new GetExtendableDataSourceTypesOperation());
        list.add(new GetLockedResourcesOperation());
        list.add(new GetMostRecentIntrospectionStatusOperation());
        list.add(new GetParentDataSourceTypeOperation());
        list.add(new GetParentResourceOperation());
        list.add(new GetResourceOperation());
        list.add(new GetResourceCacheConfigOperation());
        list.add(new GetResourcePrivilegesOperation());
        list.add(new GetResourcesOperation());
        list.add(new GetResourceStatisticsConfigOperation());
        list.add(new GetResourceUpdatesOperation());
        list.add(new GetSOAProjectsOperation());
        list.add(new GetUsedResourcesOperation());
        list.add(new GetTransformFunctionsOperation());
        list.add(new IntrospectResourcesTaskOperation());
        list.add(new IntrospectResourcesResultOperation());
        list.add(new LockResourceOperation());
        list.add(new LockResourcesOperation());
        list.add(new MoveResourceOperation());
        list.add(new MoveResourcesOperation());
        list.add(new RefreshResourceCacheOperation());
        list.add(new RefreshResourceStatisticsOperation());
        list.add(new RebindResourcesOperation());
        list.add(new ReintrospectDataSourceOperation());
        list.add(new RenameResourceOperation());
        list.add(new ResourceExistsOperation());
        list.add(new TestDataSourceConnectionOperation());
        list.add(new UnlockResourceOperation());
        list.add(new UnlockResourcesOperation());
        list.add(new UpdateBasicTransformProcedureOperation());
        list.add(new UpdateCachedResourceStatisticsConfigOperation());
        list.add(new UpdateConnectorOperation());
        list.add(new UpdateCustomDataSourceTypeOperation());
        list.add(new UpdateDataServicePortOperation());
        list.add(new UpdateDataSourceOperation());
        list.add(new UpdateDataSourceChildInfosOperation());
        list.add(new UpdateDataSourceChildInfosWithFilterOperation());
        list.add(new UpdateDataSourcePortOperation());
        list.add(new UpdateDataSourceStatisticsConfigOperation());
        list.add(new UpdateDataSourceTypeCustomCapabilitiesOperation());
        list.add(new UpdateDefinitionSetOperation());
        list.add(new UpdateExternalSqlProcedureOperation());
        list.add(new UpdateImplementationContainerOperation());
        list.add(new UpdateLinkOperation());
        list.add(new UpdateResourcesOperation());
        list.add(new UpdateResourceAnnotationOperation());
        list.add(new UpdateResourceCacheConfigOperation());
        list.add(new UpdateResourceEnabledOperation());
        list.add(new UpdateResourcePrivilegesOperation());
        list.add(new UpdateResourceStatisticsConfigOperation());
        list.add(new UpdateSqlScriptProcedureOperation());
        list.add(new UpdateXQueryProcedureOperation());
        list.add(new UpdateXSLTProcedureOperation());
        list.add(new UpdateSqlTableOperation());
        list.add(new UpdateStreamTransformProcedureOperation());
        list.add(new UpdateTransformProcedureOperation());
        list.add(new UpdateTriggerOperation());
        list.add(new UpdateXQueryTransformProcedureOperation());
        list.add(new UpdateXsltTransformProcedureOperation());

        return list;
    }

    private static List<BuiltInProcedure> getServerOperations() {
        // Server operations covering licenses, cluster membership, server attributes and actions,
        // and the health monitor table. They are created in the server implementation container
        // after ServerSchema's definition set.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new AddLicensesOperation());
        list.add(new CreateClusterOperation());
        list.add(new CreateDBHealthMonitorTableOperation());
        list.add(new GetCreateDBHealthMonitorTableSQLOperation());
        list.add(new GetClusterConfigOperation());
        list.add(new GetLicensesOperation());
        list.add(new GetServerActionsOperation());
        list.add(new GetServerAttributeDefChildrenOperation());
        list.add(new GetServerAttributeDefsOperation());
        list.add(new GetServerAttributesOperation());
        list.add(new GetServerNameOperation());
        list.add(new JoinClusterOperation());
        list.add(new PerformServerActionOperation());
        list.add(new RemoveFromClusterOperation());
        list.add(new RemoveLicensesOperation());
        list.add(new RepairClusterOperation());
        list.add(new UpdateClusterNameOperation());
        list.add(new UpdateServerAttributesOperation());
        list.add(new UpdateServerNameOperation());

        return list;
    }

    private static List<BuiltInProcedure> getUserOperations() {
        // User, group and domain operations for PATH_IMPLEMENTATION_USER. They are the last
        // operation container processed by loadApiResources, after UserSchema's definition set.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new AddUsersToGroupOperation());
        list.add(new AddUserToGroupsOperation());
        list.add(new CancelCreateDomainOperation());
        list.add(new CreateDomainOperation());
        list.add(new CreateGroupOperation());
        list.add(new CreateUserOperation());
        list.add(new DestroyDomainOperation());
        list.add(new DestroyGroupOperation());
        list.add(new DestroyUserOperation());
        list.add(new GetDomainGroupsOperation());
        list.add(new GetDomainsOperation());
        list.add(new GetDomainTypeAttributeDefsOperation());
        list.add(new GetDomainTypesOperation());
        list.add(new GetDomainUsersOperation());
        list.add(new GetGroupsOperation());
        list.add(new GetGroupsByUserOperation());
        list.add(new GetUserOperation());
        list.add(new GetUsersOperation());
        list.add(new GetUsersByGroupOperation());
        list.add(new RemoveUsersFromGroupOperation());
        list.add(new RemoveUserFromGroupsOperation());
        list.add(new UpdateDomainOperation());
        list.add(new UpdateGroupOperation());
        list.add(new UpdateUserOperation());
        list.add(new UpdateUserLockStateOperation());

        return list;
    }

    private static List<BuiltInProcedure> getSessionOperations() {
        // Session operations, created in the session implementation container after
        // SessionSchema's definition set and before the archive container is processed.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new BeginSessionOperation());
        list.add(new BeginTransactionOperation());
        list.add(new CloseSessionOperation());
        list.add(new CloseTransactionOperation());
        list.add(new GetServerInfoOperation());

        return list;
    }

    private static List<BuiltInProcedure> getSecurityOperations() {
        // Security operations in two groups: the general-settings, bundle, login-module and
        // principal-mapping operations first, and the Rbs filter-policy operations second. Both
        // groups go into the single security implementation container.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new GetGeneralSettingsOperation());
        list.add(new UpdateGeneralSettingsOperation());
        list.add(new GetSecurityBundleListOperation());
        list.add(new GetSecurityBundleOperation());
        list.add(new UpdateSecurityBundleOperation());
        list.add(new RemoveSecurityBundleOperation());
        list.add(new GetLoginModuleListOperation());
        list.add(new UpdateLoginModuleListOperation());
        list.add(new AddLoginModuleOperation());
        list.add(new GetLoginModuleOperation());
        list.add(new UpdateLoginModuleOperation());
        list.add(new RemoveLoginModuleOperation());
        list.add(new GetLoginModuleDefaultPropertiesOperation());
        list.add(new GetAvailableLoginModuleNamesOperation());
        list.add(new AddPrincipalMappingOperation());
        list.add(new GetPrincipalMappingListOperation());
        list.add(new GetPrincipalMappingOperation());
        list.add(new UpdatePrincipalMappingOperation());
        list.add(new RemovePrincipalMappingOperation());

        // The Rbs operations are appended to the same list, so they land in the same container and
        // receive the same privilege grant as the rest.
        list.add(new RbsAssignFilterPolicyOperation());
        list.add(new RbsWriteFilterPolicyOperation());
        list.add(new RbsDeleteFilterPolicyOperation());
        list.add(new RbsGetFilterPolicyListOperation());
        list.add(new RbsGetFilterPolicyOperation());
        list.add(new RbsIsEnabledOperation());
        list.add(new RbsSetEnabledOperation());

        return list;
    }

    private static List<BuiltInProcedure> getCommonOperations() {
        // Holds a single operation, which is created in the common implementation container. That
        // is the first schema-backed container that loadApiResources processes.
        List<BuiltInProcedure> list = new ArrayList<BuiltInProcedure>();

        list.add(new CancelServerTaskOperation());

        return list;
    }

    /*************************
     * Built-in resources *
     *************************/

    public static void loadAllResources(TransactionContext tcontext) throws Exception {
        // The API phase runs first, so the definition sets from SystemDefinitions, JmsDefinitions
        // and the others already exist before any runtime procedure is created. An exception from
        // the API phase propagates immediately, and the runtime phase is then never attempted.
        loadApiResources(tcontext);
        // Receives the same TransactionContext, so both phases write through whatever writable
        // connection it hands out.
        loadRuntimeResources(tcontext);
    }

    protected static void loadRuntimeResources(TransactionContext tcontext) throws Exception {
        // Every lookup and creation in this phase goes through this one writable connection taken
        // from the transaction context.
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // getResource is given a path constant and a numeric type code, and its result is cast to
        // Container. A resource of another kind at that path raises ClassCastException. A null
        // result fails at createProcedures' first getPath call.
        Container debug = (Container) repoConn.getResource(PATH_LIB_DEBUG, (short) 1);
        createProcedures(getDebugProcedures(), debug);

        // Receives the JMS list, whose classes are also created again under the util container two
        // steps later.
        Container jms = (Container) repoConn.getResource(PATH_LIB_JMS, (short) 1);
        createProcedures(getJmsProcedures(), jms);

        Container util = (Container) repoConn.getResource(PATH_LIB_UTIL, (short) 1);
        createProcedures(getUtilProcedures(), util);

        Container services = (Container) repoConn.getResource(PATH_LIB_SERVICES, (short) 1);
        // The services list may hold fewer entries than getServicesProcedures names, because
        // entries whose construction threw were dropped before createProcedures sees the list.
        createProcedures(getServicesProcedures(), services);

        // Policies are created last in this phase, under the system security policy container.
        // BuiltInPolicy.getSystemPolicies supplies them as String arrays read by position in
        // createPolicies.
        Container syspolicies = (Container)repoConn.getResource(PATH_POLICY_SECURITY_SYSTEM, (short) 1);
        createPolicies(BuiltInPolicy.getSystemPolicies(), syspolicies);
    }

    protected static void loadApiResources(TransactionContext tcontext) throws Exception {
        // Same writable-connection pattern as the runtime phase. The seven static definition
        // builders receive the connection itself, whereas the schema builders further down receive
        // a container and the resolver.
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();

        // These seven definition sets are created before any procedure or schema container in this
        // phase. An exception from any of them stops the phase before the resource library is
        // filled.
        SystemDefinitions.createDefinitionSet(repoConn);
        JmsDefinitions.createDefinitionSet(repoConn);
        ResourceDefinitions.createDefinitionSet(repoConn);
        UserDefinitions.createDefinitionSet(repoConn);
        SqlTypeDefinitions.createDefinitionSet(repoConn);
        ExtendedSqlTypeDefinitions.createDefinitionSet(repoConn);
        XmlSchema2001Definitions.createDefinitionSet(repoConn);

        Container resource = (Container) repoConn.getResource(PATH_LIB_RESOURCE, (short) 1);
        // The two library procedure lists are created before any schema-backed operation
        // container.
        createProcedures(getResourceProcedures(), resource);

        Container user = (Container) repoConn.getResource(PATH_LIB_USERS, (short) 1);
        createProcedures(getUsersProcedures(), user);

        // One resolver is built and passed to every schema builder below, so all eight schema
        // definition sets resolve namespaces the same way. The inherited XmlEntityResolver lookup
        // is tried first, then the classpath .xsd files in resolveSchemaByNamespace.
        XmlEntityResolver resolver = createEntityResolver();

        // Each operation group follows the same three steps: look up its implementation container,
        // have its schema class create the definition set in it, then create the operations there.
        // Every container thus holds its definition set before its operations are added.
        Container commonImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_COMMON, (short) 1);
        CommonSchema.createDefinitionSet(commonImplementation, resolver);
        createProcedures(getCommonOperations(), commonImplementation);

        // Security comes second, after common, with the same container, schema, operations order.
        Container securityImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_SECURITY, (short) 1);
        SecuritySchema.createDefinitionSet(securityImplementation, resolver);
        createProcedures(getSecurityOperations(), securityImplementation);

        Container sessionImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_SESSION, (short) 1);
        SessionSchema.createDefinitionSet(sessionImplementation, resolver);
        createProcedures(getSessionOperations(), sessionImplementation);

        Container archiveImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_ARCHIVE, (short) 1);
        ArchiveSchema.createDefinitionSet(archiveImplementation, resolver);
        createProcedures(getArchiveOperations(), archiveImplementation);

        Container executeImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_EXECUTE, (short) 1);
        ExecuteSchema.createDefinitionSet(executeImplementation, resolver);
        createProcedures(getExecuteOperations(), executeImplementation);

        Container resourceImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_RESOURCE, (short) 1);
        ResourceSchema.createDefinitionSet(resourceImplementation, resolver);
        createProcedures(getResourceOperations(), resourceImplementation);

        Container serverImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_SERVER, (short) 1);
        ServerSchema.createDefinitionSet(serverImplementation, resolver);
        createProcedures(getServerOperations(), serverImplementation);

        Container userImplementation = (Container) repoConn.getResource(PATH_IMPLEMENTATION_USER, (short) 1);
        UserSchema.createDefinitionSet(userImplementation, resolver);
        createProcedures(getUserOperations(), userImplementation);

        // After all containers are filled, the resource named Definitions under each of two
        // data-service paths is fetched with a different type code. ImpactApi.testImpact runs on
        // it only when getResource returned non-null. A missing resource is skipped without error.
        Metadata defSet = repoConn.getResource(new Path(PATH_ADMIN_DATASERVICE,"Definitions"), (short) 10);
        if (defSet != null) {
            ImpactApi.testImpact(repoConn, defSet);
        }
        // defSet is reused for the second lookup. The two checks are independent, so the util data
        // service is tested even when the admin one was absent.
        defSet = repoConn.getResource(new Path(PATH_UTIL_DATASERVICE,"Definitions"), (short) 10);
        if (defSet != null) {
            ImpactApi.testImpact(repoConn, defSet);
        }
    }

    private static void createProcedures(List<BuiltInProcedure> procedureList, Container parentFolder) throws Exception {
        // Creates one repository procedure per list entry under parentFolder, in list order; an
        // empty list only logs the folder path. Any exception from creation, parameter copying or
        // the privilege call stops the loop. Entries already processed stay created and later ones
        // are not.
        logger.debug("Creating procedures in '" + parentFolder.getPath() + "'");

        for (BuiltInProcedure bip : procedureList) {
            // The info object supplies the name, annotation, parameters and state. The procedure
            // instance itself contributes only its class and isTransactionCached.
            BuiltInProcedureInfo bpInfo = bip.getBuiltInProcedureInfo();

            logger.debug("Creating procedure '" + bpInfo.getName() + "'");

            // createMetadata receives the name and two numeric codes. Its result is cast to the
            // repository BuiltInProcedure type, a different class from the API BuiltInProcedure
            // being iterated, which is why the full package name is spelled out.
            com.telrator.server.repository.BuiltInProcedure proc =
                    (com.telrator.server.repository.BuiltInProcedure) parentFolder.createMetadata(bpInfo.getName(),
                    (short) 3, (short) -119);
            // The annotation is copied as returned by the info object, with no defaulting for a
            // null value.
            proc.setAnnotation(bpInfo.getAnnotation());
            // Records the runtime class of the instance, not the declared list type. For the
            // PauseProcedure entry, for example, the stored name is PauseProcedure's fully
            // qualified class name.
            proc.setImplementationClassName(bip.getClass().getName());
            // Every procedure created by this method is marked as not a function, whatever its
            // parameters are.
            proc.setFunction(false);

            // The attribute is written only when the instance reports true. Otherwise it is left
            // unset rather than being set to false.
            if (bip.isTransactionCached()) {
                proc.setAttribute("transactionCached", "true");
            }

            List<Parameter> params = bpInfo.getParameters();
            // Sizing the parameters first is what makes getParameter(j) usable in the loop. For a
            // procedure with three parameters, setNumParameters(3) runs before indices 0, 1 and 2
            // are copied. An empty parameter list sets zero, and the loop does not run.
            proc.setNumParameters(params.size());

            for (int j = 0; j < params.size(); ++j) {
                Parameter sourceParam = params.get(j);
                // Copies field by field into the slot owned by the new procedure instead of
                // storing the source Parameter objects. Only name, direction, data type and
                // nullability are carried over.
                Parameter destParam = proc.getParameter(j);
                destParam.setName(sourceParam.getName());
                destParam.setDirection(sourceParam.getDirection());
                destParam.setDataType(sourceParam.getDataType());
                destParam.setNullable(sourceParam.getNullable());
            }

            // flag procedures whose state is unknown, unimplemented or unverified
            switch (bpInfo.getState()) {
                // States 0 and 2 both get impact level 1 but different messages, and state 1 gets
                // level 32. Any other state value leaves the impact level and message untouched.
                case 0:
                    proc.setImpactLevel(1);
                    proc.setImpactMessage("This procedure's state is unknown.");
                    break;
                case 1:
                    proc.setImpactLevel(32);
                    proc.setImpactMessage("This procedure is not implemented at this time.");
                    break;
                case 2:
                    proc.setImpactLevel(1);
                    proc.setImpactMessage("This procedure's implementation is not verified.");
                    break;
                default:
                    break;
            }

            // explicit privileges for the built-in members on the new procedure
            int[] memberIds = new int[]{2, 3, -1976};
            // The same three member ids and privilege value 5 are granted on every procedure,
            // keyed by the new procedure's id and using the procedure's own connection. Policies
            // below get the same members with value 1.
            authzManager.setExplicitPrivilege(proc.getConnection(), proc.getId(), memberIds, 5);
        }
    }

    private static void createPolicies(List<String[]> policyList, Container parentFolder) throws Exception  {
        // Each policyList entry is read by position: index 0 is the policy name, index 1 is a
        // classpath resource holding the policy text, and index 2 is the annotation. An entry with
        // fewer than three elements throws ArrayIndexOutOfBoundsException partway through.
        logger.debug("Creating policy in '" + parentFolder.getPath() + "'");

        for (String[] policyDef : policyList) {
            logger.debug("Creating policy '" + policyDef[0] + "'");
            // The policy is created with its own pair of numeric codes before its text is read. A
            // failure reading the resource therefore leaves an already created policy without text
            // or annotation.
            Policy policy = (Policy)parentFolder.createMetadata(policyDef[0], (short) 20, (short) 0);
            // getResourceAsStream resolves policyDef[1] relative to this class's package unless it
            // begins with '/', and it returns null when nothing is found.
            InputStream is = BuiltInResourceLoader.class.getResourceAsStream(policyDef[1]);
            String text;
            try {
                // The stream is closed in the finally block whether or not reading succeeds. The
                // null check there only guards the close call.
                text = IO.readContentsToString(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // Text and annotation are set only after the stream has been closed, so a read failure
            // skips both.
            policy.setText(text);
            policy.setAnnotation(policyDef[2]);

            // explicit privileges for the built-in members on the new policy
            int[] memberIds = new int[]{2, 3, -1976};
            // Grants the same three members as procedures do, with privilege value 1 instead of 5,
            // keyed by the policy's id on its own connection.
            authzManager.setExplicitPrivilege(policy.getConnection(), policy.getId(), memberIds, 1);
        }
    }

    /**
     * Builds one definition set from a classpath XML schema. The parent container is found from
     * the parent of path, the set is created under the last name of path, and its text, a single
     * root source and its target namespace are filled in from the resource.
     */
    @SuppressWarnings("unused")
    private static void createXmlSchemaDefinitionSet(TransactionContext tcontext, Path path, String resourcePath) throws Exception {
        RepositoryConnection repoConn = tcontext.getWritableRepositoryConnection();
        // The parent lookup uses the same type code and Container cast as the load methods, with
        // the same ClassCastException behaviour for a non-container.
        Container parent = (Container) repoConn.getResource(path.getParentPath(), (short) 1);

        // The definition set is created before its text is read. If readResourceContents throws
        // FileNotFoundException for an absent resourcePath, the new set is left empty and the
        // exception propagates.
        DefinitionSet defSet = (DefinitionSet) parent.createMetadata(path.getName(), (short) 10, (short) -123);
        String text = readResourceContents(resourcePath);
        defSet.setText(text);

        // The source is built from the same text and resource path. It is stored through
        // Arrays.asList as a fixed-size one-element list.
        DefinitionSetSource defSetSource = ImportUtils.makeRootDefinitionSetSource(text, resourcePath);

        defSet.setDefinitionSetSources(Arrays.asList(defSetSource));

        // set the namespace
        if (text != null && text.length() > 0) {
            // Parsing is skipped for null or empty text, which leaves the target namespace unset.
            // A parse failure does not abort creation: it is logged, and the set gets impact level
            // 2 with a message that starts with the quoted resource path and ends with the
            // parser's own message.
            try {
                XsReader schemaReader = XsReaderFactory.newInstance();
                // parseSchema receives null as its first argument and the whole schema text as its
                // second.
                XsSchema schema = schemaReader.parseSchema(null, text);
                // Only a successful parse reaches this line, so a failed parse never sets a
                // partial namespace.
                defSet.setTargetNamespace(schema.getNamespace());
            } catch (Exception e) {
                logger.log("Error parsing the schema at '" + resourcePath + "'. ", e);
                defSet.setImpactLevel(2);
                defSet.setImpactMessage("Error parsing the schema at '" + resourcePath + "'. " + e.getMessage());
            }
        }

        // Only two member ids are granted here, unlike the three used for procedures and policies.
        // The privilege value 1 is applied to the definition set's id through repoConn.
        int[] memberIds = new int[]{2, 3};

        // explicit privileges for the built-in members on the new definition set
        authzManager.setExplicitPrivilege(repoConn, defSet.getId(), memberIds, 1);
    }

    private static XmlEntityResolver createEntityResolver() {
        // Anonymous subclass that overrides only namespace lookup. Each call returns a new
        // instance, and loadApiResources makes exactly one.
        return new XmlEntityResolver() {
            @Override
            public Reader resolveEntityByNamespace(String namespaceUri) throws IOException {
                // The inherited lookup wins whenever it finds something, so the classpath schemas
                // below only serve namespaces for which it returns null.
                Reader reader = super.resolveEntityByNamespace(namespaceUri);
                if (reader != null) {
                    return reader;
                } else {
                    // This may still be null for a namespace outside the fallback table, and that
                    // null is passed back to the resolver's caller.
                    return BuiltInResourceLoader.resolveSchemaByNamespace(namespaceUri);
                }
            }
        };
    }

    private static Reader resolveSchemaByNamespace(String namespaceUri) {
        // Maps a namespace URI to one of eight schema files by exact, case-sensitive string
        // comparison. The URI must be non-null, because equals is called on it.
        InputStream is = null;
        // All eight paths start with '/', so they are absolute classpath names and do not depend
        // on this class's package.
        Class resourceClass = BuiltInResourceLoader.class;

        // Only the first matching branch opens a stream. Each URI appears once, so at most one
        // resource is opened per call.
        if (namespaceUri.equals("http://www.telrator.com/services/system/util/security")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/security/security.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/util/common")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/common/common.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/admin/archive")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/archive/archive.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/admin/execute")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/execute/execute.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/admin/resource")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/resource/resource.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/admin/server")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/server/server.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/util/session")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/session/session.xsd");
        } else if (namespaceUri.equals("http://www.telrator.com/services/system/admin/user")) {
            is = resourceClass.getResourceAsStream("/com/telrator/server/api/ws/user/user.xsd");
        }

        // A null stream gives a null result, whether the namespace is unlisted or a listed schema
        // file is absent from the classpath. Otherwise the returned Reader wraps the stream, and
        // closing the Reader, which the caller must do, also closes the stream.
        if (is != null) {
            return new InputStreamReader(is);
        }
        return null;
    }

    /**
     * Reads a classpath resource as UTF-8 text. The name follows Class.getResourceAsStream rules:
     * a leading '/' makes it absolute, and otherwise it is relative to com/telrator/server/api.
     * A missing resource raises FileNotFoundException instead of returning null or empty text.
     */
    public static String readResourceContents(String resourceName) throws Exception {
        InputStream is = BuiltInResourceLoader.class.getResourceAsStream(resourceName);

        if (is == null) {
            throw new FileNotFoundException("The resource '"+resourceName+"' is not present in the " +
                                            "classpath");
        }

        // read the contents of the resource
        try {
            // 16384 and the charset name are passed straight to IO.readContentsToString. The
            // string it returns is handed back after the finally block has run.
            return IO.readContentsToString(is, 16384, "utf-8");
        } finally {
            // Closing in finally releases the stream even when reading throws. is cannot be null
            // here because of the check above.
            is.close();
        }
    }
}
