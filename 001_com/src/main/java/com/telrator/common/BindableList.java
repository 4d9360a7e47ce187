package com.telrator.common;

import java.util.ArrayList;

/**
 * The list of items (parameters, say) that a model binds by position.
 */
public class BindableList<T> extends ArrayList<T> {
  private static final long serialVersionUID = 1L;
}
