/*
 * Points the configuration at a JUnit temporary directory holding a values file, then checks that
 * stored values override built-in defaults, that unknown keys are rejected, that authentication
 * schemes follow the stored switch, and that temporary files land under the configured directory.
 */
package com.telrator.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.common.TempFileUtil;
import com.telrator.server.security.authenticator.token.TokenScheme;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SettingsTest {

  @TempDir
  Path conf;

  @Test
  public void storedValuesOverrideDefaultsAndTempFilesGoWhereTheyPoint() throws Exception {
    // The values file is written before NewConfig.init so its two settings are read at startup,
    // and its parent directory is created since the fresh temp directory lacks it.
    File values = new File(conf.toFile(), NewConfig.VALUES_FILE);
    values.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(values)) {
      w.write("/discovery/relationship/scoreMinimum = 70\n/server/config/security/authentication/AllowNTLM = true\n");
    }
    NewConfig.init(null, false, conf.toString(), conf.resolve("apps").toString());
    assertEquals(Integer.valueOf(70), NewConfig.getInteger("/discovery/relationship/scoreMinimum"));
    // This key is not in the file, so 90 is its default.
    assertEquals(Integer.valueOf(90), NewConfig.getInteger("/discovery/relationship/uniquePercentageMinimum"));
    assertThrows(IllegalArgumentException.class, () -> NewConfig.getValue("/no/such/setting"));
    // Only NTLM was switched on in the file, so Kerberos stays off.
    assertTrue(TokenScheme.NTLM.allowed());
    assertFalse(TokenScheme.KERBEROS.allowed());

    // the temp directory defaults to <conf install dir>/tmp
    File f1 = TempFileUtil.createTempFile("files", "q", ".csv");
    File f2 = TempFileUtil.createTempFile("files", "q", ".csv");
    assertEquals(new File(conf.toFile(), "tmp/files").getCanonicalFile(), f1.getParentFile().getCanonicalFile());
    assertTrue(f1.getName().startsWith("q") && f1.getName().endsWith(".csv"));
    // Two files with the same prefix and suffix still get distinct names.
    assertFalse(f1.equals(f2));
    TempFileUtil.deleteTempFile(f1);
    assertFalse(f1.exists());
  }
}
