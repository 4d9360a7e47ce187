/*
 * Sends an updateUserLockState request that has a user name but no lockUser element. The operation
 * must throw, and its second output must hold a fault in the common namespace whose text carries
 * code 9901203 and names lockUser.
 */
package com.telrator.server.api.ws.user;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.InvocationFailedException;

import org.junit.jupiter.api.Test;

public class UpdateUserLockStateOperationTest {

  @Test
  public void aMissingLockUserIsRefusedNamingIt() {
    Value in = JdbcDataTypes.XML.createValue();
    in.setString("<updateUserLockState xmlns='" + UserSchema.DEFSET_NAMESPACE + "'><userName>bob</userName>"
        + "</updateUserLockState>");
    // out[1] is the fault slot that the assertion reads after the throw.
    Value[] out = {JdbcDataTypes.XML.createValue(), JdbcDataTypes.XML.createValue()};
    assertThrows(InvocationFailedException.class,
        () -> new UpdateUserLockStateOperation().invoke(null, null, new Value[] {in}, out));
    // in the common namespace, as common.xsd has the fault
    assertTrue(out[1].toString().matches("(?s).*http://www.telrator.com/services/system/util/common.*9901203.*lockUser.*"),
        out[1].toString());
  }
}
