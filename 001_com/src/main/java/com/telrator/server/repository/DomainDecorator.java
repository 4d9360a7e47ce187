/*
 * Wraps another Domain and forwards every call to it, returning the wrapped object's results
 * unchanged. The wrapped domain is held in a protected field, so a subclass can replace single
 * operations such as renaming or user creation and inherit the pass-through for the rest.
 * Attributes, dirty state, change tokens, users and groups live only in the wrapped domain, and
 * this class adds no state of its own.
 */
package com.telrator.server.repository;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DomainDecorator implements Domain {
   /**
    * This is the delegate for every method. The constructor sets it without a null check, so a
    * null here fails with NullPointerException on the first forwarded call.
    */
   protected Domain domain;

   public DomainDecorator(final Domain domain) {
      super();
      this.domain = domain;
   }

   public String getAnnotation() {
      return domain.getAnnotation();
   }

   public void setAnnotation(final String annotation) {
      domain.setAnnotation(annotation);
   }

   public int getId() {
      return domain.getId();
   }

   public String getName() {
      return domain.getName();
   }

   public void setName(final String name) {
      domain.setName(name);
   }

   /**
    * The wrapped domain carries out the deletion, and isDeleted reports that domain's state rather
    * than a flag of this wrapper.
    */
   public void delete() {
      domain.delete();
   }

   public boolean isReadOnly() {
      return domain.isReadOnly();
   }

   public boolean isDeleted() {
      return domain.isDeleted();
   }

   public short getType() {
      return domain.getType();
   }

   public String getDomainTypeName() {
      return domain.getDomainTypeName();
   }

   public void setDomainTypeName(final String domainTypeName) {
      domain.setDomainTypeName(domainTypeName);
   }

   public short getDomainTypeCategory() {
      return domain.getDomainTypeCategory();
   }

   public void setDomainTypeCategory(final short domainType) {
      domain.setDomainTypeCategory(domainType);
   }

   public Object getAttribute(final String name) {
      return domain.getAttribute(name);
   }

   public Map getAttributes() {
      return domain.getAttributes();
   }

   public Iterator getAttributeNames() {
      return domain.getAttributeNames();
   }

   public boolean setAttribute(final String name, final Object value) {
      return domain.setAttribute(name, value);
   }

   public boolean clearAttribute(final String name) {
      return domain.clearAttribute(name);
   }

   public void clearAttributes() {
      domain.clearAttributes();
   }

   public RepositoryConnection getConnection() {
      return domain.getConnection();
   }

   public int getCid() {
      return domain.getCid();
   }

   /**
    * Dirty state is kept only in the wrapped domain, and both setDirty and isDirty go to it.
    */
   public void setDirty() {
      domain.setDirty();
   }

   public boolean isDirty() {
      return domain.isDirty();
   }

   public User getUser(final String userName) {
      return domain.getUser(userName);
   }

   public Group getGroup(final String groupName) {
      return domain.getGroup(groupName);
   }

   public List getMembers() {
      return domain.getMembers();
   }

   public List getUsers() {
      return domain.getUsers();
   }

   public List getGroups() {
      return domain.getGroups();
   }

   /**
    * The created user or group comes straight from the wrapped domain and is not itself wrapped.
    */
   public User createUser(final String name) {
      return domain.createUser(name);
   }

   public Group createGroup(final String name) {
      return domain.createGroup(name);
   }

   public int getUserId() {
      return domain.getUserId();
   }

   public void setUserId(final int userId) {
      domain.setUserId(userId);
   }

   public long getChangeToken() {
      return domain.getChangeToken();
   }

   public void setChangeToken(final long changeToken) {
      domain.setChangeToken(changeToken);
   }

   /**
    * Comparing change tokens is left entirely to the wrapped domain, as are getChangeToken and
    * setChangeToken above.
    */
   public boolean isChangeTokenNewer(final long changeToken) {
      return domain.isChangeTokenNewer(changeToken);
   }

}// class DomainDecorator
