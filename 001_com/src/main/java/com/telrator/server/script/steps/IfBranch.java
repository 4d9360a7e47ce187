/*
 * Holds one IF branch: its condition, null for ELSE, and its first step.
 */
package com.telrator.server.script.steps;

import com.telrator.server.script.util.ConditionExpression;

class IfBranch
{
  ConditionExpression condition;
  ScriptStep step;

  IfBranch(ConditionExpression condition, ScriptStep step)
  {
    this.condition = condition;
    this.step = step;
  }
}
