/*
 * Plain record of one commit (cid, user id, status, creation time, annotation, global cid and
 * server id) whose package-visible fields are filled in directly and exposed through the
 * commit-record and progress interfaces. The commit start time is simply the creation time, while
 * progress is tracked separately by updateProgress stamping updateTime with the wall clock.
 */
package com.telrator.server.repository.internal;

import com.telrator.server.repository.CommitProgressInfo;
import com.telrator.server.repository.CommitRecord;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

public class CommitState implements CommitRecord, CommitProgressInfo
{
  int cid;
  int uid;
  byte status;
  long created;
  String annotation;
  int globalCid;
  int serverId;
  /**
   * Marked transient so default serialization skips it; it stays 0 until updateProgress first
   * runs.
   */
  transient long updateTime;

  public CommitState() { }
  
  public int getCid()
  {
    return cid;
  }

  public int getUid()
  {
    return uid;
  }

  public byte getStatus()
  {
    return status;
  }

  public long getCommitTime()
  {
    return created;
  }

  public String getAnnotation()
  {
    return annotation;
  }

  public int getGlobalCid()
  {
    return globalCid;
  }
  
  public int getServerId()
  {
    return serverId;
  }
  
  public long getCommitStartTime() {
    return getCommitTime();
  }

  public long getLastUpdateTime() {
    return updateTime;
  }

  public void updateProgress() {
    updateTime = System.currentTimeMillis();
  }
  
  /**
   * Writes the fields as attributes first, with status under the name "committed", then either an
   * empty CommitState element or one wrapping an annotation child when an annotation is set.
   */
  public void dump(XmlWriter xw) throws XmlException
  {
    xw.writeAttribute("cid", Integer.toString(cid));
    xw.writeAttribute("uid", Integer.toString(uid));
    xw.writeAttribute("committed", Byte.toString(status));
    xw.writeAttribute("created", Long.toString(created));
    xw.writeAttribute("golbalCid", Integer.toString(globalCid));
    if (annotation == null)
      xw.writeEmptyElement("CommitState");
    else
    {
      xw.writeStartElement("CommitState");
      xw.writeElement("annotation", annotation);
      xw.writeEndElement("CommitState");
    }
  }

  public String toString() {
    return "cid=" + cid + ", uid=" + uid + ", globalCid=" + globalCid + ", status=" + status + ", created=" + created
        + ", annotation='" + annotation + "'";
  }
}
