/*
 * Converts client CaDefinition objects into API definitions carrying name, annotation, namespace
 * text, attributes, a numeric subtype and a data type. convert maps a list one by one through the
 * constructor. The constructor accepts only constant, exception and type definitions and throws
 * IllegalArgumentException for any other kind, which aborts the whole list conversion.
 */
package com.telrator.server.api.core;

import com.telrator.client.data.admin.resource.CaDefinition;
import com.telrator.client.data.admin.resource.CaDefinitionType;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.api.ws.resource.ResourceCoder;

import java.util.ArrayList;
import java.util.List;

public class ApiSqlDefinition {

	private String name;
	private String annotation;
	private String namespace;

	short type;

	private AttributeList attributes;

	private DataType datatype;

	static public List<ApiSqlDefinition> convert(List<CaDefinition> in) {
		List<ApiSqlDefinition> out = new ArrayList<ApiSqlDefinition>();
		for (CaDefinition ca : in) {
			out.add(new ApiSqlDefinition(ca));
		}
		return out;
	}

	ApiSqlDefinition(CaDefinition ca) {

		name = ca.getName();
		annotation = ca.getAnnotation();

		if (ca.getNamespace() != null) {
			namespace = ca.getNamespace().toString();
		}

		// Attributes are converted through ResourceCoder; namespace stays null when the source has
		// none.
		attributes = ResourceCoder.convertCaAttributes(ca.getAttributes());

		switch (ca.getType()) {
			case CONSTANT_DEFINITION:
			case EXCEPTION_DEFINITION:
			case TYPE_DEFINITION: {

				// The subtype is looked up from the enum constant's string name, so renaming a
				// constant changes the string passed here.
				type = ConvertApi.convertSubtypeStringToMetadataSubtype(ca.getType().toString());

				// Without a data type, datatype stays null and no constant value is set.
				if (ca.getDataType() != null) {
					if (ca.getType() == CaDefinitionType.TYPE_DEFINITION ||
						ca.getType() == CaDefinitionType.CONSTANT_DEFINITION ||
						ca.getType() == CaDefinitionType.EXCEPTION_DEFINITION) {
					} else {
						throw new IllegalArgumentException();
					}

					ResourceCoder.testNullObject(ca.getName(), "name", "http://www.dataservices.example/services/system/admin/resource");

					datatype = ResourceCoder.convertCaDataType(ca.getDataType());
					// For a constant with a value, a Value of the converted type is filled from
					// the string and stored as that type's fixed value, so the constant's value
					// travels with its data type.
					if (ca.getType() == CaDefinitionType.CONSTANT_DEFINITION && ca.getValue() != null) {
						Value value = datatype.createValue();
						value.setString(ca.getValue());
						datatype.setFixedValue(value);
					}
				}
				break;
			}
			default:
				throw new IllegalArgumentException();
		}
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public AttributeList getAttributes() {
		return attributes;
	}

	public void setAttributes(AttributeList attributes) {
		this.attributes = attributes;
	}

	public DataType getDatatype() {
		return datatype;
	}

	public void setDatatype(DataType datatype) {
		this.datatype = datatype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public ApiSqlDefinition() {
	}
}
