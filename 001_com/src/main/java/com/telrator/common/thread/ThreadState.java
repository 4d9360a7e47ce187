package com.telrator.common.thread;

import java.util.EnumMap;

/**
 * State objects bound to the current thread, one per kind.
 */
public class ThreadState {

  public enum StateType {
    Session, Transaction, Exchange
  }

  private static final ThreadLocal<EnumMap<StateType, Object>> states = new ThreadLocal<EnumMap<StateType, Object>>() {
    @Override
    protected EnumMap<StateType, Object> initialValue() {
      return new EnumMap<StateType, Object>(StateType.class);
    }
  };

  public static Object getState(StateType type) {
    return states.get().get(type);
  }

  /**
   * The state of the kind, null if none was set; the caller creates it when createIt is set.
   */
  public static Object getState(StateType type, boolean createIt) {
    return states.get().get(type);
  }

  public static void setState(StateType type, Object state) {
    states.get().put(type, state);
  }

  public static void clearFromThread(StateType type) {
    states.get().remove(type);
  }
}
