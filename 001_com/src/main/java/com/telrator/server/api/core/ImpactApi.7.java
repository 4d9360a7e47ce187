package com.telrator.server.api.core;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.ws.ImportUtils;
import com.telrator.common.ws.SchemaModelReader;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.transform.TransformManager;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.xerces.xs.XSModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ImpactApi implements AuthorizationConstants
{
	// When set, the boolean impact tests return false immediately. The _NEW variants ignore it.
	public static boolean IS_DISABLE;

	static Logger logger = Logger.getLogger(ImpactApi.class.getName());

	public static Boolean testXQueryTransformImpact_NEW(TransformProcedure transformProcedure)
	{
		RepositoryConnection repositoryConnection = transformProcedure.getConnection();
		// This flag decides every addDependency call below. When it is false, only validation
		// runs.
		final boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(transformProcedure);
		// The first parse we should only really have to do if someone changed the source.
		// We're "predicting" this by the "recomputeDependencies".
		String encodedModel = transformProcedure.getEncodedXQueryModel();
		if (encodedModel == null)
			return impactError(transformProcedure, 32, "The XQuery transform has no model.") ;
		XQueryModel model = null ;

		try{ model = XQueryModelCoder.decode(encodedModel); }
		catch (Exception e){ return impactError(transformProcedure, 32, "The XQuery transform model is corrupt: " + e.getMessage()); }

		try{ model.validate(); }
		catch (Exception e){ return impactError(transformProcedure, 32, e.getMessage()) ; }

		// Add dependencies for source resource ref values.
		if (recomputeDependencies)
		{
			List modelDeps = model.getSourceResourceRefs() ;
			for (int i = 0; i < modelDeps.size(); i++)
			{
				ResourceRef ref = (ResourceRef) modelDeps.get(i) ;
				transformProcedure.addDependency(new Dependency(ref.getType(), ref.getPath(), ref.getSignature()));
			}
		}
		try{ TransformManager.compileXQueryTransform(transformProcedure); }
		catch (Exception ex)
		{
			String message = ex.getMessage();
			// The exception message may be null. The class name is used instead so the impact
			// message is never null.
			if (message == null) message = "Internal error: " + ex.getClass().getName();
			return impactError(transformProcedure, 2, message);
		}

		// See if the resource exists and is of the expected type.
		if (model.getTargetSchemaPath() != null && model.getTargetRootElementName() != null)
		{
			DefinitionSet defSet = (DefinitionSet) repositoryConnection.getResource(model.getTargetSchemaPath(), (short) 10);
			// The target must be a definition set of subtype -123, the same subtype
			// testDefinitionSetImpact routes to testXmlSchemaDefinitionSetImpact.
			if (defSet == null || defSet.getSubType() != -123)
			{
				// The dependency is recorded by path even when the set is missing or of the wrong
				// type, so the target schema stays in the dependency list.
				if (recomputeDependencies)
					transformProcedure.addDependency(new Dependency((short) 10, model.getTargetSchemaPath()));
				return impactError(transformProcedure, 8,
				    "The target element definition cannot be found. The definition set '" +
				        model.getTargetSchemaPath() + "' does not exist or is not of the expected type.");
			}
			if (recomputeDependencies)
			{
				transformProcedure.addDependency(Dependency.create(defSet));
			}

			// Now check for the existence of the target element name.
			// Extract output signature from definition set.
			Definition def = defSet.getDefinition(model.getTargetRootElementName(),
			                                      (short) -3908);
			if (def == null)
				return impactError(transformProcedure, 8,
				                   "The target element definition cannot be found . The definition set '" +
				                       model.getTargetSchemaPath() + "' does not contain an element named '" +
				                       model.getTargetRootElementName() + "'.");

			// If this trasform was explicitly designed by a user (as opposed to by a tool or app)
			// we have 2 more things to verify.
			Boolean b = (Boolean) transformProcedure.getAttribute("explicitly.designed") ;
			// A missing "explicitly.designed" attribute counts as false, which skips the input
			// signature checks.
			boolean explicitDesign = b == null ? false : b.booleanValue();
			if (explicitDesign)
			{
				// First check that the input parameters acually match the user specificed signature.
				List inputParams = new ArrayList();
				for (int i = 0; i < transformProcedure.getNumParameters(); i++)
				{
					Parameter param = transformProcedure.getParameter(i);
					if (param.getDirection() == 1) inputParams.add(param) ;
				}

				List actualInputParams = new ArrayList();
				RecordDataType rdt = model.getInputSignature();
				if (rdt != null)
				{
					for (int j = 0; j < rdt.getNumElements(); j++)
					{
						RecordElement element = rdt.getElement(j) ;
						ApiParameter inputApi = new ApiParameter() ;
						inputApi.setName(element.getName());
						inputApi.setDirection((byte) 1) ;
						inputApi.setDatatype(element.getDataType());
						inputApi.setNullable(element.isNullable());
						actualInputParams.add(inputApi);
					}
				}
				// The counts must match before the pairwise walk below. Otherwise aIter.next()
				// could run out while cIter still has elements.
				if (inputParams.size() != actualInputParams.size())
				{
					String impactMessage = "Transformation expected " + actualInputParams.size() +
										  " input parameter(s), but the user designed " + inputParams.size() +
										  " input parameter(s).";

					return impactError(transformProcedure, 64, impactMessage);
				}
				// Parameters are paired by position only. Names are not compared, so a reordered
				// signature with differing types is reported as a mismatch.
				Iterator cIter = inputParams.iterator() ;
				Iterator aIter = actualInputParams.iterator() ;
				while (cIter.hasNext())
				{
					ApiParameter cParam = (ApiParameter) cIter.next() ;
					ApiParameter aParam = (ApiParameter) aIter.next() ;
					DataType cType = cParam.getDatatype() ;
					DataType aType = aParam.getDatatype() ;
					if (!DataTypeComparator.equals(aType, cType))
					{
						String impactMessage = "Data type for input '" + cParam.getName() + "' does not match the actual input.";
						return impactError(transformProcedure, 64, impactMessage);
					}
				}
			}

			// Now check the output parameter.
			Parameter outputParam = null;
			List unexpectedParams = new ArrayList();
			// The first OUT parameter found becomes the output. Any later OUT parameters are
			// collected and deleted below.
			for (int i = 0; i < transformProcedure.getNumParameters(); i++)
			{
				Parameter param = transformProcedure.getParameter(i);
				if (param.getDirection() == 4)
				{
					if (outputParam != null)
						unexpectedParams.add(param);
					else
						outputParam = param;
				}
			}

			DataType outputType = def.getDataType();
			if (outputType == null)
				return impactError(transformProcedure, 32,
				                   "The output definition data type is invalid or does not exist.");
			// The output type is tagged with the definition set path and element name that it was
			// taken from.
			outputType.setReferenceDefinitionSet(defSet.getPath().toString());
			outputType.setReferenceType(def.getName());
			outputParam.setName(outputType.getName());
			outputParam.setDataType(outputType);

			for (Iterator ii = unexpectedParams.iterator(); ii.hasNext(); )
			{
				Parameter mom = (Parameter) ii.next();
				mom.delete();
			}

			// And finally check Dependencies in the Package.  Edge case, but need to fix it.  They could have
			// deleted a resource a package depends on like a cache.
			int oldImpactLevel = transformProcedure.getImpactLevel() ;
			String oldImpactMessage = transformProcedure.getImpactMessage() ;

			if (!checkExistenceOfResourceDependencies(repositoryConnection, transformProcedure))
			{
				// The return value is true when the dependency check changed the stored impact
				// level or message, and false when they stayed as before.
				return  transformProcedure.getImpactLevel() != oldImpactLevel ||
						!transformProcedure.getImpactMessage().equals(oldImpactMessage);
			}

			if (recomputeDependencies)
			{
				List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, transformProcedure);
				if (cachedDeps != null)
				{
					transformProcedure.addDependencies(cachedDeps);
					if (logger.isDebug())
					{
						logger.debug("Dependencies for " + transformProcedure.getPath() + " updated with cache " +
						             "dependencies to " + transformProcedure.getDependencies()) ;
					}
				}
			}

			CacheApi.checkCachePrivs(repositoryConnection, transformProcedure) ;
			if (checkCacheConfig(repositoryConnection, transformProcedure))
			{
				return  transformProcedure.getImpactLevel() != oldImpactLevel ||
						!transformProcedure.getImpactMessage().equals(oldImpactMessage);
			}

			return null ;
		}
		else
		{
			return impactError(transformProcedure, 32, "The XQuery transform has no target element.");
		}
	}

	public static boolean testPackagedQueryImpact(RepositoryConnection repoConn, SQLProcedure sp)
	{
		if (IS_DISABLE) return false;

		int oldImpact = sp.getImpactLevel() ;

		Container meta = null ;
		try{
			// Check if the assigned datasource is of the correct type
			String source = sp.getPassThroughDataSource();
			// See if the resource exists.
			meta = (Container) repoConn.getResource(new Path(source), (short) 8,
					1) ;
			// Check if the current user has access
			// Not required. If user does not have access the getResource above will return null.

			// See if the resource exists and is of the expected type.
			if (meta == null)
			{
				String msg = "There is no data source named " + source;
				// Every failure branch in this method follows the same rule. It returns false when
				// the same level and message are already stored, so an unchanged impact is not
				// reported as a change.
				if (oldImpact == 8 &&
						msg.equals(sp.getImpactMessage()))
				{
					return false ;
				}
				else
				{
					sp.setImpactLevel(8);
					sp.setImpactMessage(msg) ;
				}
				if (logger.isDebug()) logger.debug("Missing data source for "+sp.getPath().toString()) ;
				return true;
			}

			if (meta.getSubType() != -100 && // internal source
			    !meta.getAttribute("driverName").equals("Salesforce.com"))
			{
				String msg = "Incorrect source type " + source + "." +
						"  This resource must refer to a physical relational data source.";
				if (oldImpact == 16 &&
						msg.equals(sp.getImpactMessage()))
					return false ;

				sp.setImpactLevel(16);
				sp.setImpactMessage(msg) ;
				if (logger.isDebug()) 
				            logger.debug("Bound to non-relational source "+sp.getPath().toString()) ;
				return true;
			}
		}
		catch (Exception ex)
		{
			// Any exception raised while looking up or classifying the data source is recorded as
			// impact level 4. A null exception message is replaced so the stored message is never
			// null.
			String msg = ex.getMessage();
			if (msg == null) msg = "Internal error: " + ex.getClass().getName();
			if (oldImpact == 4 && msg.equals(sp.getImpactMessage()))
				return false;

			sp.setImpactLevel(4);
			sp.setImpactMessage(msg) ;
			if (logger.isDebug()) logger.debug("Security error on pass through "+sp.getPath().toString()) ;
			return true;
		}

		List references = new ArrayList();

		boolean hasOut = false ;
		// Direction 2 (INOUT) is always rejected. A second direction 4 (OUT) parameter is
		// rejected. Direction 1 parameters only contribute reference types.
		for (int i = 0; i < sp.getNumParameters(); i++)
		{
			Parameter param = sp.getParameter(i);
			if (param.getDirection() == 2)
			{
				String msg = "Package queries cannot have an INOUT parameter";
				if (oldImpact == 64 &&
						msg.equals(sp.getImpactMessage()))
					return false ;

				sp.setImpactLevel(64);
				sp.setImpactMessage(msg) ;
				return true;
			}
			else if (param.getDirection() == 4)
			{
				if (hasOut)
				{
					String msg = "Package queries must have exactly one OUT parameter that is a cursor " +
							"with at least one column";
					if (oldImpact == 64 &&
							msg.equals(sp.getImpactMessage()))
						return false ;

					sp.setImpactLevel(64);
					sp.setImpactMessage(msg) ;
					return true;
				}
				hasOut = true ;

				DataType dt = param.getDataType();
				// The short-circuit order matters. The cast to RecordDataType is reached only when
				// the base type is 4097.
				if (dt.getBaseType() != 4097 || ((RecordDataType) dt).getNumElements() == 0)
				{
					String msg = "Package queries must have exactly one OUT parameter that is a cursor " +
							"with at least one column";
					if (oldImpact == 64 &&
							msg.equals(sp.getImpactMessage()))
						return false ;

					sp.setImpactLevel(64);
					sp.setImpactMessage(msg) ;
					return true;
				}

				getReferenceTypes(dt, references);
			}
			else if (param.getDirection() == 1)
			{
				getReferenceTypes(param.getDataType(), references);
			}
		}

		if (!hasOut)
		{
			String msg = "Package queries must have exactly one OUT parameter that is a cursor with at least one column";

			if (oldImpact == 64 &&
					msg.equals(sp.getImpactMessage()))
				return false ;

			sp.setImpactLevel(64);
			sp.setImpactMessage(msg) ;
			return true;
		}

		String oldImpactMessage = sp.getImpactMessage();
		if (!checkReferenceImpact(repoConn, sp, references))
		{
			if (oldImpactMessage != null && !oldImpactMessage.equals(sp.getImpactMessage()))
				return false ;
			else
				return true;
		}

		boolean changed = false;

		// Dependencies are rebuilt only for a dirty procedure, so that a dropped cache or source
		// is reflected.
		if (sp.isDirty())
		{
			// Update the dependencies in case one was dropped, like a cache.
			List oldDeps = sp.getDependencies() ;
			Set newDeps = new HashSet() ;
			newDeps.add(Dependency.create(meta));
			newDeps.addAll(references) ;

			// We need to add in cache dependencies.
			List cachedDeps = getCacheDependencies(repoConn, sp);
			if ( cachedDeps != null)
				newDeps.addAll(cachedDeps) ;

			// newDeps is a set and removes duplicates. If oldDeps holds duplicates, the sizes
			// differ and the list is rebuilt.
			if (newDeps.size() != oldDeps.size() || !newDeps.containsAll(oldDeps))
			{
				sp.removeDependencies() ;
				for (Iterator ii = newDeps.iterator(); ii.hasNext(); )
				{
					sp.addDependency((Dependency) ii.next());
				}
				if (logger.isDebug()) logger.debug("Dependencies changed") ;
			}
		}

		if (CacheApi.checkCachePrivs(repoConn, sp)) changed = true ;

		if (checkCacheConfig(repoConn, sp))
		{
			if (oldImpactMessage != null && !oldImpactMessage.equals(sp.getImpactMessage()))
				return changed ;
			else
				return true;
		}

		// Reaching here means every check passed. Any earlier impact is cleared, and that counts
		// as a change.
		if (oldImpact != 0)
		{
			sp.setImpactLevel(0);
			sp.setImpactMessage(null) ;
			return true ;
		}

		return changed ;
	}

	public static Boolean testPackagedQueryImpact_NEW(SQLProcedure sqlProcedure)
	{
		RepositoryConnection repositoryConnection = sqlProcedure.getConnection();
		final boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(sqlProcedure);
		int oldImpactLevel = sqlProcedure.getImpactLevel() ;

		Container meta = null ;
		try{
			// Check if the assigned datasource is of the correct type
			String source = sqlProcedure.getPassThroughDataSource();
			if( source != null && recomputeDependencies)
			{
				// The data source dependency is added before the existence check, so it is
				// recorded even when the source turns out to be missing.
				sqlProcedure.addDependency(new Dependency((short) 8, new Path(source), DataTypeFactory.DATA_TYPE_TREE));
				if (logger.isDebug())
					logger.debug("Dependencies for " + sqlProcedure.getPath() + " set to " + sqlProcedure.getDependencies()) ;
			}
			// See if the resource exists.
			meta = (Container) repositoryConnection.getResource(new Path(source), (short) 8, 1) ;
			// Check if the current user has access (not required - if user does not have access the getResource above will return null).

			// See if the resource exists and is of the expected type.
			if (meta == null)
			{
				final String message = "There is no data source named " + source;
				return impactError(sqlProcedure, 8, message);
			}
			if (meta.getSubType() != -100 && //internal source
					!meta.getAttribute("driverName").equals("Salesforce.com"))
			{
				final String message =
						"Incorrect source type " + source + ".  This resource must refer to a physical relational data source.";
				return impactError(sqlProcedure, 16, message);
			}
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null) msg = "Internal error: " + ex.getClass().getName();
			return impactError(sqlProcedure, 4, msg);
		}
		if (recomputeDependencies)
		{
			sqlProcedure.addDependency(Dependency.create(meta));
			if (logger.isDebug())
				logger.debug("Dependencies for " + sqlProcedure.getPath() + " set to " + sqlProcedure.getDependencies()) ;
		}

		// Gather the reference types to Definition Set-based complex data types.
		List references = new ArrayList();
		boolean hasOut = false ;
		for (int i = 0; i < sqlProcedure.getNumParameters(); i++)
		{
			Parameter param = sqlProcedure.getParameter(i);
			if (param.getDirection() == 2)
			{
				return impactError(sqlProcedure, 64,
								   "Package queries cannot have an INOUT parameter");
			}
			else if (param.getDirection() == 4)
			{
				if (hasOut)
				{
					return impactError(sqlProcedure,
									   64,
									   "Package queries must have exactly one OUT parameter that is a cursor with at least one column");
				}
				hasOut = true ;

				DataType dt = param.getDataType();
				if (dt.getBaseType() != 4097 || ((RecordDataType) dt).getNumElements() == 0)
				{
					return impactError(sqlProcedure,
					                   64,
					                   "Package queries must have exactly one OUT parameter that is a cursor with at least one column");
				}
				getReferenceTypes(dt, references);
			}
			else if (param.getDirection() == 1)
			{
				getReferenceTypes(param.getDataType(), references);
			}
		}

		if (!hasOut)
		{
			return impactError(sqlProcedure,
			                   64,
			                   "Package queries must have exactly one OUT parameter that is a cursor with at least one column");
		}

		// We have a signature.
		// References are used to find the Definition Sets the resource uses. (Only references used get checked.)
		if (!references.isEmpty())
		{
			// A non-null result from the reference check ends the test with that result.
			Boolean result = checkReferenceImpact_NEW(sqlProcedure, references);
			if (result != null)
				return result;
		}

		// We need to add in cache dependencies.
		if (recomputeDependencies)
		{
			List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, sqlProcedure);
			if (cachedDeps != null)
			{
				sqlProcedure.addDependencies(cachedDeps);
				if (logger.isDebug())
				{
					logger.debug("Dependencies for " + sqlProcedure.getPath() + " updated with cache dependencies to " +
							sqlProcedure.getDependencies());
				}
			}
		}

		CacheApi.checkCachePrivs(repositoryConnection, sqlProcedure);
		String oldImpactMessage = sqlProcedure.getImpactMessage();
		if (checkCacheConfig(repositoryConnection, sqlProcedure))
		{
			return sqlProcedure.getImpactLevel() != oldImpactLevel || !sqlProcedure.getImpactMessage().equals(oldImpactMessage);
		}
		// Null means none of the checks in this method reported an impact.
		return null;
	}

	public static boolean testDefinitionSetImpact(RepositoryConnection repoConn, DefinitionSet detSet)
	{
		if (IS_DISABLE) return false;

		boolean result = false;

		switch (detSet.getSubType())
		{
			case -122:
				result = testSqlDefinitionSetImpact(repoConn, detSet);
				break;
			case -124:
				result = testWsdlDefinitionSetImpact(repoConn, detSet);
				break;
			case -123:
				result = testXmlSchemaDefinitionSetImpact(repoConn, detSet);
				break;
			default:
				// Only subtypes -122, -123 and -124 are handled. Any other subtype is treated as
				// an invalid state.
				throw new IllegalStateException("Unknown definition set subtype " + detSet.getSubType());
		}

		return result;
	}

	public static boolean testXmlSchemaDefinitionSetImpact(RepositoryConnection repoConn, DefinitionSet defSet)
	{
		if (IS_DISABLE) return false;

		boolean changed = false ;

		// create sources if not created
        List<DefinitionSetSource> sources = defSet.getDefinitionSetSources() ;
		// A set with no sources gets a single root source, built from its text or from the default
		// schema definition. That alone counts as a change.
		if (sources == null || sources.size() == 0)
		{
			String text = defSet.getText() ;
			DefinitionSetSource source = null ;
			if (text == null)
			{
				source = ImportUtils.makeRootDefinitionSetSource(ImportUtils.getDefaultSchemaDefinition(),
				                                                 defSet.getPath().toString()) ;
			}
			else
			{
				source = ImportUtils.makeRootDefinitionSetSource(text, defSet.getPath().toString()) ;
			}
			defSet.setDefinitionSetSources(Arrays.asList(source));
			changed = true ;
		}
		else
		{
			// check that the sources parse into a Xerces schema model
			try { new SchemaModelReader().read(sources, XSModel.class); }
			catch (Exception e) {
				// An existing impact is kept rather than overwritten, but a parse failure still
				// returns true.
				if (defSet.getImpactLevel() == 0)
				{
					defSet.setImpactLevel(2) ;
					defSet.setImpactMessage("Error parsing definition set text: " + e.getMessage()) ;
				}
				return true ;
			}
		}

		// bail if we have no text
		if (defSet.getText() == null)
		{
			defSet.removeDependencies() ;
			return changed ;
		}

		// initialize reader
		XmlReporter reporter = new XmlReporter();
		XsReader reader = XsReaderFactory.newInstance("SAX");

		// read schema text to generate XsSchema
		URI schemaURI = null;
		XsSchema schema = null;
		try {
			DefinitionsResolver resolver = new RepositoryDefinitionsResolver(repoConn,
			                                                  defSet.getSchemaLocation(),
			                                                  defSet.getNoNamespaceSchemaLocation(),
			                                                  reporter);
			reader.setResolver(resolver);
			// Referenced schemas are not read. Only their schemaLocation values are collected
			// below.
			reader.setReadReferences(false);
			reader.setReporter(reporter);
			// java.net.URI rejects a raw space, so spaces in the repository path are escaped
			// first; for example, a path segment "my schema" becomes "my%20schema". URI.getPath()
			// decodes it back when the dependency paths are built below.
			schemaURI = new URI("cis://" + defSet.getPath().toString().replaceAll(" ", "%20"));
			schema = reader.parseSchema(schemaURI.toString(), defSet.getText());
		} catch (Exception e) {
			if (defSet.getImpactLevel() == 0)
			{
 				defSet.setImpactLevel(2) ;
				defSet.setImpactMessage("Error parsing definition set text: " + e.getMessage()) ;
			}
			return true ;
		}

		// collect the cis: URIs of the referenced schemas, resolving relative locations
		Set<URI> refUris = new HashSet<URI>();
		List<XsReference> refs = new ArrayList<XsReference>();
		refs.addAll(schema.getImports());
		refs.addAll(schema.getIncludes());
		refs.addAll(schema.getRedefines());
		for (XsReference ref : refs) {
			String location = ref.getSchemaLocation();
			if(location!=null)
				try {
					URI locationUri = new URI(location);
					boolean relative = false;
					if (locationUri.getScheme() == null) {
						locationUri = schemaURI.resolve(locationUri).normalize();
						relative = true;
					}
					// Only cis: locations become dependencies. References with any other scheme
					// are left out of the dependency set.
					if ("cis".equalsIgnoreCase(locationUri.getScheme())) {
						refUris.add(locationUri);
					}
				} catch (URISyntaxException e) {
					if (defSet.getImpactLevel() == 0)
					{
						defSet.setImpactLevel(2) ;
						defSet.setImpactMessage("Invalid " +
								"schemaLocation of reference '" +
								location + "': " + e.getMessage()) ;
					}
					return true ;
				}
		}

		// A schema that imports, includes or redefines itself must not end up depending on itself.
		refUris.remove(schemaURI);

		// create dependencies
		Set<Dependency> newDeps = new HashSet<Dependency>();
		for (URI uri : refUris)
		{
			// uri.getPath() returns the decoded path, so a "%20" escaped above turns back into a
			// space here.
			Dependency dep = new Dependency((short) 10,
											new Path(uri.getPath()),
											null);
			newDeps.add(dep);
		}

		Set<Dependency> existingDeps = new HashSet<Dependency>(defSet.getDependencies()) ;
		// Dependencies are replaced only when the computed set differs. The return value reflects
		// only source creation, not a dependency change.
		if (!newDeps.equals(existingDeps))
		{
			defSet.removeDependencies();
			for( Dependency dep : newDeps)
			{
				defSet.addDependency(dep);
			}
		}

		return changed;

	}

}
