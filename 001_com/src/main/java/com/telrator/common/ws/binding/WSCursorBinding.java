package com.telrator.common.ws.binding;

import javax.xml.namespace.QName;

/**
 * How the rows of a cursor are carried in a message: the row element, the types of the cursor and
 * of its rows, and one binding per column.
 */
public abstract class WSCursorBinding extends WSBindingObject {

  private String rowElementName;
  private QName rowElementTypeName;
  private QName cursorTypeName;

  protected WSCursorBinding() {
  }

  protected WSCursorBinding(WSBindingObject parent) {
    super(parent);
  }

  public String getRowElementName() {
    return rowElementName;
  }

  public void setRowElementName(String rowElementName) {
    this.rowElementName = rowElementName;
  }

  public QName getRowElementTypeName() {
    return rowElementTypeName;
  }

  public void setRowElementTypeName(QName rowElementTypeName) {
    this.rowElementTypeName = rowElementTypeName;
  }

  public QName getCursorTypeName() {
    return cursorTypeName;
  }

  public void setCursorTypeName(QName cursorTypeName) {
    this.cursorTypeName = cursorTypeName;
  }

  /** The binding of the column with the name, or null. */
  public abstract WSDataBinding getColumnBinding(String name);
}
