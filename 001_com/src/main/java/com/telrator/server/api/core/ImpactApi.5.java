package com.telrator.server.api.core;

import com.telrator.common.data.ServerDefinitionSetProviderRepoConn;
import com.telrator.common.logging.Logger;
import com.telrator.common.message.Message;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TmParameter;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.model.node.TmInvokeResourceNode;
import com.telrator.common.transform.util.TmSignatureUtil;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.XmlDataType;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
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

public class ImpactApi
 implements AuthorizationConstants {

    public static boolean IS_DISABLE;
    static Logger logger = Logger.getLogger(ImpactApi.class.getName());

    /**
     * Re-checks a transform's model against its current dependencies, rebinds a single renamed
     * dependency, refreshes invoke-node signatures and updates the impact level. When IS_DISABLE
     * is set, it returns false without touching the procedure.
     */
    public static boolean testTransformImpactByDependencyChange(RepositoryConnection repoConn, TransformProcedure sp) throws Exception
    {
        if(ImpactApi.IS_DISABLE)
            return false;

        // Only checked when assertions are enabled.
        assert sp.getSubType() == -126;

        int oldImpact = sp.getImpactLevel();

        try {
            // The connection stays bound to this thread until the finally block below.
            ServerDefinitionSetProviderRepoConn.setThreadLocal(repoConn);

            TransformModel model = null;
            try {
                model = TransformModelCoder.unmarshall(sp.getEncodedTransformModel());
            } catch(Throwable ex) {
                // Any Throwable while decoding is reported as impact level 2.
                return ImpactApi.impactError(sp, 2, "Model metadata is corrupted.");
            }

            if ( model == null )
                return impactError(sp, 2, "No model defined at this time.");

            List<PathType> modelDependencies = model.getResourceDependencies();

            List spDependencies = sp.getDependencies();

            List<Dependency> noMatchedDeps = new ArrayList<Dependency>();

            for ( int i = 0; i < spDependencies.size(); i++ ) {
                Dependency dep = (Dependency) spDependencies.get(i);
                boolean found = false;
                for(PathType pt : modelDependencies) {
                    if ( dep.getPath().equals(pt.path) && dep.getType() == pt.type ) {
                        // Removing from the list inside the for-each is only safe because the loop
                        // breaks right after. Each model entry can match at most one procedure
                        // dependency, so duplicates on the procedure side each need their own
                        // model entry.
                        modelDependencies.remove(pt);
                        found = true;
                        break;
                    }
                }
                if(!found)
                    noMatchedDeps.add(dep);
            }

            // a single unmatched dependency of the same type is taken as a rename
            if(noMatchedDeps.size() == 1 && modelDependencies.size() == 1)
            {
                Dependency dep = noMatchedDeps.get(0);
                PathType pt = modelDependencies.get(0);
                if(pt.type == dep.getType() )
                {
                    model.rebindPathType(pt, new PathType(dep.getPath(), dep.getType()), null);
                }
            }

            // This is a HashSet, so a dependency named by both the model and the cache is looked
            // up only once; this relies on Dependency equality.
            Set<Dependency> modelDeps = new HashSet<Dependency>();

            for(PathType pt : model.getResourceDependencies()) {
                modelDeps.add( new Dependency(pt.type, pt.path) );
            }

            List cachedDeps = getCacheDependencies(repoConn, sp);

            if ( cachedDeps!=null )
                modelDeps.addAll(cachedDeps);

            try {

                for ( Dependency md : modelDeps ) {
                    Resource dependency = (Resource) ResourceApi.getResource(repoConn, md.getPath(), md.getType(), 1, false);

                    if ( dependency == null )
                        return impactError(sp, 8, "Invoke Resource \"" + md.getPath().toString() + "\" does not exist.");

                    //cached deps are not yet in the model!
                    if ( cachedDeps!=null && cachedDeps.contains(md) )
                        continue;

                    TmInvokeResourceNode irn = model.getInvokeResourceNode(dependency.getPath(), dependency.getType());

                    if ( irn != null ) {

                        List<TmParameter> resourceSignatures = null;

                        switch ( md.getType() ) {
                            case 2:
                                Table t = (Table) dependency;
                                RecordDataType tdt = DataTypeFactory.createTableDataType(t.getName());
                                for ( int i = 0; i < t.getNumColumns(); i++ )
                                    tdt.addElement(t.getColumn(i).getName(), t.getColumn(i).getDataType(), t
                                        .getColumn(i).getNullable());
                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt, md.getType());
                                break;
                            case 3:
                                Procedure p = (Procedure) dependency;
                                RecordDataType pdt = DataTypeFactory.createProcedureDataType(null);
                                for ( int i = 0; i < p.getNumParameters(); i++ ) {
                                    pdt.addElement(p.getParameter(i).getName(), p.getParameter(i).getDataType(), p
                                        .getParameter(i).getNullable());
                                    // Index i addresses the element just added, which only holds
                                    // because pdt starts with no elements.
                                    pdt.setElementDirection(i, p.getParameter(i).getDirection());
                                }
                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, pdt, md.getType());
                                break;
                            case 4:
                                Tree tree = (Tree) dependency;

                                DataType dataType = tree.getDataType();

                                // There are several possible data types here:
                                // - RecordDataType - do the old thing.
                                // - XmlDataType w/ RecordDataType as the schema type - unwrap it.
                                RecordDataType tdt1 = (RecordDataType) DataTypeFactory.DATA_TYPE_TREE;
                                // When the type is neither a record nor an XML type with a record
                                // schema, DATA_TYPE_TREE is kept as the signature source.
                                if ( dataType instanceof RecordDataType ) {
                                    tdt1 = (RecordDataType) dataType;
                                } else if ( dataType.getBaseType() == 269 ) {
                                    XmlDataType xmlDataType = (XmlDataType) dataType;
                                    DataType schemaType = xmlDataType.getSchemaDataType();
                                    if ( (schemaType instanceof RecordDataType) ) {
                                        tdt1 = (RecordDataType) schemaType;
                                    }
                                }

                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt1, md.getType());
                                break;
                            // Resource types other than 2, 3 and 4 are bound with an empty
                            // signature list.
                            default:
                                resourceSignatures = new ArrayList<TmParameter>();
                                break;
                        }

                        irn.setResource(dependency.getPath(), dependency.getType(), resourceSignatures);

                    }
                }

            } catch(Throwable ex) {
                return impactError(sp, 8, "Parameter analysis failed.  " + ex.getMessage());
            }

            // The model is marshalled back before validation, so rebinds and refreshed signatures
            // are kept on the procedure even when validation then fails.
            sp.setEncodedTransformModel( TransformModelCoder.marshall(model) );

            TmValidationState validationState = model.validate();
            if ( !validationState.isValid() ) {
                List<Message> errors = validationState.getAllErrors();
                // On an invalid model this always returns true, even if the same level and message
                // were already set.
                sp.setImpactLevel(1);
                sp.setImpactMessage(errors.get(0).getMessage());
                return true;
            }

            boolean result = false;

            // The result is true only when a nonzero impact is cleared. An already clean procedure
            // returns false.
            if(oldImpact != 0){
                sp.setImpactLevel(0);
                sp.setImpactMessage(null);
                result = true;
            }

            return result;

        } finally {
            // The thread-local is cleared in finally, so every early return above also resets it.
            ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
        }
    }

    /**
     * Unlike the other two methods, this one does not consult IS_DISABLE. It returns null when
     * checkCacheConfig returns false, so callers must handle a null Boolean.
     */
    @SuppressWarnings("unchecked")
    public static Boolean testTransformImpact_NEW(TransformProcedure transformProcedure)
    {
        assert transformProcedure.getSubType() == -126;

        RepositoryConnection repositoryConnection = transformProcedure.getConnection();

        // The flag is read before anything is changed. When it is set, model dependencies are
        // added at 245, and cached dependencies are added later only if validation and compilation
        // pass.
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(transformProcedure);

        int oldImpactLevel = transformProcedure.getImpactLevel();

        try {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(repositoryConnection);

            TransformModel model = null;
            try
            {
                model = TransformModelCoder.unmarshall(transformProcedure.getEncodedTransformModel());
            }
            catch(Throwable ex)
            {
                return ImpactApi.impactError(transformProcedure, 2, "Model metadata is corrupted.");
            }

            if (model == null)
            {
                return impactError(transformProcedure, 2, "No model defined at this time.");
            }

            Set<Dependency> modelDeps = new HashSet<Dependency>();
            for (PathType pt : model.getResourceDependencies())
            {
                Dependency dependency = new Dependency(pt.type, pt.path);
                modelDeps.add(dependency);

                if (recomputeDependencies)
                {
                    transformProcedure.addDependency(dependency);
                }
            }
            try
            {
                for (Dependency md : modelDeps)
                {
                    // Cached dependencies are not looked up in this loop; they are only added to
                    // the procedure at 365.
                    Resource dependency = repositoryConnection.getResource(md.getPath(), md.getType());

                    if (dependency == null)
                    {
                        return impactError(transformProcedure, 8, "Invoke Resource \"" + md.getPath()
                                                                       + "\" does not exist.");
                    }

                    TmInvokeResourceNode irn = model.getInvokeResourceNode(dependency.getPath(), dependency.getType());

                    if (irn != null)
                    {
                        List<TmParameter> resourceSignatures = null;

                        switch (md.getType())
                        {
                            case 2:
                                Table t = (Table) dependency;
                                RecordDataType tdt = DataTypeFactory.createTableDataType(t.getName());
                                for (int i = 0; i < t.getNumColumns(); i++)
                                {
                                    tdt.addElement(t.getColumn(i).getName(), t.getColumn(i).getDataType(), t
                                                                                                                   .getColumn(i).getNullable());
                                }

                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt, md.getType());
                                break;
                            case 3:
                                Procedure p = (Procedure) dependency;
                                RecordDataType pdt = DataTypeFactory.createProcedureDataType(null);
                                for (int i = 0; i < p.getNumParameters(); i++)
                                {
                                    pdt.addElement(p.getParameter(i).getName(), p.getParameter(i).getDataType(), p
                                                                                                                         .getParameter(i).getNullable());
                                    pdt.setElementDirection(i, p.getParameter(i).getDirection());
                                }
                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, pdt, md.getType());
                                break;
                            case 4:
                                Tree tree = (Tree) dependency;

                                DataType dataType = tree.getDataType();

                                // There are several possible data types here:
                                // - RecordDataType - do the old thing.
                                // - XmlDataType w/ RecordDataType as the schema type - unwrap it.
                                RecordDataType tdt1 = (RecordDataType) DataTypeFactory.DATA_TYPE_TREE;
                                if (dataType instanceof RecordDataType)
                                {
                                    tdt1 = (RecordDataType) dataType;
                                }
                                else if (dataType.getBaseType() == 269)
                                {
                                    XmlDataType xmlDataType = (XmlDataType) dataType;
                                    DataType schemaType = xmlDataType.getSchemaDataType();
                                    if ((schemaType instanceof RecordDataType))
                                    {
                                        tdt1 = (RecordDataType) schemaType;
                                    }
                                }

                                resourceSignatures = TmSignatureUtil.recordDataType2TmParameters(model, tdt1, md.getType());
                                break;
                            default:
                                resourceSignatures = new ArrayList<TmParameter>();
                                break;
                        }

                        irn.setResource(dependency.getPath(), dependency.getType(), resourceSignatures);

                    }
                }

            } catch(Throwable ex) {
                return impactError(transformProcedure, 8, "Parameter analysis failed.  " + ex.getMessage());
            }

            transformProcedure.setEncodedTransformModel( TransformModelCoder.marshall(model) );

            TmValidationState validationState = model.validate();
            if ( !validationState.isValid() )
            {
                List<Message> errors = validationState.getAllErrors();
                return impactError(transformProcedure, 1, errors.get(0).getMessage());
            }

            try {
                String sourceCode = (String) transformProcedure.getAttribute("transformSource");
                if ( sourceCode!=null ) {
                    try {
                        TransformManager.compileSchemaAwareXQuery(sourceCode);
                    }
                    catch ( Exception ex ) {
                        String msg = ex.getMessage();
                        if ( msg==null )
                            msg = "Internal error: " + ex.getClass().getName();
                        return impactError(transformProcedure, 2, msg);
                    }
                }
            }
            catch ( Throwable ex ) {
                String msg = ex.getMessage();
                if ( msg==null )
                    msg = "Internal error: " + ex.getClass().getName();
                return ImpactApi.impactError(transformProcedure, 1, msg);
            }


            if(recomputeDependencies)
            {
                List<Dependency> cachedDeps = getCacheDependencies(repositoryConnection, transformProcedure);
                if (cachedDeps != null )
                {
                    transformProcedure.addDependencies(cachedDeps);
                    if (logger.isDebug())
                    {
                        logger.debug("Dependencies for " + transformProcedure.getPath() +
                                        " updated with cache dependencies to " + transformProcedure.getDependencies());
                    }
                }

            }

            // The result of checkCachePrivs is ignored here, unlike in testOldTransformImpact.
            CacheApi.checkCachePrivs(repositoryConnection, transformProcedure);

            // The message is captured after checkCachePrivs, so the comparison below only sees
            // message changes made by checkCacheConfig. The level is compared against its value at
            // entry.
            String oldImpactMessage = transformProcedure.getImpactMessage();

            if ( checkCacheConfig(repositoryConnection, transformProcedure) )
            {
                //result is true only if the impact level or message on the transform was changed
                return  transformProcedure.getImpactLevel()!=oldImpactLevel
                        || !transformProcedure.getImpactMessage().equals(oldImpactMessage);
            }

            return null;

        } finally {
            ServerDefinitionSetProviderRepoConn.setThreadLocal(null);
        }
    }





    /**
     * Re-checks a transform against its source and model. It returns true when the procedure's
     * impact, parameters or message changed. When the same impact level and message are already
     * set, it returns false so the procedure is not marked changed.
     */
    public static boolean testOldTransformImpact(RepositoryConnection repoConn, TransformProcedure sp)
			throws Exception {

    	if(ImpactApi.IS_DISABLE)
			return false;

    	int oldImpact = sp.getImpactLevel();

		// A missing attribute counts as not explicitly designed.
		boolean isExplicitlyDesigned = false;
		Boolean explicitlyDesignedValue = (Boolean) sp.getAttribute("explicitly.designed");
		if ( explicitlyDesignedValue != null )
			isExplicitlyDesigned = explicitlyDesignedValue;


		Path sourcePath 		= sp.getSourcePath();
		short sourceType 		= sp.getSourceType();

		if ( sourcePath == null || sourceType == 0 ) {
			String msg = "Cannot determine source for transform " + sp.getPath();
			// The same pattern repeats below: a matching level and message means nothing changed,
			// so false is returned.
			if ( oldImpact == 8 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(8);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot determine source for transform " + sp.getPath());
			return true;
		}

		Resource source = repoConn.getResource(sourcePath, sourceType);

		if ( source == null ) {
			String msg = "Source " + sourcePath + " does not exist or is not "
					+ "the expected type.";
			if ( oldImpact == 8 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(8);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Source " + sourcePath + " does not exist or is not "
					+ "the expected type.");
		 	return true;
		}

		if ( !UpdateResourceApi.isTransformable(source) ) {
			String msg = "Source " + sourcePath
					+ " is not transformable.";
			if ( oldImpact == 64 && msg.equals(sp.getImpactMessage()) )
				return false;

			sp.setImpactLevel(64);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Source " + sourcePath
				+ " is not transformable.");
		 	return true;
		}

		// At this point, the source exists and is transformable.

		// Check for invalid source later, after we have a model
		// and can compare its signature with that of the source.

		List compiledParams = new ArrayList();
		// Only source parameters with direction 1 or 2 are carried into the compiled list.
		if ( source.getType() == 3 ) {
			// create a Parameter object for each input parameter of
			// the source.  These are merged with the old transform's
			// output parameters.
			for ( int i=0; i < ((Procedure)source).getNumParameters(); i++ ) {
				Parameter param = ((Procedure)source).getParameter(i);
				if ( param.getDirection() == 1 ||
							param.getDirection() == 2 )
					compiledParams.add(param);
			}
		}

		// Subtype -116 appends a single "outputs" parameter and returns inside this block, without
		// decoding or checking a model.
		if ( sp.getSubType() == -116 ) {
			FakeParameter outputsParameter =
				new FakeParameter(null, "outputs", (byte) 4,
					TransformManager.createBasicTransformOutputType(), (byte) 2);
			compiledParams.add(outputsParameter);
			boolean paramsChanged =
					!compareParameters(sp, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), false, true);

			if ( paramsChanged ) {
				// The procedure's parameter count is reset first, so every index below addresses
				// an existing parameter that is then overwritten.
				sp.setNumParameters(compiledParams.size());
				for ( int index = 0; index < compiledParams.size(); index++ ) {
					Parameter param
							= sp.getParameter(index);
					Parameter compiledParam
							= (Parameter) compiledParams.get(index);
					param.setName(compiledParam.getName());
					param.setDataType(compiledParam.getDataType());
					param.setDirection(compiledParam.getDirection());
				}
				logger.debug("Parameters changed");
			}
            String oldImpactMessage = sp.getImpactMessage();
            // A true result from checkCachePrivs forces the method to report a change.
            if ( CacheApi.checkCachePrivs(repoConn, sp) ) {
			    paramsChanged =  true;
			}
            if ( checkCacheConfig(repoConn, sp) ) {
                // If the message was null before or is unchanged, this returns true. paramsChanged
                // decides only when checkCacheConfig altered the message.
                if (oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage())) {
                    return true;
                }
                return paramsChanged;
            }
            else {
                if (oldImpact != 0) {
                    sp.setImpactLevel(0);
                    sp.setImpactMessage(null);
                	return true;
                }
                return paramsChanged;
            }
		}


		OldTransformModel model = null;

		// The model is decoded before the -117 compile check, so a compile error is reported ahead
		// of a missing model.
		model = OldTransformModelCoder.decode( sp.getEncodedTransformModel() );

		if ( sp.getSubType() == -117 ) {

			try {
                //throws an exception if anything is wrong.
                TransformManager.compileTemplates(sp, TransformManager.makeSaxonConfiguration());
            }
            catch ( Exception ex ) {
                String msg = ex.getMessage();
                if ( msg==null )
                    msg = "Internal error: " + ex.getClass().getName();
                if ( oldImpact == 2 && msg.equals(sp.getImpactMessage()) )
                    return false;
		        sp.setImpactLevel(2);
                sp.setImpactMessage(msg);
                if (logger.isDebug())
                    logger.debug("Syntax error in transform " + sp.getPath());
                return true;
            }
		}



		if ( model == null ) {
			String msg = "No model defined at this time";
			if ( oldImpact == 2 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(2);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Null model for " + sp.getPath());
			return true;
		}

		RecordDataType inputSig = null;
		// This transform type requires an XML document in the source.
		// If there is no Xmlns for the signature, complain.
		PrimitiveDataType xmlInputType = null;

		if ( source.getType() == 4 ) {
			DataType dataType = ((Tree)source).getDataType();
			if ( dataType == null ) {
				String msg = "The transform source is invalid or corrupt. " +
						"It has no output signature.";
				if ( oldImpact == 16 && msg.equals(sp.getImpactMessage()) )
					return false;
				sp.setImpactLevel(16);
				sp.setImpactMessage(msg);
				if (logger.isDebug())
					logger.debug("Source " + source.getPath() + " is not valid.");
			 	return true;
			}
			if ( dataType.getBaseType() == 269 )
				xmlInputType = (PrimitiveDataType)dataType;
		}
		else if ( source.getType() == 3 ) {
			Procedure p = (Procedure)source;
			for ( int i=0; i<p.getNumParameters(); i++ ) {
				Parameter pp = p.getParameter(i);
				// The mask 0xE keeps directions with bits 2, 4 or 8 set. For example, direction 2
				// gives 2 & 14 = 2 and is kept, while direction 1 gives 0 and is skipped.
				if ( (pp.getDirection() & 0xE) > 0 ) {
					DataType dataType = pp.getDataType();
					// Only the first XML input is used.
					if ( dataType.getBaseType() == 269 ) {
						xmlInputType = (PrimitiveDataType)dataType;
						break;
					}
				}
			}
		}
		if ( xmlInputType != null ) {
			inputSig = DataTypeFactory.createTreeDataType("inputs");
			inputSig.addElement(xmlInputType.getName(), xmlInputType.getNamespace(), xmlInputType, (byte) 2);
		}
		// Sources that are neither type 3 nor type 4, or that have no XML type, end here with
		// level 16.
		if ( inputSig == null ) {
			String msg = "Invalid transform source.";
			if ( oldImpact == 16 && msg.equals(sp.getImpactMessage()) )
				return false;
			sp.setImpactLevel(16);
			sp.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Source " + source.getPath() + " is not transformable.");
		 	return true;
		}

		// At this point, we have a valid source with a schema.

		RecordDataType modelInputSig = model.getInputSignature();

		// A signature mismatch is not an error. The model takes the source's signature and is
		// re-encoded.
		if ( !DataTypeComparator.exactlyEquals(inputSig, modelInputSig) ) {
			// The signatures don't match.
			// The transform can still reference other Procedures,
			// so don't just give up.  Just replace the signature with the
			// correct one, and save that in the transform.
			model.setInputSignature(inputSig);
			sp.setEncodedTransformModel(OldTransformModelCoder.encode(model));
		}

		RecordDataType outType = model.getOutputSignature();
		if ( outType != null ) {
			// Output elements are appended after the input parameters with direction 0. They map
			// to direction 4 at 636.
			for ( int i=0; i<outType.getNumElements(); i++ )
				compiledParams.add( new FakeParameter(sp, outType.getElementName(i),
							(byte) 4, outType.getElementType(i), (byte) 0) );
		}

        String oldImpactMessage = sp.getImpactMessage();
		boolean paramsChanged =
				!compareParameters(sp, (Parameter[]) compiledParams.toArray(new Parameter[compiledParams.size()]), false, true);
		if(paramsChanged){
			// Explicit parameters are left untouched, but paramsChanged stays true and can still
			// be returned.
			if(isExplicitlyDesigned){
			// explicitly designed parameters are kept as they are
			}else{
				sp.setNumParameters(compiledParams.size());
				for ( int index = 0; index < compiledParams.size(); index++ ) {
					Parameter compiledParam
							= (Parameter) compiledParams.get(index);
					Parameter param
							= sp.getParameter(index);
					param.setName(compiledParam.getName());
					param.setDataType(compiledParam.getDataType());
					// For example, inputs with direction 1 or 2 give a nonzero result with mask 3
					// and become 1. Outputs created with 0 become 4.
					if( (compiledParam.getDirection() & 3) > 0 )
						param.setDirection((byte) 1);
					else
						param.setDirection((byte) 4);
				}
				if (logger.isDebug()){
					logger.debug("Parameters changed.");
				}
			}
		}

		// collect the types referenced by the parameters
		List references = new ArrayList();
		// References come from the procedure's current parameters. For explicitly designed
		// transforms, these are the kept ones, not the compiled ones.
		for ( int i = 0; i < sp.getNumParameters(); i++ ) {
			Parameter param
					= sp.getParameter(i);
			getReferenceTypes(param.getDataType(), references);
		}

		// On failure this returns before dependencies are recomputed and before the cache checks.
		if ( !checkReferenceImpact(repoConn, sp, references) ) {
            if (oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage())) {
                return true;
            }
            return paramsChanged;
		}

		// Dependencies are only recomputed when the procedure is dirty.
		if ( sp.isDirty() ) {
			 Set currentDeps = new HashSet();
			 currentDeps.add( Dependency.create(source) );
			 currentDeps.addAll(references);

             List cachedDeps = getCacheDependencies(repoConn, sp);
             if ( cachedDeps!=null )
                 currentDeps.addAll(cachedDeps);

            Set oldDeps = new HashSet(sp.getDependencies());
			 // Equal sizes plus containsAll amount to set equality. Duplicates in the stored list
			 // collapse in the HashSet, so they alone do not trigger a rewrite.
			 if ( currentDeps.size() != oldDeps.size()
					 || !oldDeps.containsAll(currentDeps) ) {
				 // Dependencies are replaced wholesale rather than merged.
				 sp.removeDependencies();
				 for (Iterator it = currentDeps.iterator(); it.hasNext();) {
					 sp.addDependency((Dependency)it.next() );
				 }
				 if(logger.isDebug())
					 logger.debug("Dependencies changed");
			 }
		}

        if ( CacheApi.checkCachePrivs(repoConn, sp) ) {
            paramsChanged = true;
        }
        if ( checkCacheConfig(repoConn, sp) ) {
            if (oldImpactMessage == null || oldImpactMessage.equals(sp.getImpactMessage())) {
                return true;
            }
            return paramsChanged;
        }

		// Clearing a nonzero impact always reports a change, whatever paramsChanged is.
		if ( oldImpact != 0 ) {
			sp.setImpactLevel(0);
			sp.setImpactMessage(null);
			return true;
		}
		
		return paramsChanged;
	}

}
