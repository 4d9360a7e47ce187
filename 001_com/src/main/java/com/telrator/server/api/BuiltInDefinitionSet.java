/*
 * Static helpers that add built-in entries to a DefinitionSet: exceptions, fixed-value constants
 * and types. Each helper creates a definition of the matching kind code, gives it a data type and
 * sets its annotation. Constants get a freshly derived type that carries the constant as its fixed
 * value, so the source type is left unchanged.
 */
package com.telrator.server.api;

import com.telrator.common.definition.CisTypeDefinitions;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;

/**
 * Used to assist populating definition sets with built-in definitions.
 */
public class BuiltInDefinitionSet implements AuthorizationConstants
{

    static Logger logger = Logger.getLogger(BuiltInDefinitionSet.class);

    public static void defineException(DefinitionSet defset, String name, String annotation)
    {
        Definition def;
        // An exception definition carries no data, so its type is the JDBC null type.
        def = defset.createDefinition(name, (short) -3910);
        def.setDataType(JdbcDataTypes.NULL);
        def.setAnnotation(annotation);
    }

    public static void defineStringConstant(DefinitionSet defset, String name,
                                      PrimitiveDataType pdt, String value, String annotation)
    {
        Definition def;
        def = defset.createDefinition(name, (short) -3909);

        // A new type named after pdt is derived, so the fixed value is set on the copy rather than
        // on pdt itself.
        PrimitiveDataType tempType = (PrimitiveDataType) DataTypeFactory.createDataType(pdt.getName(), pdt);

        Value v = pdt.createValue();
        v.setString(value);
        tempType.setFixedValue(v);
        def.setDataType(tempType);
        def.setAnnotation(annotation);
    }

    
    public static void defineIntConstant(DefinitionSet defset, String name,
                                      PrimitiveDataType pdt, int value, String annotation)
    {
        Definition def;
        def = defset.createDefinition(name, (short) -3909);

        // Same derivation as defineStringConstant; only the way the value is set differs.
        PrimitiveDataType tempType = (PrimitiveDataType) DataTypeFactory.createDataType(pdt.getName(), pdt);

        Value v = pdt.createValue();
        v.setInteger(value, true);
        tempType.setFixedValue(v);
        def.setDataType(tempType);
        def.setAnnotation(annotation);
    }

    
    public static void defineConstant(DefinitionSet defset, CisTypeDefinitions.NameValue nameValue, String annotation)
    {
        Definition def;
        def = defset.createDefinition(nameValue.getName(), (short) -3909);

        String name = nameValue.getName();
        Value value = nameValue.getValue();

        DataType valueDataType = value.getDataType();
        DataType tempType = DataTypeFactory.createDataType(name, valueDataType);
        // The value is copied into a new instance of its own type, so the definition's fixed value
        // is a separate Value object from the one held by nameValue.
        Value tmpValue = valueDataType.createValue();
        tmpValue.copyFrom(value);
        tempType.setFixedValue(tmpValue);
        def.setDataType(tempType);
        def.setAnnotation(annotation);
    }

    
    public static void defineType(DefinitionSet defset,
                                  String name, DataType type, String annotation)
    {
        Definition def;
        def = defset.createDefinition(name, (short) -3907);

        // Ensure we got a copy that is not still parented in a data source or
        // schema or something.
        DataType dt = DataTypeFactory.createDataType(name, type);

        dt.setReferenceDefinitionSet(null);
        dt.setReferenceType(null);

        def.setDataType(dt);
        def.setAnnotation(annotation);
    }

}
