package com.telrator.common.api;

import com.telrator.common.ds.DsPropertyDef;

import java.util.List;

/**
 * Turns the property definitions of data source adapters into attribute definitions.
 */
public class AttributeDefConverter {

  private AttributeDefConverter() {
  }

  /**
   * Adds the definition of the property and then, depth first, those of its sub-properties. The
   * allowable values of a property of type 4 are suggestions, else the allowed set. A read-only
   * property (and "name") gets update rule 1, one not updatable rule 3, any other rule 2.
   */
  public static void convertDsPropertyDef(DsPropertyDef propDef, List<AttributeDef> defs) {
    AttributeDef def = new AttributeDef();
    def.setName(propDef.getName());
    def.setDisplayName(propDef.getDisplayName());
    def.setType(propDef.getValueType());
    def.setAnnotation(propDef.getAnnotation());
    def.setDefaultValue(propDef.getDefaultValue());
    if (propDef.getType() == 4)
      def.setSuggestedValues(propDef.getAllowableValues());
    else
      def.setAllowedValues(propDef.getAllowableValues());
    def.setPattern(propDef.getPattern());
    def.setRequired(propDef.isRequired());
    if (propDef.isReadOnly() || "name".equals(propDef.getName()))
      def.setUpdateRule(1);
    else if (!propDef.isUpdatable())
      def.setUpdateRule(3);
    else
      def.setUpdateRule(2);
    def.setVisible(propDef.isVisible());
    defs.add(def);
    DsPropertyDef[] subProps = propDef.getSubProps();
    if (subProps != null)
      for (DsPropertyDef sub : subProps)
        convertDsPropertyDef(sub, defs);
  }
}
