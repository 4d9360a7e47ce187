/*
 * Turns an exploded deployment bundle on disk into repository resources, and leaves the actual
 * deploy, undeploy and bundle-event steps to subclasses. The helpers come in two parallel chains,
 * one working through a TransactionContext and one through a bare RepositoryConnection, and the
 * two mirror each other. createResources walks the root's children, createResource recurses into
 * directories and picks a resource kind by file extension, and createRes decides whether to
 * create, replace, reuse or skip according to the "CompositeResourceOptions" property. Created
 * resources receive project and bundle attributes from the same property map, and schema files are
 * then parsed so that their types and elements are stored as definitions. The manager field must
 * be assigned before any file resource is created, because setting attributes calls it.
 */
package com.telrator.server.soa.deployment.store;

import com.telrator.common.api.ApiException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.soa.deployment.DeploymentConstants;
import com.telrator.common.ws.ImportUtils;
import com.telrator.data.DataType;
import com.telrator.server.api.core.CreateResourceApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.soa.deployment.BundleDeploymentHelper;
import com.telrator.server.soa.deployment.DeploymentWork;
import com.telrator.server.soa.deployment.Message;
import com.telrator.server.soa.deployment.OSGiBundleInfo;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.xs.XsResolver;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xsd.XsdEntityResolver;
import com.telrator.xml.xsd.XsdTypeConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.tuscany.sca.contribution.service.ContributionException;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.osgi.framework.BundleEvent;
import org.xml.sax.InputSource;

abstract public class BundleStore implements DeploymentConstants {

    /**
     * Starts null. setAttributes dereferences it for every file resource that is created, so it
     * must be assigned before createResource reaches any non-folder entry.
     */
    protected BundleStoreManager  manager      = null;
    private static final Logger   _log         = Logger.getLogger(BundleStore.class);
    /**
     * Looked up from the provider when each store instance is constructed, and left open to
     * subclasses.
     */
    protected AuthorizationManager azm = AuthorizationManager.Provider.getInstance();
    /**
     * Starts as an empty string rather than null, so getErrorMsg returns null only if a caller has
     * stored null through setErrorMsg.
     */
    private String                errorMsg     = "";

    /**
     * The deploy and undeploy methods pair up: one pair works inside an existing transaction and
     * the other on a bare repository connection, matching the two createResources chains below.
     */
    public abstract boolean deploy( DeploymentWork wrk, List<Message> messages, OSGiBundleInfo bundle ) throws Throwable;

    public abstract boolean undeploy( String bundleCategory, Resource emrw, TransactionContext
                                          tContext, boolean deleteResourcesOnUndeploy ) throws Exception;

    public abstract boolean deploy( RepositoryConnection conn, DeploymentWork wrk,
                                    List<Message> messages, OSGiBundleInfo bundle ) throws Throwable;

    public abstract boolean undeploy( RepositoryConnection conn, String bundleCategory,
                    Resource emrw, boolean deleteResourcesOnUndeploy ) throws Exception;

    /**
     * Subclasses react to OSGi bundle lifecycle events here.
     */
    public abstract void bundleChanged( BundleEvent event );

    /**
     * The text starts with a space, for example " ThreadID=17" for thread 17, so it can be
     * appended straight after other message text.
     */
    public String getThreadID() {
        return new StringBuilder(" ThreadID=").append(Thread.currentThread().getId()).toString();
    }

    /**
     * Holds one message per store instance, and each call replaces the previous value.
     */
    public void setErrorMsg( String msg ) {
        errorMsg = msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Creates resources for the root directory's children but not for the root itself, so they
     * land directly under parent. The assertion is checked only when assertions are enabled, and
     * java.io.File does not define the order in which listFiles returns the children.
     */
    protected void createResources( Resource parent, File explodedArchiveRoot,
                                    TransactionContext tContext, List<Message> messages,
                                    Map<String, String> props )
      throws IOException, ContributionException, XMLStreamException {
        assert explodedArchiveRoot != null && explodedArchiveRoot.isDirectory();
        for ( File res : explodedArchiveRoot.listFiles() ) {
            createResource( parent, res, tContext, messages, props );
        }
    }

    /**
     * Same walk as the transaction-bound overload, but every child goes through the
     * RepositoryConnection chain of createResource.
     */
    protected void createResources( Resource parent, File explodedArchiveRoot,
                                    RepositoryConnection repoConn, List<Message> messages,
                                    Map<String, String> props )
      throws IOException, ContributionException, XMLStreamException {
        assert explodedArchiveRoot != null && explodedArchiveRoot.isDirectory();
        for ( File res : explodedArchiveRoot.listFiles() ) {
            createResource( parent, res, repoConn, messages, props );
        }
    }

    /**
     * Decides what happens at the path formed by the parent path plus name. If nothing exists
     * there, a resource is created. If one exists, "Overwrite" (in any letter case) destroys and
     * recreates it. "Ignore" returns the existing resource for the folder kind (type 1, subtype
     * -10) and null for everything else. Any other value throws, including null when the property
     * is missing. For example, "ignore" with an existing schema file returns null, and the file's
     * stored content is left untouched.
     */
    protected Resource createRes( Resource parent, String name,
                                  TransactionContext tContext, List<Message> messages,
                                  String resourceOptions,
                                  short type, short subtype ) {
        Resource resource;
        Path resPath = new Path( parent.getPath(), name );
        // Existence is checked for this type only, so a resource at the same path with a different
        // type counts as absent.
        if ( !ResourceApi.resourceExists( tContext.getRepositoryConnection(), resPath, type ) ) {
            resource =
              CreateResourceApi.createResource( tContext, parent.getPath(), type, subtype,
                                                name, "Annotation...", true );
        }
        else if ( "Overwrite".equalsIgnoreCase( resourceOptions ) ) {
            // delete the resource and then create it
            ResourceApi.destroyResource( tContext, resPath, type, true );
            resource =
              CreateResourceApi.createResource( tContext, parent.getPath(), type, subtype,
                                                name, "Annotation...", true );
        }
        else if ( "Ignore".equalsIgnoreCase( resourceOptions ) ) {
            // Only the folder combination that createResource uses for directories gets a resource
            // back here, which lets the recursion carry on into an existing folder's children.
            if ( type == 1 && subtype == -10 ) {
                // return an existing folder
                return tContext.getRepositoryConnection().getResource( resPath, type );
            }
            else {
                // Null means "leave as is", and every file branch of createResource checks for it
                // before touching the resource.
                return null;
            }
        }
        else {
            // Reached whenever the resource already exists and the option is neither value, so a
            // missing option causes no harm only for paths that do not yet exist.
            throw new RuntimeException( "Unsupported option: " + resourceOptions );
        }
        return resource;
    }

    /**
     * Makes the same decision as the transaction-bound overload, but the existence check,
     * destruction and creation all go through the given connection instead of the transaction's
     * connection.
     */
    protected Resource createRes( Resource parent, String name,
                                  RepositoryConnection repoConn, List<Message> messages,
                                  String resourceOptions,
                                  short type, short subtype ) {
        Resource resource;
        Path resPath = new Path( parent.getPath(), name );
        if ( !ResourceApi.resourceExists( repoConn, resPath, type ) ) {
            // create a new resource
            resource =
              CreateResourceApi.createResource( repoConn, parent.getPath(), type, subtype,
                                                name, "Annotation...", true );
        }
        else if ( "Overwrite".equalsIgnoreCase( resourceOptions ) ) {
            // delete the resource and then create it
            ResourceApi.destroyResource( repoConn, resPath, type, true );
            resource =
              CreateResourceApi.createResource( repoConn, parent.getPath(), type, subtype,
                                                name, "Annotation...", true );
        }
        else if ( "Ignore".equalsIgnoreCase( resourceOptions ) ) {
            if ( type == 1 && subtype == -10 ) {
                // return an existing folder
                return repoConn.getResource( resPath, type );
            }
            else {
                return null;
            }
        }
        else {
            throw new RuntimeException( "Unsupported option: " + resourceOptions );
        }
        return resource;
    }

    /**
     * Handles one filesystem entry. A directory becomes a folder named without its extension and
     * is walked recursively. A file becomes a resource kind chosen by its extension and gets its
     * text or attributes stored. Every branch reads its option from "CompositeResourceOptions", so
     * one setting governs the whole tree.
     */
    protected void createResource( Resource parent, File res,
                                   TransactionContext tContext, List<Message> messages,
                                   Map<String, String> props )
      throws IOException, ContributionException, XMLStreamException {

        // The name check below returns on a leading dot, so a directory such as ".svn" is skipped
        // together with its whole subtree.
        String resName = res.getName();

        // Don't create special resources ( e.g: .svn ...).
        if ( resName.indexOf( '.' ) == 0 )
            return;

        if ( res.isDirectory() ) {
            // Create a folder with the name no extension
            Resource folder =
              createRes( parent, BundleDeploymentHelper.getNameNoExt( res ), tContext, messages,
                         props.get( "CompositeResourceOptions" ),
                         (short) 1, (short) -10 );
            // The folder is used without a null check. For the folder kind, createRes yields
            // either a new folder or, under "Ignore", the existing one.
            folder.setAttribute( "projectName", props.get( "CompositeProjectName" ) );

            // recurse to create its members
            for ( File child : res.listFiles() ) {
                // Each child gets the same transaction and props, with the new or reused folder as
                // its parent.
                createResource( folder, child, tContext, messages, props );
            }
        }
        else {
            Resource resource;
            String ext;
            try {
                // Schema, WSDL, XSLT, XQuery and composite extensions are compared
                // case-sensitively, but java and class are compared case-insensitively. A file
                // with no extension or any other extension creates nothing.
                ext = BundleDeploymentHelper.getFileExtension( res );
                if ( ext != null ) {
                    // Schema files are the only kind parsed into definitions, because
                    // commitDefinitionSet acts only on subtype -123.
                    if ( "xsd".equals( ext ) ) {
                        resource =
                          createRes( parent, res.getName(), tContext, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 10,
                                     (short) -123 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            DefinitionSet ds = (DefinitionSet) resource;
                            // The text is stored first, and commitDefinitionSet then reads the
                            // file from disk again, so a parse failure still leaves the text in
                            // place next to an impact message.
                            ds.setText( BundleDeploymentHelper.getText( res, messages, false ).toString() );
                            commitDefinitionSet( res, ds );
                        }
                    }
                    else if ( "wsdl".equals( ext ) ) {
                        // Stores the same definition-set text as a schema, plus a second read with
                        // the flag set to true kept in the "source" attribute. No definitions are
                        // built for this kind.
                        resource =
                          createRes( parent, res.getName(), tContext, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 10,
                                     (short) -129 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            DefinitionSet ds = (DefinitionSet) resource;
                            ds.setText( BundleDeploymentHelper.getText( res, messages, false ).toString() );
                            resource.setAttribute( "source", BundleDeploymentHelper.getText( res,
                                                                                             messages,
                                                                                             true ).toString() );
                        }
                    }
                    else if ( "xslt".equals( ext ) || "xsl".equals( ext ) ) {
                        // XSLT files receive only attributes; their content is not read here.
                        resource =
                          createRes( parent, res.getName(), tContext, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 1,
                                     (short) -117 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                        }
                    }
                    else if ( "xquery".equals( ext ) || "xq".equals( ext ) ) {
                        // XQuery content is kept only in the "source" attribute, read with the
                        // flag set to true.
                        resource =
                          createRes( parent, res.getName(), tContext, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 1,
                                     (short) -304 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            resource.setAttribute( "source", BundleDeploymentHelper.getText( res,
                                                                                             messages,
                                                                                             true ).toString() );
                        }
                    }
                    else if ( "composite".equals( ext ) ) {
                        // Composite text is stored twice: read with false as the definition-set
                        // text, and read with true as the "source" attribute.
                        resource =
                          createRes( parent, res.getName(), tContext, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 10,
                                     (short) -128 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            ((DefinitionSet) resource).setText( BundleDeploymentHelper.getText( res, messages, false )
                                                                                    .toString() );
                            resource.setAttribute( "source", BundleDeploymentHelper.getText( res,
                                                                                             messages,
                                                                                             true ).toString() );
                        }
                    }
                    else if ( "java".equalsIgnoreCase( ext ) ) {
                        // java sources are skipped
                    }
                    else if ( "class".equalsIgnoreCase( ext ) ) {
                        // class files are skipped
                    }
                }
            }
            catch ( ApiException ex ) {
                // Only ApiException is caught, and per file, so a failing file is logged while its
                // siblings are still processed. I/O, contribution and XML stream errors propagate
                // out of the whole walk.
                _log.log( ex );
            }

        }
    }

    /**
     * Same walk as the transaction-bound version, except that definition-set content is stored as
     * a list of DefinitionSetSource objects instead of plain text.
     */
    protected void createResource( Resource parent, File res,
                                   RepositoryConnection repoConn, List<Message> messages,
                                   Map<String, String> props )
      throws IOException, ContributionException, XMLStreamException {

        String resName = res.getName();

        // Don't create special resources ( e.g: .svn ...).
        if ( resName.indexOf( '.' ) == 0 )
            return;

        if ( res.isDirectory() ) {
            // Create a folder with the name no extension
            Resource folder =
              createRes( parent, BundleDeploymentHelper.getNameNoExt( res ),
                         repoConn, messages,
                         props.get( "CompositeResourceOptions" ),
                         (short) 1, (short) -10 );
            folder.setAttribute( "projectName", props.get( "CompositeProjectName" ) );

            // recurse to create its members
            for ( File child : res.listFiles() ) {
                createResource( folder, child, repoConn, messages, props );
            }
        }
        else {
            Resource resource;
            String ext;
            try {
                ext = BundleDeploymentHelper.getFileExtension( res );
                if ( ext != null ) {
                    if ( "xsd".equals( ext ) ) {
                        resource =
                          createRes( parent, res.getName(), repoConn, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 10,
                                     (short) -123 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            DefinitionSet ds = (DefinitionSet) resource;
                            // Schema and WSDL sources are built with the definition set's own
                            // repository path as the location, while composites below use an empty
                            // path.
                            DefinitionSetSource defSetSource =
                                ImportUtils.makeRootDefinitionSetSource( BundleDeploymentHelper.getText( res, messages, false )
                                                                                                                    .toString(),
                                                                         ds.getPath().toString() );
                            // Arrays.asList yields a fixed-size list holding this one source.
                            ds.setDefinitionSetSources( Arrays.asList( defSetSource ) );
                            // Parsing runs after the source is set and reads the file from disk,
                            // not the stored source.
                            commitDefinitionSet( res, ds );
                        }
                    }
                    else if ( "wsdl".equals( ext ) ) {
                        resource =
                          createRes( parent, res.getName(), repoConn, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 10,
                                     (short) -129 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            DefinitionSet ds = (DefinitionSet) resource;
                            DefinitionSetSource defSetSource =
                                ImportUtils.makeRootDefinitionSetSource( BundleDeploymentHelper.getText( res, messages, false )
                                                                                                                    .toString(),
                                                                         ds.getPath().toString() );
                            ds.setDefinitionSetSources( Arrays.asList( defSetSource ) );
                            // Besides its definition-set source, WSDL keeps a second text read,
                            // with the flag set to true, in "source".
                            resource.setAttribute( "source", BundleDeploymentHelper.getText( res,
                                                                                             messages,
                                                                                             true ).toString() );
                        }
                    }
                    else if ( "xslt".equals( ext ) || "xsl".equals( ext ) ) {
                        resource =
                          createRes( parent, res.getName(), repoConn, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 1,
                                     (short) -117 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                        }
                    }
                    else if ( "xquery".equals( ext ) || "xq".equals( ext ) ) {
                        resource =
                          createRes( parent, res.getName(), repoConn, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 1,
                                     (short) -304 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            resource.setAttribute( "source", BundleDeploymentHelper.getText( res,
                                                                                             messages,
                                                                                             true ).toString() );
                        }
                    }
                    else if ( "composite".equals( ext ) ) {
                        resource =
                          createRes( parent, res.getName(), repoConn, messages,
                                     props.get( "CompositeResourceOptions" ),
                                     (short) 10,
                                     (short) -128 );
                        if ( resource != null ) {
                            setAttributes( resource, props, res );
                            // create new definition set source with located source and empty path
                            DefinitionSetSource defSetSource =
                                    new DefinitionSetSource( BundleDeploymentHelper.getText( res, messages, false )
                                            .toString(), "" );
                            ((DefinitionSet) resource).setDefinitionSetSources(
                                    Arrays.asList( defSetSource ) );
                            resource.setAttribute( "source", BundleDeploymentHelper.getText( res,
                                                                                             messages,
                                                                                             true ).toString() );
                        }
                    }
                    else if ( "java".equalsIgnoreCase( ext ) ) {
                        // java sources are skipped
                    }
                    else if ( "class".equalsIgnoreCase( ext ) ) {
                        // class files are skipped
                    }
                }
            }
            catch ( ApiException ex ) {
                // Mirrors the transaction variant: only ApiException is swallowed, per file.
                _log.log( ex );
            }

        }
    }

    /**
     * Parses a schema file and stores each converted type and element as a definition in ds; other
     * subtypes pass through untouched. Imports and includes are resolved through
     * BundleEntityResolver against the repository of ds's connection. Any exception during loading
     * or conversion marks the set with impact level 2 and the exception text and skips definition
     * creation, so the set keeps whatever definitions it already had.
     */
    private void commitDefinitionSet( File res, DefinitionSet ds ) {
        if ( ds.getSubType() == -123 ) {
            List     types    = null;
            List     elements = null;
            FileReader reader = null;

            try {
                XmlReporter             reporter     = new XmlReporter();
                XsResolver              resolver     = new RepositoryDefinitionsResolver(ds.getConnection(), null, null, reporter);
                XsdTypeConverter schemaLoader = new XsdTypeConverter();
                schemaLoader.setSchemaLocation( null );
                schemaLoader.setNoNamespaceSchemaLocation( null );
                // The reader is opened inside the try so that the finally block closes it even
                // when loading fails. FileReader decodes with the platform default charset.
                reader = new FileReader( res );
                // The absolute path serves as the document's system id, which is the base that
                // relative schema locations are expanded against.
                schemaLoader.loadSchema( res.getAbsolutePath(),
                                         new InputSource( reader ),
                                         new BundleEntityResolver( resolver ) );
                types = schemaLoader.convertTypes();
                elements = schemaLoader.convertElements();
            }
            catch ( Exception e ) {
                // Returning here is required: types and elements are still null, so the loops
                // below must not run on this path.
                ds.setImpactLevel( 2 );
                ds.setImpactMessage( e.toString() );
                return;
            }
            finally {
                if ( reader != null ) {
                    try {
                        reader.close();
                    }
                    catch ( IOException ignore ) {
                        // nothing more can be done when closing fails
                    }
                }
            }

            // Looking a definition up before creating one means a redeployment replaces the data
            // type of the existing definition with the same qualified name and kind, instead of
            // adding a duplicate.
            for ( Iterator it = types.iterator(); it.hasNext(); ) {
                DataType type = (DataType) it.next();
                Definition def = ds.getDefinition( type.getQualifiedNameString(), (short) -3907 );
                if ( def == null ) {
                    def = ds.createDefinition( type.getQualifiedNameString(), (short) -3907 );
                }
                def.setDataType( type );
             }

             // Elements use kind -3908 and types use kind -3907, so a type and an element with the
             // same qualified name get separate definitions.
             for ( Iterator it = elements.iterator(); it.hasNext(); ) {
                 DataType type = (DataType) it.next();
                 Definition def = ds.getDefinition( type.getQualifiedNameString(), (short) -3908 );
                 if ( def == null ) {
                     def = ds.createDefinition( type.getQualifiedNameString(), (short) -3908 );
                 }
                 def.setDataType( type );
             }
        }
    }

    /**
     * A non-static inner class, so each instance also holds a reference to its enclosing store. It
     * extends the standard schema entity resolution with a fallback that fetches referenced
     * schemas through the given XsResolver.
     */
    class BundleEntityResolver extends XsdEntityResolver {
        XsResolver resolver;

        public BundleEntityResolver(XsResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public XMLInputSource resolveEntity( XMLResourceIdentifier xri )
          throws XNIException, IOException {
            // The inherited resolution wins, and the repository is consulted only when it returns
            // nothing.
            XMLInputSource is = super.resolveEntity( xri );
            if ( is != null ) return is;

            String namespace = xri.getNamespace();
            String location = xri.getExpandedSystemId();
            URI uri = null;
            if ( location != null ) {
                try {
                    // An unparseable location leaves uri null, but the lookup below still runs,
                    // with that null URI.
                    uri = new URI( location );
                }
                catch ( URISyntaxException ignore ) {
                    // ignore since URI will be null
                }
            }

            // Both a namespace and a location are required, so a reference lacking either falls
            // straight through to null.
            if ( namespace != null && location != null ) {
                XsSchema schema = null;
                try {
                    schema = resolver.resolveSchema( namespace, uri );
                }
                catch ( XmlException e ) {
                    // Wraps the XmlException in an IOException that keeps the original as its
                    // cause, because this method may only throw IOException or XNIException.
                    throw (IOException) new IOException( e.getMessage() ).initCause( e );
                }

                if ( schema != null ) {
                    // Serves the stored schema's bytes and charset in place of a file, while
                    // keeping the public, literal and base identifiers from the request.
                    return new XMLInputSource( xri.getPublicId(),
                                               xri.getLiteralSystemId(),
                                               xri.getBaseSystemId(),
                                               new ByteArrayInputStream( schema.getXsText() ),
                                               schema.getXsTextCharset() );
                }
            }
            // Null tells the parser that no source was found here.
            return null;
        }
    }

    /**
     * Copies three values from props onto the resource; a missing key passes null to setAttribute.
     * It then hands the file to manager, which must already be non-null.
     */
    private void setAttributes( Resource resource,
                                Map<String, String> props,
                                File f )
      throws IOException
    {
        resource.setAttribute( "projectName", props.get( "CompositeProjectName" ) );
        resource.setAttribute( "projectType",
                               props.get( "CompositeProjectType" ) );
        resource.setAttribute( "bundleCategory",
                               props.get( "Bundle-Category" ) );
        manager.setExternalFileAttr( resource, f );
    }

}
