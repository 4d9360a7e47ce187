/*
 * Extends CaResource with a trigger's condition and action, each a type string with its own
 * attribute list, plus its schedule, enabled flag and queue limit; CaDerivedTypeFactory picks it
 * for xsi:type triggerResource.
 */
package com.telrator.client.data.admin.resource;

import com.telrator.client.data.util.common.CaAttribute;
import java.util.List;

/**
 * A trigger: its condition and action with their attributes.
 */
public class CaTriggerResource extends CaResource {

  private List<CaAttribute> actionAttributes;
  private String actionType;
  private List<CaAttribute> conditionAttributes;
  /**
   * Read as a nested object whose child elements fill a CaSchedule.
   */
  private CaSchedule conditionSchedule;
  private String conditionType;
  private Boolean enabled;
  private Integer maxEventsQueued;

  public List<CaAttribute> getActionAttributes() {
    return actionAttributes;
  }

  public String getActionType() {
    return actionType;
  }

  public List<CaAttribute> getConditionAttributes() {
    return conditionAttributes;
  }

  public CaSchedule getConditionSchedule() {
    return conditionSchedule;
  }

  public String getConditionType() {
    return conditionType;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public Integer getMaxEventsQueued() {
    return maxEventsQueued;
  }
}
