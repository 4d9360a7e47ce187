package com.telrator.server.soa.runtime.databinding;

/**
 * Transforms the input of an operation from one data binding to another, argument by argument.
 */
public class Input2InputTransformer extends org.apache.tuscany.sca.core.databinding.transformers.Input2InputTransformer {
}
