package com.telrator.data;

/**
 * Guards a value that another thread is still filling: every call waits until unlock().
 */
public class LockedValue extends ValueProxy
{
  private boolean locked = true;

  public LockedValue(Value value)
  {
    super(value.getDataType());
    this.v = value;
  }

  public void initializeInternalValue()
  {
  }

  protected synchronized Value value()
  {
    while (locked)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        throw new DataRuntimeException(e);
      }
    }
    return v;
  }

  /** Lets the waiting and later calls through. */
  public synchronized void unlock()
  {
    locked = false;
    notifyAll();
  }
}
