/*
 * Presents a caller-supplied array of parameters as a Procedure, so code that expects procedure
 * metadata can read a name, parameters and a signature type without a repository entry. Only the
 * name, connection and parameter array carry real data. The parameter accessors and
 * getSignatureDataType read that array, while nearly every other method returns a fixed value or
 * null, or does nothing. Setters are ignored, so the object keeps exactly the state given to its
 * constructor, and lock and unlock throw instead of succeeding.
 */
package com.telrator.server.request;

import com.telrator.common.repository.Path;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.LockState;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Trigger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class is used to wrap (proxy) a set of parameters (including direction and types)
 * as a procedure.
 */
public class FakeProcedure implements Procedure {
  /**
   * Returned by getConnection and not read by any other method here.
   */
  private RepositoryConnection conn;
  private String name;
  /**
   * Held as passed, not copied, and must be non-null because the counting methods and loops read
   * its length.
   */
  private Parameter[] params;
  /**
   * Set to 0 by the constructor and never changed here, since no method writes it.
   */
  private int datasourceId;

  public FakeProcedure(RepositoryConnection conn, String name, Parameter[] params) {
    this.conn = conn;
    this.name = name;
    this.params = params;
    this.datasourceId = 0;
  }

  /**
   * Indexes the array directly, so an i outside 0 to getNumParameters()-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  @Override
  public Parameter getParameter(int i) { return params[i]; }
  @Override
  public int getNumParameters() { return params.length; }

  /*
   * Returns the number of parameters for a given parameter direction.
   */
  @Override
  public int getNumParameters(Byte parameterDirection) {
    // A null direction means no filter, so every parameter is counted.
    if (parameterDirection == null) return getNumParameters();
    int result = 0;
    for (Parameter param : params) {
      // Treats the argument as a bit mask and counts a parameter if any bit is shared; for
      // example, mask 3 against directions 1, 2 and 8 counts 2.
      if ((parameterDirection & param.getDirection()) != 0) {
        result++;
      }
    }
    return result;
  }

  /**
   * The count comes only from the constructor's array, so this method and ensureNumParameters have
   * no effect.
   */
  @Override
  public void setNumParameters(int numParameters) {}

  @Override
  public void ensureNumParameters(int numParameters) {}

  @Override
  public boolean hasReturnParameter() {
    // Stops at the first match; an empty array gives false.
    for (int i=0; i < params.length; ++i) {
      // direction 8 marks the return parameter
      if (params[i].getDirection() == 8) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getAnnotation() { return null; }
  @Override
  public void setAnnotation(String annotation) {}
  @Override
  public int getId() { return -1; }
  @Override
  public String getName() { return name; }
  @Override
  public Path getPath() { return null; }
  @Override
  public int getUserId() { return -1; }
  @Override
  public int getDatasourceId() { return datasourceId; }
  @Override
  public short getType() { return 1234; }
  @Override
  public short getSubType() { return 1234; }
  @Override
  public RepositoryConnection getConnection() { return conn; }
  @Override
  public int getCid() { return 0; }
  @Override
  public short getHookPosition() { return -1; }
  @Override
  public void setHookPosition(short position) {}
  @Override
  public boolean isFunction() { return false; }
  @Override
  public void setFunction(boolean function) {}
  @Override
  public void setUserId(int userId) {}
  @Override
  public void delete() {}
  @Override
  public boolean isReadOnly() { return false; }
  @Override
  public boolean isDeleted() { return false; }
  @Override
  public Resource getParent() { return null; }
  @Override
  public Metadata getChild(String name, short type) { return null; }
  @Override
  public Metadata getChild(String name, short type, boolean ignoreCase) { return null; }
  @Override
  public List getChildren() { return null; }
  @Override
  public List getChildren(short type) { return null; }
  @Override
  public List getChildren(short type, short subtype) { return null; }
  @Override
  public List getChildren(String name) { return null; }
  @Override
  public List getChildren(String name, boolean ignoreCase) { return null; }
  @Override
  public List getChildResourceRefs() { return null; }
  @Override
  public Object getAttribute(String key) { return null; }
  @Override
  public Iterator getAttributeNames() { return null; }
  @Override
  public Iterator getSortedAttributeNames() { return null; }
  @Override
  public boolean setAttribute(String key, Object value) { return false; }
  @Override
  public boolean isAttributeSet(String key) { return false; }
  @Override
  public boolean clearAttribute(String key) { return false; }
  @Override
  public boolean addDependency(Dependency dep) { return false; }
  @Override
  public void removeDependency(Dependency dep) {}
  @Override
  public void removeDependencies() {}
  @Override
  public List getDependencies() { return null; }
  @Override
  public void setDirty() {}
  @Override
  public boolean isDirty() { return false; }
  @Override
  public Map<String,Object> getAttributes() { return null; }
  /**
   * Returns an empty array, whereas the getChildren variants return null, so callers of the list
   * forms must check for null.
   */
  @Override
  public Metadata[] getChildrenAsArray() { return new Metadata[0]; }
  @Override
  public void setName(String name) {}
  @Override
  public void clearAttributes() {}
  @Override
  public int getImpactLevel() { return 0; }
  @Override
  public void setImpactLevel(int value) {}
  @Override
  public String getImpactMessage() { return null; }
  @Override
  public void setImpactMessage(String msg) {}
  @Override
  public boolean isImpactAnalysisInitiated() { return false; }
  @Override
  public void initiateImpactAnalysis() {}
  @Override
  public Boolean getCachedImpactAnalysisResult() { return null; }
  @Override
  public void setCachedImpactAnalysisResult(boolean value) {}

  @Override
  public RecordDataType getSignatureDataType() {
    // Builds a new record type on every call, adding one element per parameter in array order with
    // its name, type, nullability and direction; two parameters give a two-element record named
    // after getName().
    RecordDataType signature = DataTypeFactory.createProcedureDataType(getName());
    for (int i=0; i < getNumParameters(); ++i) {
      Parameter param = getParameter(i);
      RecordElement element =
        signature.addElement(param.getName(), param.getDataType(), param.getNullable());
      element.setDirection(param.getDirection());
    }
    return signature;
  }

  @Override
  public RecordDataType getProcDataType() {
    // setProcDataType ignores its argument, so this always reflects the current parameter array.
    return getSignatureDataType();
  }

  @Override
  public void setProcDataType(RecordDataType rdt) {
  }

  @Override
  public void setSubType(short subtype) {

  }

  @Override
  @Nullable
  public String getSourceCode() {
    return null;
  }

  @Override
  public Trigger getTrigger(boolean createIfDoesNotExist) {
    return null;
  }

  @Override
  public long getChangeToken() {
    return 0;
  }

  @Override
  public void setChangeToken(long changeToken) {

  }

  @Override
  public boolean isChangeTokenNewer(long changeToken) {
    return false;
  }

  @Override
  public LockState getLockState() { return null; }

  @Override
  public LockState lock(String comment) {
    // Locking is refused with an exception rather than silently ignored, so any caller that locks
    // metadata before editing fails here.
    throw new IllegalStateException("Not supported to lock FakeProcedure");
  }

  @Override
  public void unlock(String comment) {
    throw new IllegalStateException("Not supported to unlock FakeProcedure");
  }

  @Override
  public boolean isNativeOnly() {
    return false;
  }

  @Override
  public void setNativeOnly(boolean isNativeOnly) {

  }

  @Override
  public boolean setDependencies(Collection<Dependency> dependencies) {
    return false;
  }

  @Override
  public boolean addDependencies(Collection<Dependency> dependencies) {
    return false;
  }

  @Override
  public boolean isRenamed() {
    return false;
  }

  @Override
  public String getCreatorUserName() {
    return (String)getAttribute("creatorUserName");
  }

  @Override
  public String getCreatorUserDomain() {
    return (String)getAttribute("creatorUserDomain");
  }

  @Override
  public long getCreationDate() {
    Long date = (Long)getAttribute("creationDate");
    // A missing creation date attribute yields 0 instead of a NullPointerException from unboxing.
    return (date != null) ? date : 0;
  }

  @Override
  public String getModifierUserName() {
    return null;
  }

  @Override
  public String getModifierUserDomain() {
    return null;
  }

  @Override
  public long getModifiedDate() {
    return 0;
  }

  public void initializeCreatorMetadata() {
    setAttribute("creatorUserName", "N/A");
    setAttribute("creatorUserDomain", "N/A");
    setAttribute("creationDate", System.currentTimeMillis());
  }
}
