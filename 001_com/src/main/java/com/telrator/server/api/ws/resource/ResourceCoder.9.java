package com.telrator.server.api.ws.resource;
import com.telrator.client.data.admin.resource.CaContainerResource;
import com.telrator.client.data.admin.resource.CaDataSourceResource;
import com.telrator.client.data.admin.resource.CaDefinitionSetResource;
import com.telrator.client.data.admin.resource.CaLinkResource;
import com.telrator.client.data.admin.resource.CaModel;
import com.telrator.client.data.admin.resource.CaProcedureResource;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceBundle;
import com.telrator.client.data.admin.resource.CaTableResource;
import com.telrator.client.data.admin.resource.CaTreeResource;
import com.telrator.client.data.admin.resource.CaTriggerResource;
import com.telrator.client.data.admin.resource.CaXmlDocumentSet;
import com.telrator.client.internal.CaDerivedTypeFactory;
import com.telrator.client.internal.CaJavaXmlCoder;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiModel;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.ApiSqlDefinition;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.User;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

/**
 * Converts web-service API resource objects into server repository resources. All members are
 * static, and the authorization manager is shared by every call.
 */
public class ResourceCoder extends AbstractCoder {

    /**
     * Privilege verification
     */
    private static AuthorizationManager azm = (AuthorizationManager) AuthorizationManager.Provider.getInstance();

 // ---------------------------------------------------------------------------
 // Stand-alone methods
 // ---------------------------------------------------------------------------

    // --- Read an XML stream in as a resource bundle.
    @SuppressWarnings("unchecked")
    public static CaResourceBundle readResourceBundle(XmlReader reader) throws XmlException {
        // The derived type factory creates the bundle instance for the reader
        CaJavaXmlCoder entry = (CaJavaXmlCoder) CaDerivedTypeFactory.newInstance(CaResourceBundle.class, reader);
        // The factory only builds the bundle instance for this reader. Its content comes from
        // parseXml, so the returned bundle is empty without this call.
        entry.parseXml(reader);
        // This cast relies on the factory returning a CaResourceBundle for the class it was asked
        // for.
        return (CaResourceBundle) entry;
    }

 // ---------------------------------------------------------------------------
 // Coder helper methods
 // ---------------------------------------------------------------------------

    // --- Create resource from api objects
    public static Resource createResource(TransactionContext tcontext, CaResource resource, boolean includeOwnership)
                                                                                throws Exception {
        // Verify path
        Path path = ConvertApi.convertPathString(resource.getPath());

        // Verify type
        short type = ConvertApi.convertTypeStringToMetadataType(resource.getType().toString());

        // Depending on resource type differs
        Resource r = null;
        // A resource whose converted type is 8 is created in one step through DataSourceApi and
        // must be a CaDataSourceResource, or the cast throws ClassCastException. Every other type
        // is created bare and then filled by updateResource, so it must have a subtype that
        // updateResource handles. Otherwise the bare resource is created and the update then
        // throws IllegalArgumentException.
        if (type == 8) {
            // Data source
            CaDataSourceResource ca = (CaDataSourceResource) resource;
            r = DataSourceApi.createDataSource(tcontext,
                                               path.getParentPath(),
                                               path.getName(),
                                               ca.getDataSourceType(),
                                               convertCaAttributes(ca.getAttributes()),
                                               ca.getAnnotation());
        } else {
            // Create a fairly bare bones resource
            CreateResourceApi.createResource(tcontext,
                                             path.getParentPath(),
                                             type,
                                             ConvertApi.convertSubtypeStringToMetadataSubtype(resource.getSubtype().toString()),
                                             path.getName(),
                                             resource.getAnnotation(),
                                             false);
            // Call update resource to finish populating the resource
            r = ResourceCoder.updateResource(tcontext, resource);
        }

        // If ownership export option was given then update the owner, i.e. set the real owner instead
        // of the default.
        if (includeOwnership) {
            // The right check runs only when ownership is requested, and before any owner lookup
            // or change. A plain create never needs this right.
            azm.verifyEffectiveRight(tcontext.getRepositoryConnection(), 8);

            // The owner is resolved by domain first and then by name within that domain.
            Domain d = tcontext.getRepositoryConnection().getDomain(resource.getOwnerDomain());
            User   u = null;
            if (d == null) {
                // An unknown owner domain falls back to the fixed user id -1975.
                u = tcontext.getRepositoryConnection().getUser(-1975);
            } else {
                u = d.getUser(resource.getOwnerName());
                if (u == null) {
                    // A known domain without the named user falls back to the same fixed user id,
                    // so both misses end with the same owner.
                    u = tcontext.getRepositoryConnection().getUser(-1975);
                }
            }
            // The owner is set after the resource is fully created or updated, so the update step
            // cannot overwrite it with the default owner.
            r.setUserId(u.getId());

        }

        // Check to see if any dependent resources there
        if (!ImpactApi.IS_DISABLE) {
            // Dependents are checked last, after type-specific population and any owner change.
            // Setting IS_DISABLE skips the check entirely.
            ImpactApi.checkDependents(tcontext.getRepositoryConnection(), r);
        }

        return r;
    }

    // --- Update resource from api objects
    public static Resource updateResource(TransactionContext tcontext, CaResource resource) throws Exception {
        // Verify path
        Path path = ConvertApi.convertPathString(resource.getPath());
        // A null annotation is passed on together with a false "supplied" flag wherever the update
        // API takes one. Null therefore means "not given", not "clear".
        String annotationString =  resource.getAnnotation();
        // Attributes are converted once and shared by all branches below. A null or empty list is
        // passed through to each branch as is.
        AttributeList attributeList = ResourceCoder.convertCaAttributes(resource.getAttributes());

        // Each branch casts the resource to the API class for its subtype. A resource whose class
        // does not match its subtype fails with ClassCastException before anything is updated.
        switch ( resource.getSubtype() ) {
        case OPERATIONS_CONTAINER:
        {
            CaContainerResource ca = (CaContainerResource) resource;
            return UpdateResourceApi.updateImplementation( tcontext, path,
                                                           annotationString != null,
                                                           annotationString,
                                                           ca.getInputPipeline() != null,
                                                           ca.getInputPipeline(),
                                                           ca.getOutputPipeline() != null,
                                                           ca.getOutputPipeline()
                                                         );

        }
        // Port Container for webservices-service-ds path or for ds path
        case PORT_CONTAINER:
        {
            CaContainerResource ca = (CaContainerResource) resource;
            // Optional port settings are converted only when present. Boxed types keep null as
            // "not set" instead of turning it into a default number.
            Short bindingType =
                        (ca.getBindingType() != null ? Short.valueOf(ConvertApi.convertFromBindingTypeString(ca.getBindingType().getXmlString())) : null);
            Integer authMethods =
                        (ca.getAuthMethods() != null ? Integer.valueOf(ConvertApi.convertAuthMethodsStringToInt(ca.getAuthMethods())) : null);
            // This value is not converted, so null reaches the update call unchanged.
            Boolean requireAllAuthMethods = ca.getRequireAllAuthMethods(); //could be null if optional
            Integer transportSecurity =
                        (ca.getTransportSecurity() != null ? Integer.valueOf(ConvertApi.convertTransportSecurityStringToInt(ca.getTransportSecurity().getXmlString())) : null);

            // The same subtype covers two kinds of ports, and the path decides which one. Paths
            // under PATH_WEBSERVICES become data service ports, and all others become data source
            // ports.
            if (path.startsWith(NamespaceConstants.PATH_WEBSERVICES)) {
                return UpdateResourceApi.updateDataServicePort(tcontext, path, attributeList,
                                                               annotationString != null,
                                                               annotationString,
                                                               authMethods,
                                                               requireAllAuthMethods,
                                                               transportSecurity,
                                                               bindingType,
                                                               ca.getBindingProfileType(),
                                                               convertCaBindingProperty(ca.getBindingProperties()),
                                                               ca.getCorrelationType(),
                                                               ca.getIsConnectorGroup(),
                                                               ca.getConnector(),
                                                               ca.getImplementation(),
                                                               ca.getAlternateURL());
            } else {
                // Only data source ports carry a timeout and message mappings, so these values are
                // built only on this branch.
                Long timeout = (ca.getTimeout() == null ? null : new Long(ca.getTimeout()));
                // Each mapping type or option stays null when absent and is converted to an int
                // when present.
                Integer inputMappingType =
                                (ca.getInputMappingType() != null ? Integer.valueOf(ConvertApi.convertMessageMappingTypeStringToInt(ca.getInputMappingType().getXmlString())) : null);
                Integer inputMappingOptions =
                        (ca.getInputMappingOptions() != null ? Integer.valueOf(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getInputMappingOptions())) : null);

                Integer outputMappingType =
                                (ca.getOutputMappingType() != null ? Integer.valueOf(ConvertApi.convertMessageMappingTypeStringToInt(ca.getOutputMappingType().getXmlString())) : null);
                Integer outputMappingOptions =
                        (ca.getOutputMappingOptions() != null ? Integer.valueOf(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getOutputMappingOptions())) : null);

                return UpdateResourceApi.updateDataSourcePort( tcontext, path, attributeList,
                                                               annotationString != null,
                                                               annotationString,
                                                               authMethods,
                                                               requireAllAuthMethods,
                                                               transportSecurity,
                                                               bindingType,
                                                               ca.getBindingProfileType(),
                                                               convertCaBindingProperty(ca.getBindingProperties()),
                                                               ca.getCorrelationType(),
                                                               ca.getIsConnectorGroup(),
                                                               ca.getConnector(),
                                                               timeout,
                                                               inputMappingType, inputMappingOptions,
                                                               outputMappingType, outputMappingOptions,
                                                               ca.getInputPipeline() != null,
                                                               ca.getInputPipeline(),
                                                               ca.getOutputPipeline() != null,
                                                               ca.getOutputPipeline()
                                                              );
            }
        }

        // Datasources
        case FILE_DATA_SOURCE:
        // All data source subtypes share one update that changes only attributes and annotation.
        // Data-source-specific settings are not updated here.
        case RELATIONAL_DATA_SOURCE:
        case WSDL_DATA_SOURCE:
        case COMPOSITE_WEB_SERVICE:
        case XML_FILE_DATA_SOURCE:
        case XML_HTTP_DATA_SOURCE:
        case REST_DATA_SOURCE:
        {
            return DataSourceApi.updateDataSource(tcontext, path, attributeList, annotationString);
        }

        // Definition Sets
        case SQL_DEFINITION_SET: {
            CaDefinitionSetResource ca = (CaDefinitionSetResource) resource;
            // SQL definitions are converted to server form before the update.
            return UpdateResourceApi.updateSqlDefinitionSet(tcontext, path, annotationString,
                                                            ApiSqlDefinition.convert(ca.getDefinitions()),
                                                            attributeList);
        }
        case XML_SCHEMA_DEFINITION_SET:  //xsd definition set
        {
            CaDefinitionSetResource ca = (CaDefinitionSetResource) resource;
            // The source document must be non-null here, because it is dereferenced before the
            // check. Its contents are checked under the name "contents" before the update.
            testNullObject(ca.getSourceDocument().getContents(), "contents",  //$NON-NLS-1$
                    "http://www.server.example/services/system/admin/resource"); //$NON-NLS-1$
            return UpdateResourceApi.updateXsdDefinitionSet(tcontext, path, annotationString,
                                                         ca.getSourceDocument().getSchemaLocation(),
                                                         ca.getSourceDocument().getLocationURI() == null ? null : ca.getSourceDocument().getLocationURI().toString(),
                                                         ca.getSourceDocument().getContents(),
                                                         ca.getSourceDocument().getXsNamespace(),
                                                         attributeList
                                                         );
        }
        case WSDL_DEFINITION_SET:  //wsdl definition set
        {
            CaDefinitionSetResource ca = (CaDefinitionSetResource) resource;
            CaXmlDocumentSet doc = ca.getSourceDocument();

            // The WSDL set passes its raw contents together with the API definitions unchanged.
            return UpdateResourceApi.updateWsdlDefinitionSet(tcontext, path, annotationString, doc.getContents(), attributeList, ca.getDefinitions());
        }

        // Procedures
        case TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            CaModel caTransformModel = ca.getTransformModel();
            // The transform model's proprietary bytes are decoded as UTF-8 text. An absent model
            // is passed as null, not as an empty string.
            String transformModel = caTransformModel == null ? null :
                        new String(ApiModel.getModelBytes(caTransformModel.getProprietaryModel()),"UTF-8");
            return UpdateResourceApi.updateTransform( tcontext, path,
                                                      transformModel,
                                                      annotationString,
                                                      attributeList
                                                    );
        }

        case BASIC_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // Basic transforms take their source as a path plus a metadata type, both converted
            // from their API strings.
            return UpdateResourceApi.updateBasicTransform ( tcontext, path,
                                                            ConvertApi.convertPathString(ca.getTransformSourcePath()),
                                                            ConvertApi.convertTypeStringToMetadataType(ca.getTransformSourceType()),
                                                            annotationString,
                                                            attributeList
                                                          );
        }

        case EXTERNAL_SQL_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // The external data source path is converted from its string form. The SQL text is
            // passed unchanged.
            return UpdateResourceApi.updateExternalSqlProcedure ( tcontext, path,
                                                                  ConvertApi.convertPathString(ca.getExternalDataSourcePath()),
                                                                  ca.getExternalSqlText(),
                                                                  annotationString,
                                                                  ResourceCoder.convertCaParameters(ca.getParameters()),
                                                                  attributeList,
                                                                  ca.getIsFunction()
                                                                );
        }

        case DATABASE_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // Database procedures only update parameters, annotation, attributes and the function
            // flag.
            return UpdateResourceApi.updateDatasourceProcedure ( tcontext, path,
                                                                 ResourceCoder.convertCaParameters(ca.getParameters()),
                                                                 annotationString,
                                                                 attributeList,
                                                                 ca.getIsFunction()
                                                               );
        }

        case SQL_SCRIPT_PROCEDURE:
        {
            // The license is checked before the cast and the update, so an unlicensed call changes
            // nothing. The same check guards Java procedures and triggers.
            ServerApi.verifyFullLicense(tcontext);
            CaProcedureResource ca = (CaProcedureResource) resource;
            // The script model stays as raw bytes here, while the transform, stream, XQuery and
            // XSLT models are decoded to UTF-8 strings.
            return UpdateResourceApi.updateSqlScript ( tcontext, path,
                                                       ca.getScriptText(),
                                                       ca.getScriptModel() == null ? null : ApiModel.getModelBytes(ca.getScriptModel().getProprietaryModel()),
                                                       ResourceCoder.convertCaParameters(ca.getParameters()),
                                                       ca.getExplicitlyDesigned(),
                                                       annotationString,
                                                       attributeList,
                                                       ca.getIsFunction()
                                                     );
        }

        case STREAM_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // The stream model is decoded as UTF-8 when present and passed as null when absent.
            return UpdateResourceApi.updateStreamTransform( tcontext, path,
                                                            ConvertApi.convertPathString(ca.getTransformSourcePath()),
                                                            ConvertApi.convertTypeStringToMetadataType(ca.getTransformSourceType()),
                                                            ca.getStreamModel() == null ? null : new String(ApiModel.getModelBytes(ca.getStreamModel().getProprietaryModel()),"UTF-8"),
                                                            ResourceCoder.convertCaParameters(ca.getParameters()),
                                                            ca.getExplicitlyDesigned(),
                                                            annotationString,
                                                            attributeList
                                                          );
        }

        case XQUERY_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // This call takes a Boolean object for the explicit-design flag, so the value is
            // boxed. The trailing short is a fixed value passed unchanged.
            return UpdateResourceApi.updateXQueryTransform( tcontext, path,
                                                            ca.getXqueryModel() == null ? null : new String(ApiModel.getModelBytes(ca.getXqueryModel().getProprietaryModel()),"UTF-8"),
                                                            ResourceCoder.convertCaParameters(ca.getParameters()),
                                                            new Boolean(ca.getExplicitlyDesigned()),
                                                            annotationString,
                                                            attributeList,
                                                            ca.getXqueryText(),
                                                            (short) -127
                                                          );
        }

        case XSLT_TRANSFORM_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            // XSLT transforms take a source path and type like stream transforms, plus the XSLT
            // text and a fixed trailing short.
            return UpdateResourceApi.updateXsltTransform( tcontext, path,
                                                          ConvertApi.convertPathString(ca.getTransformSourcePath()),
                                                          ConvertApi.convertTypeStringToMetadataType(ca.getTransformSourceType()),
                                                          ca.getXsltModel() == null ? null : new String(ApiModel.getModelBytes(ca.getXsltModel().getProprietaryModel()),"UTF-8"),
                                                          ResourceCoder.convertCaParameters(ca.getParameters()),
                                                          ca.getExplicitlyDesigned(),
                                                          annotationString,
                                                          attributeList,
                                                          ca.getXsltText(),
                                                          (short) -117
                                                        );
        }

        case OPERATION_PROCEDURE:
        {
            CaProcedureResource ca = (CaProcedureResource) resource;
            Integer inputMappingType = null;
            // The mapping type object itself must be non-null, because only its XML string is
            // tested. A null XML string leaves the mapping type null. This differs from the port
            // branch, which tests the object.
            if (ca.getInputMappingType().getXmlString() != null)
                inputMappingType = new Integer(ConvertApi.convertMessageMappingTypeStringToInt(ca.getInputMappingType().getXmlString()));
            Integer inputMappingOptions =  null;
            // The mapping options are tested directly for null before conversion.
            if (ca.getInputMappingOptions() != null)
                inputMappingOptions = new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getInputMappingOptions()));
            Integer outputMappingType = null;
            if (ca.getOutputMappingType().getXmlString() != null)
                outputMappingType = new Integer(ConvertApi.convertMessageMappingTypeStringToInt(ca.getOutputMappingType().getXmlString()));
            Integer outputMappingOptions = null;
            if (ca.getOutputMappingOptions() != null)
                outputMappingOptions = new Integer(ConvertApi.convertMessageMappingOptionsStringToInt(ca.getOutputMappingOptions()));

            // The operation takes both a use-port flag and its own mappings and pipelines. Each
            // pipeline is paired with a "supplied" flag.
            return UpdateResourceApi.updateOperation( tcontext, path,
                                                      ResourceCoder.convertCaParameters(ca.getParameters()),
                                                      annotationString != null,
                                                      annotationString,
                                                      ca.getUsePortMappings(),
                                                      inputMappingType, inputMappingOptions,
                                                      outputMappingType, outputMappingOptions,
                                                      ca.getUsePortPipelines(),
                                                      ca.getInputPipeline() != null,
                                                      ca.getInputPipeline(),
                                                      ca.getOutputPipeline() != null,
                                                      ca.getOutputPipeline(),
                                                      attributeList,
                                                      ca.getOperationSoapAction(),
                                                      ca.getOperationSoapStyle()
                                                    );
        }

        case JAVA_PROCEDURE:
        {
            ServerApi.verifyFullLicense(tcontext);
            CaProcedureResource ca = (CaProcedureResource) resource;
            // Java procedures are identified by class name, which is passed through without any
            // check here.
            return UpdateResourceApi.updateCustomProcedure ( tcontext, path,
                                                             ResourceCoder.convertCaParameters(ca.getParameters()),
                                                             annotationString,
                                                             attributeList,
                                                             ca.getJavaClassName(),
                                                             ca.getIsFunction()
                                                           );
        }

        // Trees
        case XML_FILE_TREE:
        {
            CaTreeResource ca = (CaTreeResource) resource;
            // The XML tree's data type is converted from its API form. The file location and
            // schema fields are passed unchanged.
            return UpdateResourceApi.updateXmlFileTree( tcontext, path,
                                                        convertCaDataType(ca.getDataType()),
                                                        ca.getXmlCharset(),
                                                        ca.getXmlFilePath(),
                                                        ca.getXmlFileUrl(),
                                                        ca.getXmlSchemaLocation(),
                                                        ca.getXmlNoNamespaceSchemaLocation(),
                                                        annotationString,
                                                        attributeList
                                                      );
        }

        // Tables
        case SQL_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            // The SQL model is passed as raw bytes, or as null when absent.
            return UpdateResourceApi.updateQuery( tcontext, path,
                                                  ca.getSqlText(),
                                                  ca.getSqlModel() == null ? null : ApiModel.getModelBytes(ca.getSqlModel().getProprietaryModel()),
                                                  ResourceCoder.convertCaColumns(ca.getColumns()),
                                                  ca.getExplicitlyDesigned(),
                                                  annotationString,
                                                  attributeList,
                                                  ca.getSqlIndexes(),
                                                  ca.getSqlForeignKeys()
                                                );
        }

        case DELIMITED_FILE_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            return UpdateResourceApi.updateDelimitedFileTable( tcontext, path,
                                                               ResourceCoder.convertCaColumns(ca.getColumns()),
                                                               annotationString,
                                                               attributeList,
                                                               ca.getFileDelimiter(),
                                                               ca.getFileHeader(),
                                                               ca.getFileQualifier(),
                                                               ca.getFileCharset(),
                                                               ca.getFileEol(),
                                                               ca.getFileUrl(),
                                                               ca.getFilePath()
                                                             );
        }

        case DATABASE_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            // The table type must be present, because its XML string is converted to a byte.
            return UpdateResourceApi.updateDatasourceTable( tcontext, path,
                                                            convertCaColumns(ca.getColumns()),
                                                            annotationString,
                                                            attributeList,
                                                            ca.getSqlIndexes(),
                                                            ca.getSqlForeignKeys(),
                                                            ConvertApi.convertTableTypeToByte(ca.getTableType().getXmlString())
                                                           );
        }

        // SAP and Siebel subtypes share one table update. The subtype is passed along so that the
        // callee can tell them apart.
        case SAP_RT_TABLE: // SAP and Siebel table subtypes
        case SAP_RFC_TABLE:
        case SAP_AQ_QUERY_TABLE:
        case SAP_INFOSET_QUERY_TABLE:
        case SIEBEL_BUSCOMP_TABLE:
        {
            CaTableResource ca = (CaTableResource) resource;
            return UpdateResourceApi.updateTable( tcontext, path,
                                                  convertCaColumns(ca.getColumns()),
                                                  annotationString,
                                                  attributeList,
                                                  ca.getSqlIndexes(),
                                                  ca.getSqlForeignKeys(),
                                                  ConvertApi.convertTableTypeToByte(ca.getTableType().getXmlString()),
                                                  ConvertApi.convertSubtypeStringToMetadataSubtype(ca.getSubtype().getXmlString())
                                                );
        }

        // When there is no subtype, the top-level type selects the update instead.
        case NONE://Neither container, ds, set, procedure, tree, table.  Typically a link or trigger.
        {
            switch (resource.getType()) {
            // Link
            case LINK:
            {
                CaLinkResource ca = (CaLinkResource) resource;
                // Links take only the target path, target type, annotation and attributes. The
                // other arguments are fixed to false or null.
                return UpdateResourceApi.updateLink ( tcontext, path,
                                                      ConvertApi.convertPathString(ca.getLinkTargetPath()),
                                                      ConvertApi.convertTypeStringToMetadataType(ca.getTargetType().toString()),
                                                      annotationString,
                                                      false,
                                                      false,
                                                      null,
                                                      false,
                                                      null,
                                                      attributeList
                                                    );
            }

            // Trigger
            case TRIGGER:
            {
                // The license check runs before the trigger cast, as it does for the other
                // licensed kinds.
                ServerApi.verifyFullLicense(tcontext);
                CaTriggerResource ca = (CaTriggerResource) resource;
                // The condition and action attributes are converted separately from the resource's
                // own attributes.
                return UpdateResourceApi.updateTrigger ( tcontext, path,
                                                         ca.getEnabled(),
                                                         ca.getConditionType(),
                                                         convertCaSchedule(ca.getConditionSchedule()),
                                                         convertCaAttributes(ca.getConditionAttributes()),
                                                         ca.getActionType(),
                                                         convertCaAttributes(ca.getActionAttributes()),
                                                         ca.getMaxEventsQueued(),
                                                         annotationString,
                                                         attributeList
                                                       );
            }

            // Table
            case TABLE:
            {
                // A table with no subtype uses the same update as the SAP and Siebel tables, and
                // its own subtype is passed on.
                CaTableResource ca = (CaTableResource) resource;
                return UpdateResourceApi.updateTable ( tcontext, path,
                                                       convertCaColumns(ca.getColumns()),
                                                       annotationString,
                                                       attributeList,
                                                       ca.getSqlIndexes(),
                                                       ca.getSqlForeignKeys(),
                                                       ConvertApi.convertTableTypeToByte(ca.getTableType().getXmlString()),
                                                       ConvertApi.convertSubtypeStringToMetadataSubtype(ca.getSubtype().getXmlString())
                                                     );
            }
            default:
                // Any other type without a subtype is rejected. The message shows the subtype,
                // which is NONE here.
                throw new IllegalArgumentException("Can not update resource subtype: " + resource.getSubtype().getXmlString()); //$NON-NLS-1$
            }
        }

        // All the other subtypes: containers, root containers, etc.  Update annotation here.
        default:
        {
                // Only the listed container subtypes are accepted here. Every accepted one
                // resolves to type 1, and any other subtype is rejected before the repository is
                // touched.
                short type = -1;
                switch (resource.getSubtype()) {
                case CATALOG_CONTAINER:
                case SCHEMA_CONTAINER:
                case DIRECTORY_CONTAINER:
                case FOLDER_CONTAINER:
                case PSOFT_DATASOURCE_CONTAINER:
                case PS_QUERY_CONTAINER:
                case PS_QUERY_NORMAL_CONTAINER:
                case PS_QUERY_ROLE_CONTAINER:
                case PS_QUERY_PROGRESS_CONTAINER:
                case PS_QUERY_ARCHIVE_CONTAINER:
                case PS_QUERY_SEARCH_CONTAINER:
                case PS_QUERY_NORMAL_GROUP_CONTAINER:
                case SIEBEL_BUSOBJ_CONTAINER:
                case SIEBEL_BUSSVC_CONTAINER:
                case SAP_BAPI_CONTAINER:
                case SAP_RFC_CONTAINER:
                case SAP_RT_CONTAINER:
                case SAP_AQ_CONTAINER:
                case SAP_IS_CONTAINER:
                case SAP_RT_0_CONTAINER:
                case SAP_RFC_DEVCLASS_CONTAINER:
                case SAP_BAPI_APP_CONTAINER:
                case SAP_AQ_AREA_CONTAINER:
                    type = 1;
                    break;
                // The service container is handled on its own branch but resolves to the same
                // type.
                case SERVICE_CONTAINER:
                    type = 1;
                    break;
                default:
                    throw new IllegalArgumentException("Can not update resource subtype: " + resource.getSubtype().getXmlString());
                }

                // When an annotation is supplied, the annotation update returns the resource.
                // Attributes are then merged into that same resource.
                if (annotationString != null) {
                    // Update annotation separately
                    Resource r = CreateResourceApi.updateAnnotation(tcontext, path, type, annotationString);
                    // A null or empty attribute list leaves the existing attributes untouched.
                    // Attributes are merged, not replaced.
                    if (attributeList != null && attributeList.size() != 0)
                        mergeAttributes(r, attributeList);
                    return r;
                }

                // Get resource to update user attributes
                Resource r = (Resource) ResourceApi.getResource(tcontext.getRepositoryConnection(), path, type, 0, true);
                if (attributeList != null && attributeList.size() != 0)
                    mergeAttributes(r, attributeList);
                return r;
        }

        }
    }
}
