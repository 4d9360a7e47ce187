package com.telrator.common.workflow;

/**
 * Chains stage specifications into a workflow: the output of each stage is the input of the next.
 */
public class WorkflowBuilder {

  private WorkflowBuilder() {
  }

  public static Workflow build(StageSpecification... stages) {
    if (stages == null || stages.length == 0) {
      throw new IllegalArgumentException("A workflow needs at least one stage.");
    }
    return new Workflow(stages);
  }
}
