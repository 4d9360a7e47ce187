/*
 * Checks that the decorator sets the thread's context class loader to the procedure's own loader
 * for each call. It also checks that the caller's loader is restored afterwards, including when
 * the call throws.
 */
package com.telrator.server.customproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telrator.extension.CustomProcedure;
import com.telrator.extension.CustomProcedureException;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class CustomProcCCLDecoratorTest {

  @Test
  public void procedureRunsUnderItsOwnClassLoader() throws Exception {
    // The procedure's loader has the test's loader as parent and the caller's loader has none, so
    // the two can be told apart.
    ClassLoader procLoader = new URLClassLoader(new URL[0], getClass().getClassLoader());
    ClassLoader callerLoader = new URLClassLoader(new URL[0], null);
    List<ClassLoader> seen = new ArrayList<ClassLoader>();
    // The proxy class is defined in procLoader; each call records the context loader it sees,
    // initialize fails, and getName answers proc.
    CustomProcedure proc = (CustomProcedure) Proxy.newProxyInstance(procLoader, new Class<?>[] {CustomProcedure.class},
        (p, m, args) -> {
          seen.add(Thread.currentThread().getContextClassLoader());
          if (m.getName().equals("initialize")) {
            throw new CustomProcedureException("cannot start");
          }
          return m.getName().equals("getName") ? "proc" : null;
        });
    CustomProcCCLDecorator decorated = new CustomProcCCLDecorator(proc);
    ClassLoader saved = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(callerLoader);
    try {
      assertEquals("proc", decorated.getName());
      assertSame(callerLoader, Thread.currentThread().getContextClassLoader());
      assertThrows(CustomProcedureException.class, () -> decorated.initialize(null));
      assertSame(callerLoader, Thread.currentThread().getContextClassLoader());
      decorated.invoke(new Object[0]);
    } finally {
      Thread.currentThread().setContextClassLoader(saved);
    }
    // Three calls went through, getName, initialize and invoke, and each saw procLoader.
    assertEquals(3, seen.size());
    for (ClassLoader l : seen) {
      assertSame(procLoader, l);
    }
  }
}
