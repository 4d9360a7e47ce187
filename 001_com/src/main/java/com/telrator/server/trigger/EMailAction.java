/*
 * Implements a trigger action that either runs a repository resource directly or mails its results
 * through the lib/resource/SendResultsInEMail procedure. The action definition is a map keyed by
 * the property names from getPropertyDefs. validate and performAction both go through sendEMail:
 * in validation mode it only parses addresses and checks the referenced resource and its
 * parameters, and in run mode it builds and invokes a procedure request. getDependencies and
 * rebind use the base class helpers to report and rewrite the resource path and any resource
 * references inside PARAMETERS. requiresEMail decides from RUN_IF_NO_EMAIL whether missing
 * recipients count as an error.
 */
package com.telrator.server.trigger;

import com.telrator.common.EmailUtil;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  EMail trigger action.
 *<p>  
 */
public class EMailAction
extends AbstractTriggerAction {

	static Logger logger = Logger.getLogger(EMailAction.class.getName());
	/**
	 * A separate "task."-prefixed logger, used only for failures raised while the action runs.
	 */
	static Logger taskLogger = Logger.getLogger("task." + EMailAction.class.getName());

	//---------------------------------------------------------------------------------

	public EMailAction() {
		name = "EMAIL";
		displayName = ApiResources.getBundleMessage(6010);
		annotation = ApiResources.getBundleMessage(6110);
	}

	@Override
	public DsPropertyDef[] getPropertyDefs() {
		// The property names here are the keys sendEMail reads from the definition map; TYPE is
		// limited to PROCEDURE or TABLE and hidden. RUN_IF_NO_EMAIL, which requiresEMail reads, is
		// not one of the eleven.
		DsPropertyDef[] dpd = new DsPropertyDef[11];
		dpd[0] = new DsPropertyDef("PATH", ApiResources.getBundleMessage(6200), true, 14, (byte)0);
		dpd[1] = new DsPropertyDef("TYPE", ApiResources.getBundleMessage(6203), true, 2, (byte)0);
			dpd[1].setAllowableValues(new Object[] {"PROCEDURE", "TABLE"});
			dpd[1].setVisible(false);
		dpd[2] = new DsPropertyDef("PARAMETERS", ApiResources.getBundleMessage(6204), false, 12, (byte)0);
		dpd[3] = new DsPropertyDef("TO", ApiResources.getBundleMessage(6205), false, 1, (byte)0);
		dpd[4] = new DsPropertyDef("CC", ApiResources.getBundleMessage(6206), false, 1, (byte)0);
		dpd[5] = new DsPropertyDef("BCC", ApiResources.getBundleMessage(6207), false, 1, (byte)0);
		dpd[6] = new DsPropertyDef("REPLYTO", ApiResources.getBundleMessage(6208), false, 1, (byte)0);
		dpd[7] = new DsPropertyDef("SUBJECT", ApiResources.getBundleMessage(6209), false, 1, (byte)0);
		dpd[8] = new DsPropertyDef("CONTENT", ApiResources.getBundleMessage(6210), false, 15, (byte)0);
		dpd[9] = new DsPropertyDef("SUMMARY", ApiResources.getBundleMessage(6211), true, 9, (byte)0);
		dpd[10] = new DsPropertyDef("SKIP_IF_NO_RESULTS", ApiResources.getBundleMessage(6212), true, 9, (byte)0);
		return dpd;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public String validate(RepositoryConnection repoConn, Map definition) {
		try {
			if (definition == null) {
				return "E-mail action is not configured properly";
			}
	
			// if this action requires e-mail, test the e-mail configuration
			if (requiresEMail(definition)) {
				TriggerManager.Provider.getInstance().testEMailConfig();
			}
	
			// check rest of parameters and get the resource
			// we return the relevant message or null if ok
			return sendEMail(null, repoConn, definition, true);
		}
		catch (Exception ex) {
			// An exception with no message is logged and reported by its class name, so validation
			// never returns null after a failure.
			if (ex.getMessage() == null) {
				logger.log(ex);
				return ex.getClass().getName();
			}
			return ex.getMessage();
		}
	}

	@Override
	@SuppressWarnings({"rawtypes"})
	public List getDependencies(RepositoryConnection repoConn, Map definition) {
		try {
			// The PATH dependency is added first; only for type code 3 is the resource fetched and
			// cast to Procedure, so that its input record type can drive
			// reportParameterDependencies over PARAMETERS.
			String pathString = (String)definition.get("PATH");
			String typeString = (String)definition.get("TYPE");
			Path p = ConvertApi.convertPathString(pathString);
			short type = ConvertApi.convertTypeStringToMetadataType(typeString);
			List deps = new ArrayList(2);
			deps.add(new Dependency(type, p));
			if (3 == type) {
				Resource r = repoConn.getResource(p, type, 4);
				if (r != null) {
					RecordDataType rdt = ((Procedure)r).getSignatureDataType().getInputType();
					reportParameterDependencies(repoConn, rdt, (String)definition.get("PARAMETERS"), deps);
				}
			}
			return deps;
		}
		catch (Exception ex) {
			// we'll have failed in validate
		}
		// Reached only after an exception; any partly built list is discarded.
		return null;
	}

	@Override
	@SuppressWarnings({"rawtypes"})
	public Map rebind(RepositoryConnection repoConn, Map definition, Map mdrMap) {
		String pathString = (String)definition.get("PATH");
		String typeString = (String)definition.get("TYPE");
		String params = (String)definition.get("PARAMETERS");

		// Stays null until something changes, then becomes a copy of definition, so the caller's
		// map is never modified and a null result means nothing was rebound.
		Map rebound = null;
		short type;
		try {
			// An unparseable TYPE stops all rebinding, including the parameter references.
			type = ConvertApi.convertTypeStringToMetadataType(typeString);
		}
		catch (Exception ex) {
			return null;
		}

		if (pathString != null) {
			String newPathString = rebindPath(type, pathString, mdrMap);
			if (newPathString != null) {
				if (rebound == null) {
					rebound = new HashMap(definition);
				}
				rebound.put("PATH", newPathString);
			}
		}

		if (params != null) {
			try {
				// The resource is looked up by the PATH value as read from the definition, before
				// any rebinding, and cast to Procedure; any exception leaves PARAMETERS unchanged,
				// but a PATH change already made is kept.
				Path p = ConvertApi.convertPathString(pathString);
				Resource r = repoConn.getResource(p, (short)3, 4);
				RecordDataType rdt = ((Procedure)r).getSignatureDataType().getInputType();
				params = rebindParameterDependencies(repoConn, rdt, params, mdrMap);
				if (params != null) {
					if (rebound == null) {
						rebound = new HashMap(definition);
					}
					rebound.put("PARAMETERS", params);
				}
			}
			catch (Exception ex) {
				// ignore
			}
		}

		return rebound;
	}

	@Override
	@SuppressWarnings({"rawtypes"})
	public void performAction(TransactionContext tcontext, Map definition, TriggerEvent event)
	throws Exception {
		try {
			// Runs with the transaction's own repository connection; an exception is logged to
			// taskLogger and rethrown so the caller sees the failure.
			sendEMail(tcontext, tcontext.getRepositoryConnection(), definition, false);
		}
		catch (Exception ex) {
			taskLogger.log("Exception on EMail trigger action", ex);
			throw ex;
		}
	}

	//--------------------------------
	
	@SuppressWarnings("rawtypes")
	private String sendEMail(TransactionContext tcontext, RepositoryConnection repoConn, Map definition, boolean skipActualSend) {
		String toString = (String)definition.get("TO");
		// Whitespace-only recipient fields are treated as absent, so a blank TO does not count as
		// a recipient.
		if (toString != null && toString.trim().length() == 0) {
			toString = null;
		}
		
		// validate address specification
		if (skipActualSend) {
			// The parse result is discarded; only a thrown exception reports a bad address list.
			EmailUtil.parseDelimitedAddresses(toString);
		}
		
		
		String ccString = (String)definition.get("CC");
		if (ccString != null && ccString.trim().length() == 0) {
			ccString = null;
		}
		
		// validate address
		if (skipActualSend) {
			EmailUtil.parseDelimitedAddresses(ccString);
		}
		
		
		String bccString = (String)definition.get("BCC");
		if (bccString != null && bccString.trim().length() == 0) {
			bccString = null;
		}
		
		// validate address
		if (skipActualSend) {
			EmailUtil.parseDelimitedAddresses(bccString);
		}

		// Fails only when recipients are required and TO, CC and BCC are all absent; REPLYTO alone
		// does not count.
		if (requiresEMail(definition) &&
		    toString == null && ccString == null && bccString == null) {
			return ApiResources.getBundleMessage(9901121, new Object[] {toString});
		}
		
		String replyToString = (String)definition.get("REPLYTO");
		if (replyToString != null && replyToString.trim().length() == 0) {
			replyToString = null;
		}
		
		// validate address
		if (skipActualSend) {
			EmailUtil.parseDelimitedAddresses(replyToString);
		}
		
		String subject = (String)definition.get("SUBJECT");
		// Missing subject and content become empty strings before they are passed to the mail
		// procedure.
		if (subject == null) {
			subject = "";
		}

		String content = (String)definition.get("CONTENT");
		if (content == null) {
			content = "";
		}
		
		String pathString = (String)definition.get("PATH");
		String typeString = (String)definition.get("TYPE");
		if (typeString == null) {
			typeString = "";
		}
		Boolean summary = (Boolean)definition.get("SUMMARY");
		if (summary == null) {
			summary = Boolean.FALSE; // default is false for triggers
		}
		Boolean skipIfNoResults = (Boolean)definition.get("SKIP_IF_NO_RESULTS");
		if (skipIfNoResults == null) {
			skipIfNoResults = Boolean.FALSE;
		}
		
		// CSV_ATTACH and SEND_ERROR are always sent; for example, SUMMARY true and
		// SKIP_IF_NO_RESULTS false give "CSV_ATTACH,SEND_ERROR,SUMMARY".
		String options = "CSV_ATTACH,SEND_ERROR";
		if (summary.booleanValue()) {
			options += ",SUMMARY";
		}
		if (skipIfNoResults.booleanValue()) {
			options += ",SKIP_IF_NO_RESULTS";
		}
		
		String parameters = (String)definition.get("PARAMETERS");

		if (!skipActualSend) { // not validation, w/ priv checks just send the email
			ProcedureRequest req = null;
			try {
				// With no recipients at all, which can reach here only when requiresEMail is
				// false, the resource at PATH is invoked directly with the decoded parameters and
				// no mail is sent.
				if (toString == null && ccString == null && bccString == null) {
					Path path = new Path(pathString);
					req = RequestManager.Provider.getInstance().createProcedureRequestWithThrottle(tcontext, path);
					req.invoke(req.convertStringToParamValues(parameters));
					req.close(Request.REQUEST_STATUS_SUCCESS);
				} else {
					Path path = new Path("lib/resource/SendResultsInEMail");
					req = RequestManager.Provider.getInstance().createProcedureRequestWithThrottle(tcontext, path);
					// now that we have the procedure, extract the data types
					RecordDataType rdt = req.getProcedure().getSignatureDataType().getInputType();
					Value[] params = rdt.createValueArray();
	
					params[1].setString(replyToString);
					params[2].setString(toString);
					params[3].setString(ccString);
					params[4].setString(bccString);
					params[5].setString(subject);
					params[6].setString("TEXT_PLAIN");
					params[7].setString(content);
	
					params[8].setString(pathString);
					params[9].setString(typeString);
					params[10].setString(parameters);
	
					params[11].setString(options);
					req.invoke(params);
					req.close(Request.REQUEST_STATUS_SUCCESS);
				}
			} finally {
				// A request that did not reach the normal close(REQUEST_STATUS_SUCCESS), for example because invoke
				// threw, is closed here with 7.
				if (req != null && !req.isClosed()) {
					req.close(Request.REQUEST_STATUS_FAILED);
				}
			}

		} else { // this is just for validation purposes
			// Privilege argument 4 is used for type code 3 and 8 otherwise; a missing resource, or
			// one with a nonzero impact level, is reported as a message rather than thrown.
			Path p = ConvertApi.convertPathString(pathString);
			short type = ConvertApi.convertTypeStringToMetadataType(typeString);
			int priv = (type == 3) ? 4 : 8;
			Resource r = repoConn.getResource(p, type, priv);
			if (r == null) {
				return ApiResources.getBundleMessage(9901012, new Object[] {p});
			} else {
				if (r.getImpactLevel() != 0) {
					return r.getImpactMessage();
				}
			}
			// more checks if a procedure
			if (type == 3) {
				// For type code 3, PARAMETERS is decoded against the procedure's input type only
				// to prove it parses; the values are discarded, and a decoding exception
				// propagates to validate.
				RecordDataType rdt = ((Procedure)r).getSignatureDataType().getInputType();
				ExecuteApi.populateValues(rdt, parameters);
			}
		}

		return null;
	}

	/**
	 * Returns false only for a null definition, or when TO, CC and BCC are all missing or blank
	 * and RUN_IF_NO_EMAIL is true; for example, TO "  " with RUN_IF_NO_EMAIL true gives false.
	 */
	@SuppressWarnings("rawtypes")
	private boolean requiresEMail(Map def) {
		if (def == null) {
			return false;
		}

		Boolean runIfNoEMail = (Boolean)def.get("RUN_IF_NO_EMAIL");
		String toString = (String)def.get("TO");
		if (toString != null && toString.trim().length() == 0) {
			toString = null;
		}
		String ccString = (String)def.get("CC");
		if (ccString != null && ccString.trim().length() == 0) {
			ccString = null;
		}
		String bccString = (String)def.get("BCC");
		if (bccString != null && bccString.trim().length() == 0) {
			bccString = null;
		}

		if (toString == null && ccString == null && bccString == null &&
		    runIfNoEMail != null && runIfNoEMail.booleanValue()){
			return false;
		}

		return true;
	}
}
