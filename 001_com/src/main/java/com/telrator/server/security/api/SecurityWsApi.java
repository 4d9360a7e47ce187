/*
 * Exposes the server security configuration to API callers: login modules and their order,
 * principal-to-group mappings, security bundles and the general settings. Each handler works on
 * the shared SecurityConfiguration singleton under SecurityApi's lock, taking the read lock for
 * queries and the write lock for changes. Every handler that changes state first calls
 * verifyAdminUser, then edits the object, then calls store() before filling the response. Login
 * modules, group mappings and bundles all come from one getByKey map that holds several types, so
 * each handler checks the type with instanceof or checkDataType before casting.
 */
package com.telrator.server.security.api;

import com.telrator.common.api.ApiException;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.api.ws.security.pam.data.AddLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.AddLoginModuleResponse;
import com.telrator.server.api.ws.security.pam.data.AddPrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.AddPrincipalMappingResponse;
import com.telrator.server.api.ws.security.pam.data.GetAvailableLoginModuleNamesRequest;
import com.telrator.server.api.ws.security.pam.data.GetAvailableLoginModuleNamesResponse;
import com.telrator.server.api.ws.security.pam.data.GetGeneralSettingsRequest;
import com.telrator.server.api.ws.security.pam.data.GetGeneralSettingsResponse;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleDefaultPropertiesRequest;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleDefaultPropertiesResponse;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleListRequest;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleListResponse;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.GetLoginModuleResponse;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingListRequest;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingListResponse;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.GetPrincipalMappingResponse;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleListRequest;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleListResponse;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleRequest;
import com.telrator.server.api.ws.security.pam.data.GetSecurityBundleResponse;
import com.telrator.server.api.ws.security.pam.data.LoginModuleProperties;
import com.telrator.server.api.ws.security.pam.data.RemoveLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.RemoveLoginModuleResponse;
import com.telrator.server.api.ws.security.pam.data.RemovePrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.RemovePrincipalMappingResponse;
import com.telrator.server.api.ws.security.pam.data.RemoveSecurityBundleRequest;
import com.telrator.server.api.ws.security.pam.data.RemoveSecurityBundleResponse;
import com.telrator.server.api.ws.security.pam.data.UpdateGeneralSettingsRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateGeneralSettingsResponse;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleListRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleListResponse;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateLoginModuleResponse;
import com.telrator.server.api.ws.security.pam.data.UpdatePrincipalMappingRequest;
import com.telrator.server.api.ws.security.pam.data.UpdatePrincipalMappingResponse;
import com.telrator.server.api.ws.security.pam.data.UpdateSecurityBundleRequest;
import com.telrator.server.api.ws.security.pam.data.UpdateSecurityBundleResponse;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.soa.deployment.store.SecurityBundleStore;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.monoid.Attribute;
import com.telrator.xml.monoid.XmlMonoid;
import com.telrator.xml.monoid.common.WrappedIdElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class provides public methods to access the server security component via APIs.
 */
public class SecurityWsApi {

	/**
	 * Local name of the attribute from which readById takes the target key, looked up in the
	 * security namespace.
	 */
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";


	/**
	 * AddLoginModule API
	 * 
	 * @throws Exception
	 */
	public static void addLoginModule(final TransactionContext tcontext, final AddLoginModuleRequest request, 
			final AddLoginModuleResponse response) throws Exception {
		// The caller check runs before the write lock is taken, so a rejected caller never waits
		// on the lock or touches the configuration.
		verifyAdminUser();
		String lmId = null;
		try {
			// The write lock stays held through the lookup, both inserts and store(), so readers
			// never see the module in the sequence but not yet in the key map.
			SecurityApi.writeLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			final String lmName = request.getName();
			// A null result means the name has no known implementation, so the request fails with
			// error 9904007 and the name as its argument before anything is built.
			final Class clazz = sc.getLoginModuleImplementation(lmName);
			if (clazz == null) {
				throw new ApiException(
						"Security Exception", 9904007,
						new Object[] { lmName });
			}
			final LoginModuleInfo lmi = new LoginModuleInfo();
			lmi.setClazz(clazz);
			lmi.setName(lmName);
			// The regex "\\\\" matches one backslash, so the bundle name is the text before the
			// first backslash: "Bundle\Module" gives "Bundle". A name with no backslash becomes
			// its own bundle name.
			lmi.setBundleName(lmName.split("\\\\")[0]);
			String val = null;
			// Each optional field is copied only when present; a null leaves whatever default
			// LoginModuleInfo starts with.
			if((val = request.getGroup()) != null) {
				lmi.setGroup(val);
			}
			if((val = request.getAnnotation()) != null) {
				lmi.setAnnotation(val);
			}
			final Boolean enabled = request.getEnabled();
			if(enabled != null) {
				lmi.setIsEnabled(enabled);
			}
			if(request.getProperties() != null) {
				lmi.setProperties(request.getProperties().getAsProperties());
			}
			// The id comes from the new object itself; the same value keys it in the map and is
			// returned to the caller.
			lmId = lmi.getId();
			// The new module is appended to the end of the login sequence list, after every
			// existing entry.
			sc.getLoginSequence().add(lmi);
			sc.addByKey(lmId, lmi);
			sc.store();

			response.setId(lmId);
		} 
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * AddPrincipalMapping API
	 * 
	 * @throws Exception
	 */
	public static void addPrincipalMapping(final TransactionContext tcontext, final AddPrincipalMappingRequest request, 
			final AddPrincipalMappingResponse response) throws Exception {
		// Only the admin check guards this; the request's type, identifier and group are copied as
		// given, with no null check.
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			final GroupMapping gm = new GroupMapping();
			gm.setType(request.getType());
			// The request's identifier is stored as the mapping's name, and the read and update
			// handlers map it back the same way.
			gm.setName(request.getIdentifier());
			gm.setGroup(request.getGroup());
			final String id = gm.getId();
			SecurityConfiguration.getInstance().addPrincipalMapping(gm);
			SecurityConfiguration.getInstance().store();

			response.setId(id);
		} 
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * isAssignableFrom accepts the expected class or any subclass of it. A mismatch is reported
	 * with the same "Invalid ID Specified" error as a missing key, so callers cannot tell the two
	 * cases apart.
	 */
	private static void checkDataType(Class clazz, XmlMonoid xml, String id) {
		if (!clazz.isAssignableFrom(xml.getClass())) {
			throw new ApiException(
					"Invalid ID Specified", 9901514,
					new Object[] { id }).quietly();
		}
	}


	/**
	 * GetAvailableLoginModuleNames API
	 * 
	 * @throws Exception
	 */
	public static void getAvailableLoginModuleNames(final TransactionContext tcontext, final GetAvailableLoginModuleNamesRequest request, 
			final GetAvailableLoginModuleNamesResponse response) throws Exception {
		// Read-only handlers like this one skip verifyAdminUser, so any caller may query, and they
		// only take the shared read lock.
		try {
			SecurityApi.readLock().lock();
			final List <LoginModuleInfo> lmis = SecurityConfiguration.getInstance().getAvailableLoginModules();
			for (LoginModuleInfo lmi : lmis) {
				// Each entry reports the module name together with whether its bundle is enabled,
				// not whether the module itself is.
				response.addLoginModule(lmi.getName(), lmi.isBundleEnabled());
			}
		} 
		finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * Reads one wrapped id from the XML request, looks it up, checks that it is of the expected
	 * class and writes the object's own XML form to the writer.
	 */
	private static void getById(final XmlReader reader, final XmlWriter writer, final Class clazz) throws XmlException {
		try {
			SecurityApi.readLock().lock();
			final String id = new WrappedIdElement(reader).getIdValue();
			final XmlMonoid xml = SecurityConfiguration.getInstance().getByKey(id);
			if (xml == null) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			checkDataType(clazz, xml, id);

			xml.write(writer);
		}
		catch(Exception e) {
			// Every failure, including the ApiException raised above, is rethrown wrapped in
			// XmlException, so callers of this XML path see a single exception type.
			throw new XmlException(e);
		}
		finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetGeneralSettings API
	 * 
	 * @throws Exception
	 */
	public static final void getGeneralSettings(final TransactionContext tcontext, final GetGeneralSettingsRequest request, 
			final GetGeneralSettingsResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			// All five flags are always filled from current configuration state; the request
			// carries nothing that is read.
			response.setEnablePam(sc.isPamEnabled());
			response.setmayDisallowUser(sc.mayDisallowKnownUsers());
			response.setlogAuthFailures(sc.isLogAuthenticationFailures());
			response.setlogPerformance(sc.isLogPerformance());
			response.setassignModuleGroups(sc.isAssignModuleGroups());
		}
		finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetLoginModule API
	 * 
	 * @throws Exception
	 */
	public static void getLoginModule(final TransactionContext tcontext, final GetLoginModuleRequest request, 
			final GetLoginModuleResponse response) throws XmlException {
		try {
			SecurityApi.readLock().lock();
			final String id = request.getId();			
			final Object o = SecurityConfiguration.getInstance().getByKey(id);
			// instanceof is false for null as well, so an unknown id and an id of another type
			// both end in the same error.
			if (!(o instanceof LoginModuleInfo)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final LoginModuleInfo lmi = (LoginModuleInfo) o;
			response.setId(lmi.getId());
			response.setName(lmi.getName());
			response.setBundleName(lmi.getBundleName());
			response.setGroup(lmi.getGroup());
			response.setEnabled(lmi.isEnabled());
			response.setBundleEnabled(lmi.isBundleEnabled());
			// Properties are wrapped in a new LoginModuleProperties for the response, the same way
			// updateLoginModule does it.
			response.setProperties(new LoginModuleProperties(lmi.getProperties()));
			response.setAnnotation(lmi.getAnnotation());
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetLoginModuleDefaultProperties API
	 * 
	 * @throws Exception
	 */
	public static void getLoginModuleDefaultProperties(final TransactionContext tcontext, final GetLoginModuleDefaultPropertiesRequest request, 
			final GetLoginModuleDefaultPropertiesResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			final String name = request.getName();
			// The key here is the request's name rather than an id, and the result is cast
			// straight to LoginModuleInfo with no type check; only a null result is turned into
			// the "Invalid ID Specified" error.
			final LoginModuleInfo lmi = (LoginModuleInfo) SecurityConfiguration.getInstance().getByKey(name);
			if (lmi == null) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { name }).quietly();
			}
			final LoginModuleProperties lmp = response.getProperties();
			// Each property entry is copied into the response's property list with its key and
			// value cast to String.
			for (Map.Entry entry : lmi.getProperties().entrySet()) {
				lmp.addProperty((String) entry.getKey(), (String) entry.getValue());					
			}			
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetLoginModuleList API
	 * 
	 * @throws Exception
	 */
	public static final void getLoginModuleList(final TransactionContext tcontext, final GetLoginModuleListRequest request, 
			final GetLoginModuleListResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			// Ids are returned in login sequence order, which is the order updateLoginModuleList
			// rewrites.
			final List <LoginModuleInfo> modules = SecurityConfiguration.getInstance().getLoginSequence();
			for (Object o: modules) {
				final LoginModuleInfo lmi = (LoginModuleInfo) o;
				response.addId(lmi.getId());
			}
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetPrincipalMapping API
	 * 
	 * @throws Exception
	 */
	public static void getPrincipalMapping(final TransactionContext tcontext, final GetPrincipalMappingRequest request, 
			final GetPrincipalMappingResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			final String id = request.getId();
			final Object o = sc.getByKey(id);			
			// Like the other getters, a missing key and a key of another type end in one error.
			if (!(o instanceof GroupMapping)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final GroupMapping gm = (GroupMapping) o;
			response.setId(gm.getId());
			// The mapping's name goes out as the identifier, mirroring addPrincipalMapping.
			response.setIdentifier(gm.getName());
			response.setType(gm.getType());
			response.setGroup(gm.getGroup());
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetPrincipalMappingList API
	 * 
	 * @throws Exception
	 */
	public static void getPrincipalMappingList(final TransactionContext tcontext, final GetPrincipalMappingListRequest request, 
			final GetPrincipalMappingListResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			final List <GroupMapping> gms = SecurityConfiguration.getInstance().getPrincipalMappings();
			for (Object o: gms) {
				final GroupMapping gm = (GroupMapping) o;
				response.addId(gm.getId());
			}
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetSecurityBundle API
	 * 
	 * @throws Exception
	 */
	public static final void getSecurityBundle(final TransactionContext tcontext, final GetSecurityBundleRequest request, 
			final GetSecurityBundleResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			final String id = request.getId();
			final Object o = sc.getByKey(id);
			// Same lookup-and-check pattern as the other getters, here requiring a
			// SecurityBundleInfo.
			if (!(o instanceof SecurityBundleInfo)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final SecurityBundleInfo sbi = (SecurityBundleInfo)o;
			response.setId(sbi.getId());
			response.setProjectRoot(sbi.getProjectRoot());
			response.setBundleName(sbi.getBundleName());
			response.setIsEnabled(sbi.isEnabled());
			response.setIsUpdateable(sbi.isUpdateable());
			// Only this getter reports the instance count; updateSecurityBundle does not echo it
			// back.
			response.setInstanceCount(sbi.getInstanceCount());
			response.setAnnotation(sbi.getAnnotation());
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * GetSecurityBundleList API
	 * 
	 * @throws Exception
	 */
	public static final void getSecurityBundleList(final TransactionContext tcontext, final GetSecurityBundleListRequest request, 
			final GetSecurityBundleListResponse response) throws Exception {
		try {
			SecurityApi.readLock().lock();
			final List <SecurityBundleInfo> sbis = SecurityConfiguration.getInstance().getSecurityBundles();
			for (Object o: sbis) {
				final SecurityBundleInfo sbi = (SecurityBundleInfo) o;
				response.addId(sbi.getId());
			}
		} finally {
			SecurityApi.readLock().unlock();
		}
	}


	/**
	 * Returns the single id value held by the wrapped id element the reader is on.
	 */
	private static String idOfRequest(final XmlReader reader) throws Exception {
		return new WrappedIdElement(reader).getIdValue();
	}


	/**
	 * Updates an existing configuration object from XML. The reader must have a child element
	 * carrying the target key in the id attribute, and the object found under that key reads its
	 * new state from the same reader.
	 */
	private static void readById(XmlReader reader) throws XmlException {
		boolean first = reader.firstChildElement();
		// No child element means no input to apply, which is reported as "Invalid input" before
		// any lock is taken.
		if (!first) {
			throw new ApiException(
					"Invalid input", 9901210).quietly();
		}
		try {
			SecurityApi.writeLock().lock();
			// the element should carry the caller's desired ID
			String id = Attribute.readAttributeValue(reader, ATTR_ID, "http://www.telrator.com/services/system/util/security", false);
			if (id == null) {
				throw new ApiException(
						"Invalid input", 9901210).quietly();
			}

			final XmlMonoid xml = SecurityConfiguration.getInstance().getByKey(id);
			if (xml == null) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			// The object is changed in place from the reader, then the whole configuration is
			// stored while the write lock is still held.
			xml.read(reader);
			SecurityConfiguration.getInstance().store();
		}
		catch(Exception e) {
			// Wraps every failure in XmlException, the type this XML path declares.
			throw new XmlException(e);
		}
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * Returns every id value of the wrapped id element, in document order.
	 */
	private static List <String> readIdInputs(final XmlReader reader) throws Exception {
		return new WrappedIdElement(reader).getIdValues();
	}


	/**
	 * RemoveLoginModule API
	 * 
	 * @throws Exception
	 */
	public static void removeLoginModule(final TransactionContext tcontext, final RemoveLoginModuleRequest request, 
			final RemoveLoginModuleResponse response) throws Exception {
		verifyAdminUser();

		try {
			SecurityApi.writeLock().lock();
			final String id = request.getId();
			// Removal and its checks are left to SecurityConfiguration; this method adds only the
			// admin check, locking, store() and exception wrapping.
			SecurityConfiguration.getInstance().removeLoginModule(id);
			SecurityConfiguration.getInstance().store();
		}
		catch(Exception e) {
			// Any failure, including one from store(), reaches the caller as an XmlException.
			throw new XmlException(e);
		}
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * RemovePrincipalMapping API
	 * 
	 * @throws Exception
	 */
	public static void removePrincipalMapping(final TransactionContext tcontext, final RemovePrincipalMappingRequest request, 
			final RemovePrincipalMappingResponse response) throws Exception {
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			final String id = request.getId();
			SecurityConfiguration.getInstance().removePrincipalMapping(id);
			SecurityConfiguration.getInstance().store();
		}
		catch(Exception e) {
			throw new XmlException(e);
		}
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * RemoveSecurityBundle API
	 * 
	 * @throws Exception
	 */
	public static final void removeSecurityBundle(final TransactionContext tcontext, final RemoveSecurityBundleRequest request, 
			final RemoveSecurityBundleResponse response) throws Exception {
		verifyAdminUser();

		try {
			SecurityApi.writeLock().lock();
			final String id = request.getId();
			final Object o = SecurityConfiguration.getInstance().getByKey(id);
			if (!(o instanceof SecurityBundleInfo)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final SecurityBundleInfo sbi = (SecurityBundleInfo) o;
			// The bundle is removed through SecurityBundleStore by its project root, not by its
			// key, and this method calls no store() of its own.
			SecurityBundleStore.getInstance().undeploy(sbi.getProjectRoot(), tcontext);
		} finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * UpdateGeneralSettings API
	 * 
	 * @throws Exception
	 */
	public static final void updateGeneralSettings(final TransactionContext tcontext, final UpdateGeneralSettingsRequest request, 
			final UpdateGeneralSettingsResponse response) throws Exception {
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			// Each setting is a nullable Boolean; null leaves that setting unchanged, so a request
			// with only enablePam set changes PAM alone.
			if (request.isEnablePam() != null) {
				sc.setPAMEnablement(request.isEnablePam());
			}
			if (request.isMayDisallowUser() != null) {
				sc.setMayDisallowKnownUsers(request.isMayDisallowUser());
			}
			if (request.isLogAuthFailures() != null) {
				sc.setLogAuthenticationFailures(request.isLogAuthFailures());
			}
			if (request.isLogPerformance() != null) {
				sc.setLogPerformance(request.isLogPerformance());
			}
			if (request.isAssignModuleGroups() != null) {
				sc.setAssignModuleGroups(request.isAssignModuleGroups());
			}
			sc.store();
			// The response echoes all five stored values, including those the request left
			// untouched, after store() has run.
			response.setEnablePam(sc.isPamEnabled());
			response.setmayDisallowUser(sc.mayDisallowKnownUsers());
			response.setlogAuthFailures(sc.isLogAuthenticationFailures());
			response.setlogPerformance(sc.isLogPerformance());
			response.setassignModuleGroups(sc.isAssignModuleGroups());
		}
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * UpdateLoginModule API
	 * 
	 * @throws Exception
	 */
	public static void updateLoginModule(final TransactionContext tcontext, final UpdateLoginModuleRequest request, 
			final UpdateLoginModuleResponse response) throws Exception {
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			final String id = request.getId();
			final Object o = sc.getByKey(id);
			if (!(o instanceof LoginModuleInfo)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final LoginModuleInfo lmi = (LoginModuleInfo) o;
			// Partial update: each field is replaced only when the request supplies it, so null
			// can never clear a field.
			if(request.getGroup() != null) {
				lmi.setGroup(request.getGroup());
			}
			if(request.isEnabled() != null) {
				lmi.setIsEnabled(request.isEnabled());
			}
			if(request.getProperties() != null) {
				lmi.setProperties(request.getProperties().getAsProperties());
			}
			if(request.getAnnotation() != null) {
				lmi.setAnnotation(request.getAnnotation());
			}
			sc.store();

			// The response is filled from the object after store(), the same way getLoginModule
			// fills it.
			response.setId(lmi.getId());
			response.setName(lmi.getName());
			response.setBundleName(lmi.getBundleName());
			response.setGroup(lmi.getGroup());
			response.setEnabled(lmi.isEnabled());
			response.setBundleEnabled(lmi.isBundleEnabled());
			response.setProperties(new LoginModuleProperties(lmi.getProperties()));
			response.setAnnotation(lmi.getAnnotation());
		} finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * UpdateLoginModuleList API
	 * 
	 * @throws Exception
	 */
	public static void updateLoginModuleList(final TransactionContext tcontext, final UpdateLoginModuleListRequest request, 
			final UpdateLoginModuleListResponse response) throws Exception {
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			// The ids give the new login order. Together, the presence check and the size check
			// accept only an exact reordering of the current sequence: [A,B,C] may become [C,A,B],
			// but [A,B] fails with 9901515 naming C, and [A,B,C,D] fails the size check with
			// 9901516.
			final List <String> ids = request.getIds();
			// validations
			// -- all of the original IDs should be present in the returned list
			final List <LoginModuleInfo> modules = SecurityConfiguration.getInstance().getLoginSequence();
			for (LoginModuleInfo lmi: modules) {
				// A linear contains check for each module, so validation costs grow with the
				// square of the list length.
				boolean OK = ids.contains(lmi.getId());
				if (!OK) {
					throw new ApiException(
							"Login Module ID Missing", 9901515,
							new Object[] { lmi.getId() }).quietly();
				}
			}
			// -- make sure we don't have more than the suggested IDs w/o error
			if (ids.size() != modules.size()) {
				throw new ApiException(
						"Invalid ID List", 9901516).quietly();
			}

			// -- make sure all the given keys are for login modules
			final List <LoginModuleInfo> lms = new ArrayList(ids.size());
			for (String s: ids) {
				final XmlMonoid lmi = SecurityConfiguration.getInstance().getByKey(s);
				if (lmi != null) {
					checkDataType(LoginModuleInfo.class, lmi, s);
				}
				lms.add( (LoginModuleInfo) lmi);
			}
			// The list returned by getLoginSequence is cleared and refilled with the same objects
			// in the requested order, then persisted.
			modules.clear();
			modules.addAll(lms);
			SecurityConfiguration.getInstance().store();
		}
		catch(Exception e) {
			// Validation errors raised above are wrapped here too, so callers receive them inside
			// an XmlException.
			throw new XmlException(e);
		}
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * UpdatePrincipalMapping API
	 * 
	 * @throws Exception
	 */
	public static void updatePrincipalMapping(final TransactionContext tcontext, final UpdatePrincipalMappingRequest request, 
			final UpdatePrincipalMappingResponse response) throws Exception {
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			final String id = request.getId();
			final Object o = sc.getByKey(id);
			if (!(o instanceof GroupMapping)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final GroupMapping gm = (GroupMapping) o;
			// Partial update as in updateLoginModule; the identifier from the request is stored as
			// the mapping's name.
			if(request.getType() != null) {
				gm.setType(request.getType());
			}
			if(request.getIdentifier() != null) {
				gm.setName(request.getIdentifier());
			}
			if(request.getGroup() != null) {
				gm.setGroup(request.getGroup());
			}
			sc.store();

			response.setId(gm.getId());
			response.setType(gm.getType());
			response.setIdentifier(gm.getName());
			response.setGroup(gm.getGroup());
		} 
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * UpdateSecurityBundle API
	 * 
	 * @throws Exception
	 */
	public static final void updateSecurityBundle(final TransactionContext tcontext, final UpdateSecurityBundleRequest request, 
			final UpdateSecurityBundleResponse response) throws Exception {
		verifyAdminUser();
		try {
			SecurityApi.writeLock().lock();
			final SecurityConfiguration sc = SecurityConfiguration.getInstance();
			final String id = request.getId();
			final Object o = sc.getByKey(id);
			if (!(o instanceof SecurityBundleInfo)) {
				throw new ApiException(
						"Invalid ID Specified", 9901514,
						new Object[] { id }).quietly();
			}
			final SecurityBundleInfo sbi = (SecurityBundleInfo) o;
			if(request.getIsEnabled() != null) {
				sbi.setEnabled(request.getIsEnabled());
			}
			if(request.getIsUpdateable() != null) {
				sbi.setUpdateable(request.getIsUpdateable());
			}
			if(request.getAnnotation() != null) {
				sbi.setAnnotation(request.getAnnotation());
			}
			sc.store();

			// The id in the response is echoed from the request; instance count is not reported
			// here, unlike getSecurityBundle.
			response.setId(id);
			response.setProjectRoot(sbi.getProjectRoot());
			response.setBundleName(sbi.getBundleName());
			response.setIsEnabled(sbi.isEnabled());
			response.setIsUpdateable(sbi.isUpdateable());
			response.setAnnotation(sbi.getAnnotation());
		} 
		finally {
			SecurityApi.writeLock().unlock();
		}
	}


	/**
	 * Rejects any caller whose user id in context differs from one fixed id, with error 9904006.
	 * It runs without taking a lock.
	 */
	private static void verifyAdminUser() {
		// only the system administrator user id may change the security configuration
		if (IdentityService.Provider.getInstance().getUserIdInContext() != -1973) {
			throw new ApiException(
					"Security Exception", 9904006).quietly();
		}
	}
}
