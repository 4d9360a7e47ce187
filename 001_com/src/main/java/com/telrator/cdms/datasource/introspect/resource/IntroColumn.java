/*
 * Describes one introspected table column. It keeps the name, data type and nullable flag held by
 * IntroField, and adds the column's position, its default value text and an optional annotation.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.data.DataType;

public class IntroColumn extends IntroField {
    private int position;
    private String defaultValue;
    /**
     * Stays null unless the six-argument constructor is used; that constructor first runs the
     * five-argument one and then sets the annotation.
     */
    private String annotation = null;

    public IntroColumn(int position, String columnName, DataType dataType, byte nullable, String defaultValue) {
        super(columnName, dataType, nullable);
        this.position = position;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public IntroColumn(int position, String columnName, DataType dataType, byte nullable, String defaultValue, String annotation) {
        this(position, columnName, dataType, nullable, defaultValue);
        this.annotation = annotation;
    }

    public int getPosition() {
        return position;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getAnnotation() {
        return annotation;
    }
}
