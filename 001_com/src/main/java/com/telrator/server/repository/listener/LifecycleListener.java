/*
 * Static helpers for repository lifecycle listeners that label a change as create (C), update (U)
 * or delete (D) by comparing a before view of an item with an after view. The comparison works on
 * several inputs: whole metadata, one attribute, raw values, a resource id looked up on two
 * connections, and event codes. The metadata and attribute forms unwrap down to the raw-value
 * form. Helpers that need the earlier state open a read-only connection for the after connection's
 * cid and close it in a finally block. Other helpers detect renames and signature changes, restore
 * an attribute, handle dirty flags and raise errors for unexpected kinds.
 */
package com.telrator.server.repository.listener;

import com.telrator.common.api.Attribute;
import com.telrator.common.config.primitives.ConfigurationPrimitives;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.ComparisonPrimitives;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.internal.ResourceImpl;
import com.telrator.server.repository.primitives.Classifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class LifecycleListener {
    private static Logger logger = Logger.getLogger(LifecycleListener.class);

    public enum SnapshotKind {
        BEFORE,
        AFTER;

    }

    public enum OperationKind {
        C,
        U,
        D;

    }

    public enum DetailedOperationKind {
        C,
        U,
        R,
        S,
        D;

    }

    /**
     * Reads one attribute from each side and compares the two through the Attribute overload. When
     * both metadata are null there is nothing to compare, so the result is null. A missing side
     * passes a null attribute: with before null and after holding the attribute, the result is C.
     */
    protected static OperationKind determineOperationKind(Metadata before, Metadata after, String attributeName) {
        if(before == null) {
            return after == null ? null : determineOperationKind(null, after.getAttribute(attributeName));
        }

        return after == null ? determineOperationKind(before.getAttribute(attributeName), null) :
                determineOperationKind(before.getAttribute(attributeName), after.getAttribute(attributeName));
    }

    /**
     * Unwraps the attribute values and hands them to the raw-value overload. The (Object) casts
     * pick that overload instead of this one. A missing attribute is treated the same as a null
     * value.
     */
    protected static OperationKind determineOperationKind(Attribute beforeAttribute, Attribute afterAttribute) {
        if (beforeAttribute == null) {
            return afterAttribute == null ? null : determineOperationKind((Object) null, afterAttribute.getValue());
        }

        return afterAttribute == null ? determineOperationKind(beforeAttribute.getValue(), (Object) null) :
                determineOperationKind(beforeAttribute.getValue(), afterAttribute.getValue());
    }

    /**
     * Decides by presence alone: no before gives C, no after gives D, and both present gives U.
     * Passing the same object twice, including two nulls, throws. The message is the path, or
     * "null".
     */
    protected static OperationKind determineOperationKind(Metadata before, Metadata after) {
        if (before == after) {
            throw new IllegalStateException(before == null ? "null" : before.getPath().toString());
        }
        else if (before == null) {
            return OperationKind.C;
        }
        else if (after == null) {
            return OperationKind.D;
        }
        return OperationKind.U;
    }

    /**
     * Looks up the same id on both connections. If it is absent on both, the result is null;
     * otherwise presence decides C, D or U, as in the metadata form.
     */
    protected static OperationKind determineOperationKind(int resourceId, RepositoryConnection before, RepositoryConnection after) {
        Resource beforeResource = before.getResource(resourceId);
        Resource afterResource = after.getResource(resourceId);
        if (beforeResource == null && afterResource == null) {
            return null;
        }
        else if (beforeResource == null) {
            return OperationKind.C;
        }
        else if (afterResource == null) {
            return OperationKind.D;
        }
        return OperationKind.U;
    }

    /**
     * Gets the before state itself by opening a read-only connection for the after connection's
     * cid and looking up the resource's id there. The connection is closed in finally, so it is
     * released even when the lookup throws.
     */
    protected static OperationKind determineOperationKind(Resource afterResource, RepositoryConnection after) {
        RepositoryConnection before = null;
        try {
            before = RepositoryManager.Provider.getInstance().getReadOnlyConnection(after.getCid());
            Resource beforeResource = before.getResource(afterResource.getId());
            if (beforeResource == null && afterResource == null) {
                return null;
            }
            else if (beforeResource == null) {
                return OperationKind.C;
            }
            else if (afterResource == null) {
                return OperationKind.D;
            }
            return OperationKind.U;
        }
        finally {
            if (before != null) {
                before.close(true);
            }
        }
    }

    /**
     * Both values first pass through nullifyIfEmptyString, and every later check sees the
     * normalized values. Equal values give null. Otherwise a null before gives C, a null after
     * gives D, and two differing non-null values give U.
     */
    protected static OperationKind determineOperationKind(Object beforeAttributeValue, Object afterAttributeValue) {
        beforeAttributeValue = ConfigurationPrimitives.nullifyIfEmptyString(beforeAttributeValue);
        afterAttributeValue = ConfigurationPrimitives.nullifyIfEmptyString(afterAttributeValue);
        if (ComparisonPrimitives.nullEquals(beforeAttributeValue, afterAttributeValue)) {
            return null;
        }
        else if (beforeAttributeValue == null) {
            return OperationKind.C;
        }
        else if (afterAttributeValue == null) {
            return OperationKind.D;
        }
        return OperationKind.U;

    }

    /**
     * Names for event codes, used only to make warning messages readable. The keys are the powers
     * of two 1 to 32.
     */
    private static final Map<Short,String> eventCodes;
    static {
        Map<Short,String> temp = new HashMap<>();
        temp.put((short) 1, "METADATA_CREATED");
        temp.put((short) 2, "METADATA_UPDATED");
        temp.put((short) 4, "METADATA_DELETED");
        temp.put((short) 8, "MEMBER_CREATED");
        temp.put((short) 32, "MEMBER_DELETED");
        temp.put((short) 16, "MEMBER_UPDATED");
        eventCodes = Collections.unmodifiableMap(temp);
    }

    /**
     * Code 1 is accepted only on the AFTER snapshot and code 4 only on BEFORE; the wrong pairing
     * logs a warning and returns null. Code 2 is U on either snapshot. Every other code, including
     * 8, 16 and 32, warns and returns null.
     */
    protected static OperationKind determineOperationKind(short event, Resource resource, SnapshotKind snapshotKind) {
        OperationKind operationKind = null;
        switch(event) {
            case 1:
                if(snapshotKind == SnapshotKind.BEFORE) {
                    warnOnUnexpectedEventKind(event, resource);
                }
                else {
                    operationKind = OperationKind.C;
                }
                break;
            case 2:
                operationKind = OperationKind.U;
                break;
            case 4:
                if(snapshotKind==SnapshotKind.AFTER) {
                    warnOnUnexpectedEventKind(event, resource);
                }
                else {
                    operationKind = OperationKind.D;
                }
                break;
            default:
                warnOnUnexpectedEventKind(event, resource);
        }
        return operationKind;
    }

    /**
     * Compares the name seen through the read-only connection for the same id with the current
     * name. Returns true when they differ, and two null names count as equal.
     */
    protected static boolean isRenamed(Resource resource) {
        RepositoryConnection repositoryConnection = null;
        try {
            repositoryConnection = RepositoryManager.Provider.getInstance().getReadOnlyConnection(resource.getConnection().getCid());
            Resource beforeResource = repositoryConnection.getResource(resource.getId());
            return !ComparisonPrimitives.nullEquals(beforeResource.getName(), resource.getName());
        }
        finally {
            if(repositoryConnection != null) {
                repositoryConnection.close(true);
            }
        }
    }

    /**
     * Returns null, not an empty set, when neither the name nor the signature changed, so callers
     * must check for null. R marks a name change and S marks a signature that
     * DataTypeComparator.exactlyEquals rejects. Both can be present at once.
     */
    protected static Set<DetailedOperationKind> getDetailedUpdateOperations(Resource beforeResource, Resource afterResource) {
        Set<DetailedOperationKind> result = null;
        if(!ComparisonPrimitives.nullEquals(beforeResource.getName(), afterResource.getName())) {
            result = new HashSet<DetailedOperationKind>();
            result.add(DetailedOperationKind.R);
        }
        final DataType afterDataType = Dependency.getResourceSignature(afterResource);
        final DataType beforeDataType = Dependency.getResourceSignature(beforeResource);
        if(!DataTypeComparator.exactlyEquals(beforeDataType, afterDataType)) {
            if (result == null) {
                result = new HashSet<DetailedOperationKind>();
            }
            result.add(DetailedOperationKind.S);
        }
        return result;
    }

    /**
     * Copies one attribute back from the read-only view of the same id. When that view has no
     * value, the attribute is cleared instead of set to null. The internal setters of ResourceImpl
     * do the write.
     */
    protected static void undoAttributeChange(ResourceImpl resource, String attributeName) {
        RepositoryConnection repositoryConnection = null;
        try {
            repositoryConnection = RepositoryManager.Provider.getInstance().getReadOnlyConnection(resource.getConnection().getCid());
            Resource beforeResource = repositoryConnection.getResource(resource.getId());
            Object beforeAttributeValue = beforeResource.getAttribute(attributeName);
            if(beforeAttributeValue == null) {
                resource.clearAttributeInternal(attributeName);
            }
            else {
                resource.setAttributeInternal(attributeName, beforeAttributeValue);
            }
        }
        finally {
            if(repositoryConnection != null) {
                repositoryConnection.close(true);
            }
        }
    }
    /**
     * An empty collection throws rather than counting as all dirty. Otherwise the loop returns
     * false at the first resource that is not dirty.
     */
    protected static boolean allDirty(Collection<Resource> resources) {
        if(resources.isEmpty()) {
            throw new IllegalArgumentException();
        }
        for(Resource resource : resources) {
            if(resource.isDirty() == false) {
                return false;
            }
        }
        return true;
    }

    protected static void setAllDirty(Collection<Resource> resources){
        for(Resource resource : resources) {
            resource.setDirty();
        }
    }

    /**
     * Always throws IllegalStateException. The path is added to the message only when it is
     * non-null.
     */
    protected static void unexpectedOperationKind(OperationKind operationKind, Object path) {
        throw new IllegalStateException("Unexpected operation kind: " + operationKind + (path == null ? "" : " on resource: " + path));
    }

    protected static void unexpectedOperationKind(DetailedOperationKind operationKind, Object path) {
        throw new IllegalStateException("Unexpected operation kind: " + operationKind + (path == null ? "" : " on resource: " + path));
    }

    /**
     * Prefers the after resource and falls back to before, which covers a deletion where only
     * before exists.
     */
    protected static Resource coalesce(Resource after, Resource before) {
        return after != null ? after : before;
    }
    
    /**
     * True when either side that exists matches, so a resource whose classification changed counts
     * under both its old and its new classification.
     */
    protected static boolean isOperationOfClassification(Resource beforeResource, Resource afterResource, Classifier.Classification classification) {
        return (beforeResource != null && Classifier.isOf(beforeResource, classification)) || (afterResource != null && Classifier.isOf(afterResource, classification));
    }

    /**
     * Logs the name from eventCodes when the code is known, or the raw number otherwise. The
     * resource must be non-null because its path is read.
     */
    protected static void warnOnUnexpectedEventKind(short eventKind, Resource resource) {
        final String eventCode = eventCodes.get(eventKind);
        logger.warn("Unexpected event kind: " + (eventCode != null ? eventCode : eventKind) + " on resource: " +resource.getPath());
    }
}
