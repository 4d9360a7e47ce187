package com.telrator.common.transform.validate;

import com.telrator.common.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors found when validating a transform model; the model is valid without any.
 */
public class TmValidationState {

  private final List<Message> errors = new ArrayList<Message>();

  public void addError(String text) {
    errors.add(new Message(text));
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  public List<Message> getAllErrors() {
    return errors;
  }

  /** Fails with the first error of an invalid model. */
  public void checkValidity() {
    if (!isValid()) {
      throw new IllegalStateException(errors.get(0).getMessage());
    }
  }
}
