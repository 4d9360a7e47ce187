/*
 * Records the outcome of introspecting one resource: its path, type and subtype, the action taken,
 * its timing and the messages it raised. Status is derived from the messages as the highest
 * severity among them and is recalculated by the public constructors and by addMessage.
 * createFilteredEntry makes a copy for reporting that keeps only messages at WARNING level or
 * above, and getMessagesSize measures the text volume of the messages.
 */
package com.telrator.cdms.datasource.introspect;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.MessageSeverity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IntrospectionChangeEntry implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Placeholder with no resource and no action; its empty message list gives it INFO status.
   */
  public static final IntrospectionChangeEntry NULL_ENTRY = new IntrospectionChangeEntry(null, null, 0);

  protected PathTypeSubtype resourceId;
  protected MessageSeverity status;
  protected IntrospectionAction action;
  protected long startMs;
  protected long durationMs;
  private List<MessageEntry> messages = new ArrayList<>();

  /**
   * Used when timing starts now: durationMs stays 0 until finalizeDuration is called.
   */
  public IntrospectionChangeEntry(PathTypeSubtype resourceId, IntrospectionAction action, long startMs) {
    this.resourceId = resourceId;
    this.action = action;
    this.startMs = startMs;
    calculateStatus();
  }

  /**
   * Used when the duration is already known; startMs stays 0, and the given list becomes the
   * entry's own, so later addMessage calls also change the caller's list.
   */
  public IntrospectionChangeEntry(Path path, short type, short subtype,
                                  IntrospectionAction action, long durationMs, List<MessageEntry> messages) {
    this.resourceId = new PathTypeSubtype(path, type, subtype);
    this.action = action;
    this.durationMs = durationMs;
    this.messages = messages;
    calculateStatus();
  }

  /**
   * Copies status as given instead of recalculating it, so a filtered copy keeps the status of the
   * full message list.
   */
  private IntrospectionChangeEntry(PathTypeSubtype resourceId, IntrospectionAction action, long startMs, long durationMs,
                                   MessageSeverity status, List<MessageEntry> messageEntries) {
    this.resourceId = resourceId;
    this.action = action;
    this.startMs = startMs;
    this.durationMs = durationMs;
    this.status = status;
    this.messages = messageEntries;
  }

  /**
   * Messages whose severity level is below WARNING's level are dropped, and a null list yields an
   * empty one.
   */
  public IntrospectionChangeEntry createFilteredEntry() {
    List<MessageEntry> filteredMessages = new ArrayList<>();
    if (this.messages != null)
    for (MessageEntry message : this.messages) {
      if (message.getSeverity().getLevel() >= MessageSeverity.WARNING.getLevel()) {
        filteredMessages.add(message);
      }
    }

    return new IntrospectionChangeEntry(this.resourceId, this.action, this.startMs, this.durationMs, this.status, filteredMessages);

  }

  public PathTypeSubtype getResourceId() {
    return resourceId;
  }

  public Path getPath() {
    return resourceId.getPath();
  }

  public short getType() {
    return resourceId.getType();
  }

  public short getSubtype() {
    return resourceId.getSubtype();
  }

  public MessageSeverity getStatus() {
    return status;
  }

  public IntrospectionAction getAction() {
    return action;
  }

  public long getDurationMs() {
    return durationMs;
  }

  public List<MessageEntry> getMessages() {
    return messages;
  }

  /**
   * Status is recalculated here, so it reflects all messages including added ones.
   */
  public void addMessage(MessageEntry message) {
    messages.add(message);
    calculateStatus();
  }

  private void calculateStatus() {
    // No messages gives INFO; otherwise status starts at DEBUG and rises to the highest message
    // severity, so a list of only DEBUG messages yields DEBUG rather than INFO.
    if (messages == null || messages.isEmpty()) {
      status = MessageSeverity.INFO;
    }
    else {
      status = MessageSeverity.DEBUG;
      for (MessageEntry message : messages)
        updateStatus(message);
    }
  }

  private void updateStatus(MessageEntry message) {
    // The test is strictly greater, so among severities of equal level the first one seen is kept.
    if (message.getSeverity().getLevel() > status.getLevel())
      status = message.getSeverity();
  }

  public void finalizeDuration() {
    // Elapsed time from startMs to now, replacing any duration set before.
    durationMs = (System.currentTimeMillis() - startMs);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IntrospectionChangeEntry that = (IntrospectionChangeEntry)o;

    // All six fields take part, including the derived status and timing, so two entries for the
    // same resource differ if their durations differ.
    if (durationMs != that.durationMs) return false;
    if (startMs != that.startMs) return false;
    if (action != that.action) return false;
    if (messages != null ? !messages.equals(that.messages) : that.messages != null) return false;
    if (resourceId != null ? !resourceId.equals(that.resourceId) : that.resourceId != null) return false;
    if (status != that.status) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals with the usual multiply-by-31 scheme, folding each long's
    // high and low halves together.
    int result = resourceId != null ? resourceId.hashCode() : 0;
    result = 31 * result + (status != null ? status.hashCode() : 0);
    result = 31 * result + (action != null ? action.hashCode() : 0);
    result = 31 * result + (int)(startMs ^ (startMs >>> 32));
    result = 31 * result + (int)(durationMs ^ (durationMs >>> 32));
    result = 31 * result + (messages != null ? messages.hashCode() : 0);
    return result;
  }

  public long getMessagesSize() {
    // Counts characters across the code, detail, message and name of every message, with null
    // counting as 0; for example, code "E1" and message "bad" with the rest null add 5.
    long size = 0;
    if (messages == null) {
      return size;
    }

    for (MessageEntry message : messages) {
      size = size + getSafeStringSize(message.getCode());
      size = size + getSafeStringSize(message.getDetail());
      size = size + getSafeStringSize(message.getMessage());
      size = size + getSafeStringSize(message.getName());
    }

    return size;
  }

  private int getSafeStringSize(String str) {
    return (str == null) ? 0 : str.length();
  }
}
