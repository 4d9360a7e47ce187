package com.telrator.server.repository.internal;

import com.telrator.common.IntArray;
import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.LockStateUpdate;
import com.telrator.server.repository.Repository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Abstract base class for repositories.
 *
 */
@SuppressWarnings("nls")
public abstract class RepositoryImpl
implements Repository, AuthorizationConstants {
	
	/**
	 * Starts at 0, and getAndIncrement gives every connection created here a distinct id.
	 */
	protected AtomicInteger nextConnId = new AtomicInteger();

	protected Logger changeLog;

	/**
	 * Keyed by resource id; cleanupLockState reads it only while holding the write lock of
	 * lockStateLock.
	 */
	protected Map<Integer, LockState> lockedResources;

	protected ReentrantReadWriteLock lockStateLock;

	protected void checkForConcurrentResourceModifications(
			RepositoryConnectionImpl repoConn,
			TxnContent txn) {

		IntArray ensureDeletedIds = new IntArray();

		if (txn.mutableResources != null) {
			for (ResourceState mutableState : txn.mutableResources) {
				ResourceState baseState =
					getResourceState(mutableState.id, repoConn.connCid);
				// The latest state is read at txn.cid - 1, the last commit before this one. For
				// txn.cid 42 it is the state as of cid 41.
				ResourceState latestState =
					getResourceState(mutableState.id, txn.cid - 1);

				if (baseState == null) {
					// Resource did not exist when the connection started,
					// so there is nothing to compare it against.
					continue;
				}

				// When the cached base state's highReferenceCid is not this connection's cid, the
				// base is fetched again using the resource cid found as of connCid. That way the
				// comparison runs against the state the connection actually started from.
				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchResourceState(mutableState.id,
							findResourceCid(mutableState.id, repoConn.connCid),
							repoConn.connCid);
				}

				// A mutable resource that is gone by the previous commit is not treated as a
				// conflict. It and its cached descendants are just dropped from this connection's
				// caches. A dirty resource in the same situation throws instead.
				if (latestState == null) {
					removeDescendents(repoConn.resourceCache, mutableState.id,
							repoConn.privTableCache);

					continue;
				}

				// Types 1 and 8 are cast to ContainerState, and the cast holds only for those
				// types.
				if (mutableState.type == 1 ||
						mutableState.type == 8) {
					// Perform a three-way comparison of the latest
					// child references with respect to the base and
					// mutable states. This allows concurrent child
					// reference additions/deletions.
					performThreeWayMergeOfContainerChildren(repoConn, txn.cid,
							(ContainerState) baseState,
							(ContainerState) mutableState,
							(ContainerState) latestState,
							ensureDeletedIds);

					// Runs after the merge so references taken from the latest state get their
					// committed cids.
					updateChildReferenceCids(txn.cid, mutableState);
				}
			}
		}

		if (txn.dirtyResources != null) {
			for (ResourceState dirtyState : txn.dirtyResources) {
				ResourceState baseState =
					getResourceState(dirtyState.id, repoConn.connCid);

				if (baseState == null) {
					// The resource has been created within the same repository connection.
					// So, there is nothing to compare it against.
					continue;
				}

				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchResourceState(dirtyState.id,
							findResourceCid(dirtyState.id, repoConn.connCid),
							repoConn.connCid);
				}

				ResourceState latestState =
					getResourceState(dirtyState.id, txn.cid - 1);

				if (latestState == null) {
					MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
					String path;
					if (mi != null) {
						path = mi.getPathInternal().toString();
					} else {
						path = (baseState.cachedPath != null)
								? baseState.cachedPath.toString()
								: baseState.name;
					}

					throw new RepositoryConcurrentModificationException(
							1900002,
							path);
				}

				boolean concurrentlyModified = baseState.cid != latestState.cid;

				// A rename conflicts only when three things hold: the name changed between base
				// and latest, the dirty name differs from the new latest name, and the resource is
				// not being deleted. A dirty rename to the same new name passes. A null name
				// matches only another null.
				if (concurrentlyModified &&
						! dirtyState.deleted &&
						!(baseState.name == null
						? latestState.name == null
						: baseState.name.equals(latestState.name)) &&
						!(dirtyState.name == null
						? latestState.name == null
						: dirtyState.name.equals(latestState.name))) {
					// The name was concurrently changed in the latest resource state,
					// and the name in this transaction differs from it.
					MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
					throw new RepositoryConcurrentModificationException(
							1900003,
							mi.getPathInternal(),
							MetadataImpl.getMetadataTypeName(dirtyState.type));
				}

				switch (dirtyState.type) {
					case 1 :
					case 8 :
						performThreeWayMergeOfContainerChildren(repoConn, txn.cid,
								(ContainerState) baseState,
								(ContainerState) dirtyState,
								(ContainerState) latestState,
								ensureDeletedIds);

						updateChildReferenceCids(txn.cid, dirtyState);
						break;

					case 2 :
					case 3 :
						// The trigger check needs a concurrent change; an unchanged resource keeps
						// its own trigger.
						if (concurrentlyModified) {
							checkForConcurrentModificationOfChildTrigger(repoConn,
									txn.cid - 1, baseState, dirtyState,
									latestState, ensureDeletedIds, txn.dirtyResources);
						}
						break;

					default:
						break;
				}
			}
		}

		// Deletes run after both loops, so ids gathered by every merge and trigger check are
		// handled. They run on a new connection at txn.cid with its own id from nextConnId. The
		// list can hold the same id more than once.
		RepositoryConnectionImpl deleteConn = null;

		// Create a connection against this commit.
		deleteConn = new RepositoryConnectionImpl(txn.cid,
				nextConnId.getAndIncrement(),
				repoConn);

		// Ensure any required deletes take place.
		int len = ensureDeletedIds.size();
		for (int i = 0; i < len; i++) {
			ensureResourceIsDeleted(deleteConn, txn.cid, ensureDeletedIds.getAt(i));
		}
}

	/**
	 * Performs a three-way merge of the containers' children, using the
	 * specified base, mutable/dirty, and latest states. If the latest
	 * state contains (at the latest commit) children that are not in the
	 * base state, then these children are simply added to the container
	 * state (provided it isn't being deleted in the current commit).
	 * The container state ("dirtyState") is modified appropriately to have
	 * the necessary child references to represent this three-way merge.
	 */
	protected void performThreeWayMergeOfContainerChildren(RepositoryConnectionImpl repoConn,
			int commitCid, ContainerState baseState, ContainerState dirtyState,
			ContainerState latestState, IntArray ensureDeletedIds) {

		// If the container is being deleted, then the children that were
		// concurrently added must be deleted as well.

		for (ChildReference latestRef : latestState.getChildReferences()) {
			boolean found = false;
			for (ChildReference baseRef : baseState.getChildReferences()) {
				if (latestRef.id == baseRef.id) {
					found = true;
					break;
				}
			}

			if (! found) {
				// The child is in the latest state but not in the base state,
				// so it was concurrently added by another commit.

				IdCidPair idCid;

				// A container being deleted cannot keep children another commit added. Each such
				// child, its descendants and their triggers as of commitCid - 1 are queued for
				// deletion.
				if (dirtyState.deleted) {
					// If the parent container is being deleted, then check that the
					// children are also being deleted.
					ensureDeletedIds.add(latestRef.id);

					// Collect the descendents of the newly-added reference.
					getIdsOfDescendents(latestRef.id, commitCid - 1, ensureDeletedIds);

				} else if ((idCid = dirtyState.children.get(new NameTypePair(latestRef.name, latestRef.type))) != null) {
					// There is already a child in the dirty state with the same
					// name and type as the concurrently committed one, so the
					// one in the dirty state gets replaced by the committed one.

					if (idCid.cid == 0) {
						// The existing child was never committed, so the caller is
						// trying to add a child with a name that already exists.
						MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
						throw new RepositoryConcurrentModificationException(
								1900004,
								new Path(mi.getPathInternal(), latestRef.name),
								MetadataImpl.getMetadataTypeName(latestRef.type));

					} else {

						// Recursively remove the "old" entity from the cache in the
						// current transaction.
						removeDescendents(
								repoConn.resourceCache,
								idCid.id,
								repoConn.privTableCache);

						// Now replace the "old" reference with the one recently committed.
						dirtyState.removeChildReference(idCid.id, idCid.cid,
								latestRef.name, latestRef.type, (short) 0);

						dirtyState.addChildReference(latestRef.id, latestRef.cid,
								latestRef.name, latestRef.type, (short) 0);
					}

				} else {
					// The latest reference wasn't already in base, or deleted, or added.
					dirtyState.addChildReference(latestRef.id, latestRef.cid,
							latestRef.name, latestRef.type, (short) 0);
				}
			}
		}

		// Skipped on delete, since the children are discarded anyway.
		if (! dirtyState.deleted) {
			// Now iterate through the children that were in the base state, in
			// order to see which of them (if any) are not in the latest state.
			// If there are any, then we will remove them from the dirty or
			// mutable state references, since they must have been concurrently
			// removed.

			for (ChildReference baseRef : baseState.getChildReferences()) {
				boolean found = false;
				for (ChildReference latestRef : latestState.getChildReferences()) {
					if (baseRef.id == latestRef.id) {
						found = true;
						break;
					}
				}

				if (! found) {
					dirtyState.removeChildReference(
							baseRef.id, baseRef.cid, baseRef.name, baseRef.type, (short) 0);
				}
			}
		}
	}

	/**
	 * Updates the cids for all the child references in the specified dirty/mutable
	 * state to the latest cid found before the specified commit.
	 */
	protected void updateChildReferenceCids(int commitCid, ResourceState dirtyOrMutableState) {

		for (ChildReference dirtyRef : dirtyOrMutableState.getChildReferences()) {
			// Keeps the newer of the reference's cid and the resource's cid before this commit.
			// For example, ref cid 10 with a found cid of 15 gives 15, and a found cid of 7 keeps
			// 10.
			int cid = Math.max(dirtyRef.cid, findResourceCid(dirtyRef.id, commitCid - 1));

			dirtyOrMutableState.updateChildReferenceCid(dirtyRef.id, cid,
					dirtyRef.name, dirtyRef.type,
					(short) 0);
		}
	}

	/**
	 * Depth first: cached children go before the resource itself. For types 2 and 3 the trigger
	 * named by "triggerId" goes too. Only cached entries are walked, so an uncached id stops the
	 * descent. privCache may be null.
	 */
	private void removeDescendents(ConnectionResourceCache cache, int id,
			ConnectionPrivilegeTableCache privCache) {

		MetadataImpl m = cache.read(id);

		if (m != null) {
			for (ChildReference child : m.state.getChildReferences()) {
				removeDescendents(cache, child.id, privCache);
			}

			if (m.state.type == 2 ||
					m.state.type == 3) {

				if (m.state.attributes != null) {
					Integer triggerId = (Integer) m.state.attributes.get("triggerId");
					if (triggerId != null) {
						cache.remove(triggerId);
						if (privCache != null) {
							privCache.remove(triggerId);
						}
					}
				}
			}

			cache.remove(id);

			if (privCache != null) {
				privCache.remove(id);
			}
		}
	}

	/**
	 * Finds the ids of all descendants (and referenced triggers) reachable
	 * from the resource with the specified id.
	 * 
	 * @param id id of the resource to start from
	 * @param ids an accumulator for all ids found
	 */
	protected void getIdsOfDescendents(int id, int referenceCid, IntArray ids) {
		// Ids are added in this order: trigger, then the resource, then children recursively, all
		// as of referenceCid. An id with no state there adds nothing.
		ResourceState state = getResourceState(id, referenceCid);

		if (state != null) {
			if (state.attributes != null) {
				Integer triggerId = (Integer) state.attributes.get("triggerId");
				if (triggerId != null) {
					ids.add(triggerId);
				}
			}

			ids.add(id);

			for (ChildReference childRef : state.getChildReferences()) {
				getIdsOfDescendents(childRef.id, referenceCid, ids);
			}
		}
	}

	protected void checkForConcurrentModificationOfChildTrigger(
			RepositoryConnectionImpl repoConn, int latestCid,
			ResourceState baseState, ResourceState dirtyState,
			ResourceState latestState,
			IntArray ensureDeletedIds,
			List<ResourceState> dirtyResourceStates) {

		Integer dirtyId = null;
		if (dirtyState.attributes != null) {
			dirtyId = (Integer) dirtyState.attributes.get("triggerId");
		}

		Integer latestId = null;
		if (latestState.attributes != null) {
			latestId = (Integer) latestState.attributes.get("triggerId");
		}

		Integer baseId = null;
		if (baseState.attributes != null) {
			baseId = (Integer) baseState.attributes.get("triggerId");
		}

		// If the base state had a trigger reference and the latest state
		// doesn't (because the trigger was deleted), throw an exception.

		if (baseId != null && latestId == null) {
			MetadataImpl mi = repoConn.resourceCache.read(dirtyState.id);
			throw new RepositoryConcurrentModificationException(
					1900011,
					mi.getPathInternal());
		}

		// The dirty state has no trigger but the latest has one, so the latest attributes are
		// adopted. Keys already set in the dirty state win. The return skips the base-trigger
		// check below.
		if (dirtyId == null && latestId != null) {
			// If the dirty state has no trigger, but the latest committed state
			// has a trigger, we need it for our dirty state.
			if (dirtyState.attributes == null) {
				dirtyState.attributes = new HashMap<String, Object>(latestState.attributes);
			} else {
				for (Map.Entry<String, Object> entry : latestState.attributes.entrySet()) {
					if (! dirtyState.attributes.containsKey(entry.getKey())) {
						dirtyState.attributes.put(entry.getKey(), entry.getValue());
					}
				}
			}

			return;
		}

		// The dirty state's trigger replaces one committed concurrently, so the latest trigger is
		// queued for deletion.
		if (latestId != null && ! latestId.equals(dirtyId)) {
			// Mark the concurrently added trigger (that we're replacing) as
			// needing to be deleted
			ensureDeletedIds.add(latestId);

			// If the trigger referenced by the dirty state is not committed
			// and is not kept as a live dirty state in this transaction,
			// drop the reference to it.

			if (dirtyId != null && getResourceState(dirtyId, latestCid) == null) {

				boolean found = false;
				for (ResourceState dirtyTriggerState : dirtyResourceStates) {
					if (dirtyTriggerState.id != dirtyId) {
						continue;
					}
					if (! dirtyTriggerState.deleted) {
						found = true;
					}
					break;
				}

				if (! found) {
					dirtyState.attributes.remove("triggerId");
				}
			}
		}

		// This can queue the same id as the latest trigger when base and latest share a trigger.
		if (baseId != null && ! baseId.equals(dirtyId)) {
			// Mark the base trigger as needing to be deleted if the base resource
			// state's trigger is different than the current dirty state's trigger.
			ensureDeletedIds.add(baseId);
		}
	}

	protected void ensureResourceIsDeleted(RepositoryConnectionImpl repoConn, int commitCid, int id) {
		// Search the cache or the commit data for a resource with the
		// specified id. If there is one, make sure it is deleted and
		// remove it from its parent.

		ResourceState foundState = null;

		// The connection cache is checked first, so a resource already deleted there is not
		// deleted again.
		MetadataImpl foundResource = repoConn.resourceCache.read(id);

		if (foundResource != null) {
			// If the resource was in the cache and wasn't deleted, make it deleted.
			if (! foundResource.isDeleted()) {
				foundResource.deleteInternal();
			}
			foundState = foundResource.state;

		} else {
			// Otherwise, search in the commit data for the resource.
			foundState = getResourceState(id, commitCid - 1);

			if (foundState != null) {
				// Create a Metadata instance for the found state
				// and make its state deleted.
				foundResource = MetadataImpl.createMetadata(repoConn, foundState);
				foundResource.deleteInternal();
				foundState = foundResource.state;
			}
		}

		if (foundState != null)	{
			// If we found the resource, we need to remove its reference
			// from its parent. But the parent could be in the cache or in
			// the commit data.
			ResourceState parentState = null;

			MetadataImpl parentResource = repoConn.resourceCache.read(foundState.pid);

			if (parentResource != null) {
				// First check to make sure that the parent is in "mutable" mode.
				if (! parentResource.state.mutable &&
						parentResource.state.type == 1) {

					parentResource.setMutable();
				}

				// There is a parent in the cache, so we need to remove the child reference.
				parentState = parentResource.state;

				parentState.removeChildReference(
						foundState.id, foundState.cid, foundState.name, foundState.type,
						foundState.subtype);

			} else {
				// Find parent in commit data and remove the child reference,
				// storing the parent in the current connection's cache.

				parentState = getResourceState(foundState.pid, commitCid - 1);

				// A parent found only in commit data is handled just when it is type 1. Otherwise
				// the child reference is left as it is.
				if (parentState != null && parentState.type == 1) {

					parentResource = MetadataImpl.createMetadata(repoConn, parentState);
					parentResource.setMutable();

					parentState = parentResource.state;

					parentState.removeChildReference(
							foundState.id, foundState.cid, foundState.name, foundState.type,
							foundState.subtype);
				}
			}
		}
	}

	/**
	 * Performs a search through the list of resource states for the one that has the
	 * specified resource id, returning <code>null</code> if the resource state was
	 * not in the list.
	 */
	protected ResourceState findResourceState(List<ResourceState> stateList, int id) {
		for (ResourceState state : stateList) {
			if (state.id == id) {
				return state;
			}
		}
		return null;
	}

	protected void checkForConcurrentMemberModifications(
			RepositoryConnectionImpl repoConn,
			TxnContent txn) {

		if (txn.mutableMembers != null) {
			for (MemberState mutableState : txn.mutableMembers) {
				MemberState baseState =
					getMemberState(mutableState.id, mutableState.cid, repoConn.connCid);

				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchMemberState(mutableState.id, mutableState.cid, repoConn.connCid);
				}

				MemberState latestState = getMemberState(mutableState.id, -1, txn.cid - 1);

				// The member was deleted concurrently. For a group (type 16), cached children move
				// it from their parent references to their old parent references. For other types,
				// cached parents drop it as a child.
				if (latestState == null) {
					// Remove the mutable member from the cache
					repoConn.memberCache.remove(mutableState.id);

					if (mutableState.type == 16) {

						for (MemberReference child : mutableState.getMemberReferences()) {
							MemberImpl m = repoConn.memberCache.read(child.id);

							if (m != null) {
								m.state.removeParentReference(mutableState.id);
								m.state.addOldParentReference(mutableState.id);
							}
						}

					} else {
						for (Integer i : mutableState.getParentReferences()) {
							MemberImpl m = repoConn.memberCache.read(i.intValue());

							if (m != null) {
								m.state.removeChildReference(
										mutableState.id, mutableState.cid, mutableState.name,
										mutableState.type, mutableState.domainId);
							}
						}
					}
					continue;
				}

				if (mutableState.type == 16) {
					mergeGroupMembers(repoConn, txn.cid, baseState,
							mutableState, latestState, txn.deletedMembers);

					updateMemberReferenceCids(txn.cid, mutableState);

				} else {

					// Perform a three way comparison of the latest 
					// parent references with respect to the base and
					// mutable states.  This allows concurrent additions
					// and deletions.
					mergeMemberParents(repoConn, txn.cid, baseState,
							mutableState, latestState, txn.deletedMembers);
				}
			}
		}

		if (txn.dirtyMembers != null) {
			for (MemberState dirtyState : txn.dirtyMembers) {
				MemberState baseState =
					getMemberState(dirtyState.id, dirtyState.cid, repoConn.connCid);

				MemberState latestState = getMemberState(dirtyState.id, -1, txn.cid - 1);

				// A null base means the member was created in this connection. It conflicts with a
				// committed member of the same domain, name and type, unless that member is
				// deleted in this same transaction. Type 15 uses code 1900007, others 1900008.
				if (baseState == null) {
					latestState = getMemberState(dirtyState.domainId, dirtyState.name,
							dirtyState.type, txn.cid - 1);

					if (latestState != null) {
						boolean rollback = true;

						if (txn.deletedMembers != null) {
							// We need to check if the member has been deleted
							for (MemberState deletedState : txn.deletedMembers) {
								if (deletedState.id == latestState.id) {
									rollback = false;
									break;
								}
							}
						}

						if (rollback) {
							MemberImpl dirtyMember = new MemberImpl(repoConn, dirtyState);
							if (dirtyState.type == 15) {
								throw new RepositoryConcurrentModificationException(
										1900007,
										dirtyMember.getQualifiedName());

							} else {
								throw new RepositoryConcurrentModificationException(
										1900008,
										dirtyMember.getQualifiedName());
							}
						}
					}
					continue;
				}

				if (baseState.highReferenceCid != repoConn.connCid) {
					baseState = fetchMemberState(dirtyState.id, dirtyState.cid, repoConn.connCid);
				}

				// The member existed at the base but not in the latest commit, so it was deleted
				// concurrently. A deleted dirty member is looked up in the cache, others through
				// the connection.
				if (latestState == null) {
					// Could be modified and deleted by someone
					MemberImpl mi = dirtyState.deleted
					? repoConn.memberCache.read(dirtyState.id)
							: repoConn.getMemberInternal(dirtyState.id, -1);

					int code = (dirtyState.type == 15)
					? 1900009
							: 1900010;
					String name = mi.getQualifiedName(); 
					throw new RepositoryConcurrentModificationException(code, name);
				}

				if (dirtyState.type == 16) {
					mergeGroupMembers(repoConn, txn.cid, baseState,
							dirtyState, latestState, txn.deletedMembers);

					updateMemberReferenceCids(txn.cid, dirtyState);

				} else {

					// Perform a three way comparison of the latest 
					// parent references with respect to the base and
					// mutable states.  This allows concurrent additions
					// and deletions.
					mergeMemberParents(repoConn, txn.cid, baseState,
							dirtyState, latestState, txn.deletedMembers);
				}
			}
		}			
	}

	protected void mergeGroupMembers(
			RepositoryConnectionImpl repoConn, int commitCid,
			MemberState baseState, MemberState dirtyGroup,
			MemberState latestState,
			List<MemberState> deletedMemberStates) {

		for (MemberReference latestRef : latestState.getMemberReferences()) {
			boolean found = false;
			for (MemberReference baseRef : baseState.getMemberReferences()) {
				if (latestRef.id == baseRef.id) {
					found = true;
					break;
				}
			}

			if (! found) {
				if (deletedMemberStates != null) {
					// Skip members that are deleted in this transaction.
					for (MemberState deletedState : deletedMemberStates) {
						if (deletedState.id == latestRef.id) {
							found = true;
							break;
						}
					}
				}

				if (! found) {
					// The group is being deleted, so a member added to it concurrently gets a
					// mutable copy with its parent reference to the group removed.
					if (dirtyGroup.deleted) {
						// Each latest reference is read at its own cid as of the commit before
						// this one.
						MemberState ms = getMemberState(latestRef.id, latestRef.cid, commitCid - 1);
						MemberImpl mi = new MemberImpl(repoConn, ms);
						mi.setMutableInternal();
						mi.state.removeParentReference(dirtyGroup.id);

					} else {
						dirtyGroup.addChildReference(latestRef.id, latestRef.cid,
								latestRef.name, latestRef.type, latestRef.domainId);
					}
				}
			}
		}

		for (MemberReference baseRef : baseState.getMemberReferences()) {
			boolean found = false;
			for (MemberReference latestRef : latestState.getMemberReferences()) {
				if (baseRef.id == latestRef.id) {
					found = true;
					break;
				}
			}

			if (! found) {
				dirtyGroup.removeChildReference(
						baseRef.id, baseRef.cid, baseRef.name, baseRef.type, baseRef.domainId);
			}
		}
	}

	/**
	 * This code is similar in function to the updateChildReferenceCids method.
	 */
	protected void updateMemberReferenceCids(int commitCid, MemberState dirtyOrMutableState) {
		for (MemberReference dirtyOrMutableRef : dirtyOrMutableState.getMemberReferences()) {
			int cid = Math.max(dirtyOrMutableRef.cid,
					findMemberCid(dirtyOrMutableRef.id, commitCid - 1));

			dirtyOrMutableState.updateChildReferenceCid(
					dirtyOrMutableRef.id, cid, 
					dirtyOrMutableRef.name, dirtyOrMutableRef.type,
					dirtyOrMutableRef.domainId);
		}
	}

	/**
	 * The scan and the saved update both run under the write lock, so no lock can change in
	 * between. The same resource id may be listed twice, once for a deleted resource and once for
	 * a deleted owner. Nothing is saved when nothing matches.
	 */
	protected void cleanupLockState(TxnContent txn) {
		// Remove any locks from lock state that belong to
		// resources or owners that are being removed.
		List<Integer> removedLocks = null;

		// First lock the lock state so that nothing else will
		// happen to it in the process.
		lockStateLock.writeLock().lock();

		try {
			if (txn.deletedResources != null) {
				for (ResourceState resource : txn.deletedResources) {
					int resourceId = resource.id;

					if (lockedResources.get(resourceId) != null) {

						if (removedLocks == null) {
							removedLocks = new ArrayList<Integer>();
						}

						removedLocks.add(resourceId);
					}
				}
			}

			if (txn.deletedMembers != null) {
				for (MemberState member : txn.deletedMembers) {
					// Every lock is scanned for each deleted member.
					for (LockState lockState : lockedResources.values()) {
						if (member.id == lockState.getOwnerId()) {

							if (removedLocks == null) {
								removedLocks = new ArrayList<Integer>();
							}

							removedLocks.add(lockState.getResourceId());
						}
					}
				}
			}

			if (removedLocks != null) {
				LockStateUpdate lockUpdate =
					new LockStateUpdate(null, removedLocks, "Repository metadata change");

				saveLockStateUpdate(lockUpdate, false);
			}

		} finally {
			// Released in finally so an exception from saving cannot leave the lock held.
			lockStateLock.writeLock().unlock();
		}
	}

	protected void mergeMemberParents(RepositoryConnectionImpl repoConn, int commitCid,
			MemberState baseState, MemberState dirtyOrMutableUser,
			MemberState latestState,
			List<MemberState> deletedMemberStates) {

		for (Integer latestId : latestState.getParentReferences()) {
			if (baseState.containsParentReference(latestId)) {
				// Both contain it, don't care
				continue;
			}

			if (deletedMemberStates != null) {
				// Skip parents that are deleted in this transaction.
				boolean removedByLatestCommit = false;
				for (MemberState parentState : deletedMemberStates) {
					if (parentState.id == latestId) {
						removedByLatestCommit = true;
						break;
					}
				}

				if (removedByLatestCommit) {
					continue;
				}
			}

			// Add to list of user's previous parents
			dirtyOrMutableUser.addOldParentReference(latestId);

			// The parent is recorded as old either way. A deleted user is removed from that
			// parent, while a live user gains it as a parent again.
			if (dirtyOrMutableUser.deleted) {
				MemberState ms = getMemberState(latestId, -1, commitCid - 1);
				MemberImpl parent = new MemberImpl(repoConn, ms);
				MemberImpl deletedChild = new MemberImpl(repoConn, dirtyOrMutableUser);
				parent.removeMemberInternal(deletedChild);
			} else {
				dirtyOrMutableUser.addParentReference(latestId);
			}
		}

		for (Integer baseId : baseState.getParentReferences()) {
			if (latestState.containsParentReference(baseId)) {
				// Both contain it, don't care
				continue;
			}

			// It was in the base state and is not in the latest state,
			// so it was concurrently removed. Remove the parent from the
			// user's parents and previous parents.
			dirtyOrMutableUser.removeOldParentReference(baseId);
			dirtyOrMutableUser.removeParentReference(baseId);			
		}
	}

	private void initChangeLog() {
		changeLog = Logger.getLogger("metadata.RepositoryImpl"); //$NON-NLS-1$
	}

	ConfigValue enablePrivilegeLogging =
		ConfigValue.get("/server/config/security/enablePrivilegeLogging"); //$NON-NLS-1$
}
