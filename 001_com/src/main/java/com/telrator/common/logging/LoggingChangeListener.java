/*
 * Keeps a log4j logger's level in step with a NewConfig boolean: the constructor applies the
 * current value and then registers, and each change event for the same path applies the new value.
 */
package com.telrator.common.logging;

import com.telrator.common.config.NewConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Level;

/**
 * Follows a boolean setting: while it is on, the named logger (and those below it) logs at debug
 * level.
 */
public class LoggingChangeListener implements PropertyChangeListener {

  private final String configPath;
  private final String loggerName;

  public LoggingChangeListener(String configPath, String loggerName) {
    this.configPath = configPath;
    this.loggerName = loggerName;
    apply(NewConfig.getBoolean(configPath));
    NewConfig.addPropertyChangeListener(this);
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (configPath.equals(event.getPropertyName())) {
      Object v = event.getNewValue();
      // A value that isn't a Boolean is parsed from its text, so only "true" (in any case) turns
      // debug on; a null value becomes "null" and turns it off.
      apply(v instanceof Boolean ? (Boolean) v : Boolean.valueOf(String.valueOf(v)));
    }
  }

  private void apply(Boolean debug) {
    // A null level makes the logger inherit its ancestors' level again.
    org.apache.log4j.Logger.getLogger(loggerName).setLevel(debug != null && debug.booleanValue() ? Level.DEBUG : null);
  }
}
