/*
 * Holds the server settings in one sorted map from path to Setting, filled from the definitions
 * resource and then overlaid by the values file in init. Reads go through getValue, which asks
 * NewConfigAccess for runtime settings and otherwise takes the set value or the default, expanding
 * ${path} references by recursive reads. Writes go through setAttribute, which checks and converts
 * the value, rewrites the whole values file under the class lock and fires a change event when the
 * resolved value differs. The class lock guards the map and each Setting's value and set fields;
 * reads before init see the definitions' defaults alone.
 */
package com.telrator.common.config;

import com.telrator.common.api.Attribute;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.EncryptedString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's settings, each named by a path such as /server/webservices/communications/http/port.
 * The definitions and default values come from the settings file server_config_defs.properties
 * beside this class, one line a setting: "path = type default", type being boolean, integer,
 * long, string, password or map ("key=value;key=value"), or "path = runtime key" for a value that
 * the NewConfigAccess computes. A default may name another setting as ${path}. Settings named
 * raw:... need no definition and hold strings. The values set later are kept in
 * conf/server/server_values.properties under the conf install folder.
 */
public class NewConfig {

  private static final Logger logger = Logger.getLogger(NewConfig.class);

  public static final String DEFS_RESOURCE = "server_config_defs.properties";
  public static final String VALUES_FILE = "conf/server/server_values.properties";
  /**
   * The two install folders are read-only settings: init sets them as defaults and skips them in
   * the values file.
   */
  public static final String CONF_DIR = "/server/config/files/serverConfInstallDirectory";
  public static final String APPS_DIR = "/server/config/files/serverAppsInstallDirectory";

  // attribute types and update rules of the api
  private static final int TYPE_BOOLEAN = 1;
  /**
   * Type codes handed to AttributeDef; convert switches on them to parse values, so a new kind
   * needs a branch both in loadDefinitions and in convert.
   */
  private static final int TYPE_INTEGER = 6;
  private static final int TYPE_LONG = 7;
  private static final int TYPE_STRING = 9;
  private static final int TYPE_MAP = 32;
  /**
   * checkAttribute rejects read-only settings unless the caller overrides the rule; stored
   * settings keep their value here, runtime ones in NewConfigAccess.
   */
  private static final int RULE_READ_ONLY = 1;
  private static final int RULE_UPDATABLE = 2;
  private static final int IMPL_STORED = 0;
  private static final int IMPL_RUNTIME = 1;

  private static final String RAW = "raw:";
  /**
   * Captures the path inside ${...}, as ${/server/a} gives group 1 = /server/a; the path may hold
   * any character but a closing brace.
   */
  private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Sorted by path, so child listings and the values file come out in path order; guarded by the
   * class lock.
   */
  private static final Map<String, Setting> settings = new TreeMap<String, Setting>();
  private static final PropertyChangeSupport listeners = new PropertyChangeSupport(NewConfig.class);
  private static NewConfigAccess access;
  /**
   * Null when init was told not to save, which makes save do nothing.
   */
  private static File valuesFile;

  /** A definition of the settings file. */
  private static class Setting extends AttributeDef {
    /**
     * value and set form the local override: while set is false the default from the definitions
     * applies; both change only under the class lock.
     */
    final boolean secret;
    final int implType;
    final String implKey;
    Object value;
    boolean set;

    /**
     * The default starts null and is filled afterwards by loadDefinitions or putValue.
     */
    Setting(String name, int type, int updateRule, boolean secret, int implType, String implKey) {
      super(name, type, updateRule, null);
      this.secret = secret;
      this.implType = implType;
      this.implKey = implKey;
    }

    @Override
    public int getImplementationType() {
      return implType;
    }

    @Override
    public String getImplementationKey() {
      return implKey;
    }
  }

  /**
   * Loads the definitions and the stored values. confInstallDir and appsInstallDir become the
   * settings of the same names; with saveValues, later changes are written to the values file.
   */
  public static synchronized void init(NewConfigAccess configAccess, boolean saveValues, String confInstallDir, String appsInstallDir) {
    access = configAccess;
    // Clearing drops raw settings and values of an earlier init, so a second call starts again
    // from the definitions.
    settings.clear();
    loadDefinitions();
    // These calls override any default the definitions give for the install folders; the values
    // file is then looked up under the conf folder.
    putValue(CONF_DIR, confInstallDir);
    putValue(APPS_DIR, appsInstallDir);
    File file = new File(confInstallDir, VALUES_FILE);
    // The file is read even when saveValues is false; only writing depends on the flag.
    valuesFile = saveValues ? file : null;
    if (file.exists()) {
      Properties values = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        logger.log("Cannot read " + file, e);
      }
      for (String path : values.stringPropertyNames()) {
        // Raw paths get a Setting created on demand; any other path must have a definition.
        Setting s = path.startsWith(RAW) ? setting(path) : settings.get(path);
        // Runtime settings and the install folders cannot be overridden from the file, so such
        // lines are skipped with a warning like undefined paths.
        if (s == null || s.implType == IMPL_RUNTIME || CONF_DIR.equals(path) || APPS_DIR.equals(path)) {
          logger.warn("Ignoring unknown setting " + path + " in " + file);
          continue;
        }
        String text = values.getProperty(path);
        // Secret text is already encrypted and is wrapped, not parsed; other text is parsed by
        // type, so a blank number or boolean becomes null yet counts as set, and a malformed
        // number makes init throw NumberFormatException.
        s.value = s.secret ? EncryptedString.createFromEncryptedText(text) : convert(s, text);
        s.set = true;
      }
    }
  }

  /**
   * A missing or unreadable resource is fatal and surfaces as IllegalStateException.
   */
  private static void loadDefinitions() {
    Properties defs = new Properties();
    try (InputStream in = NewConfig.class.getResourceAsStream(DEFS_RESOURCE)) {
      if (in == null) {
        throw new IOException(DEFS_RESOURCE + " not found");
      }
      defs.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot load the server settings " + DEFS_RESOURCE, e);
    }
    for (String path : defs.stringPropertyNames()) {
      String spec = defs.getProperty(path).trim();
      // The first word is the kind and the rest the default text, e.g. "integer 8080" gives kind
      // integer and text 8080; a line without a space has no default.
      int sp = spec.indexOf(' ');
      String kind = sp < 0 ? spec : spec.substring(0, sp);
      String text = sp < 0 ? null : spec.substring(sp + 1).trim();
      Setting s;
      if ("runtime".equals(kind)) {
        // For runtime the rest of the line is the key passed to NewConfigAccess; these are
        // read-only strings with no default.
        s = new Setting(path, TYPE_STRING, RULE_READ_ONLY, false, IMPL_RUNTIME, text);
      } else {
        int type;
        if ("boolean".equals(kind)) {
          type = TYPE_BOOLEAN;
        } else if ("integer".equals(kind)) {
          type = TYPE_INTEGER;
        } else if ("long".equals(kind)) {
          type = TYPE_LONG;
        } else if ("string".equals(kind) || "password".equals(kind)) {
          type = TYPE_STRING;
        } else if ("map".equals(kind)) {
          type = TYPE_MAP;
        } else {
          throw new IllegalStateException("Unknown type " + kind + " of setting " + path);
        }
        s = new Setting(path, type, RULE_UPDATABLE, "password".equals(kind), IMPL_STORED, null);
        // Defaults are converted at load, so a bad default number fails here; a password default
        // becomes an EncryptedString from its clear text, an empty one null.
        s.setDefaultValue(convert(s, text));
      }
      settings.put(path, s);
    }
  }

  /**
   * Creates a read-only string setting when the definitions lack the path; an existing definition
   * keeps its type and update rule and only gets the value as default.
   */
  private static void putValue(String path, String value) {
    Setting s = settings.get(path);
    if (s == null) {
      s = new Setting(path, TYPE_STRING, RULE_READ_ONLY, false, IMPL_STORED, null);
      settings.put(path, s);
    }
    s.setDefaultValue(value);
  }

  /**
   * Turns a value from the definitions, the values file or an Attribute into the setting's type;
   * null stays null and an EncryptedString passes through unchanged.
   */
  private static Object convert(Setting s, Object v) {
    if (v == null) {
      return null;
    }
    if (v instanceof EncryptedString) {
      return v;
    }
    // Secret strings are encrypted from clear text; an empty one means no value, which
    // setAttribute treats as a return to the default.
    if (s.secret && v instanceof String) {
      return ((String) v).length() == 0 ? null : EncryptedString.createFromClearText((String) v);
    }
    // Non-string input counts as already typed: numbers are fitted to the setting's type, as Long
    // 5 for an integer setting gives Integer 5, and any object becomes its text for a string
    // setting.
    if (!(v instanceof String)) {
      if (s.getType() == TYPE_INTEGER && v instanceof Number) {
        return Integer.valueOf(((Number) v).intValue());
      }
      if (s.getType() == TYPE_LONG && v instanceof Number) {
        return Long.valueOf(((Number) v).longValue());
      }
      return s.getType() == TYPE_STRING ? v.toString() : v;
    }
    String text = ((String) v).trim();
    switch (s.getType()) {
      case TYPE_BOOLEAN:
        // Blank text means no value; Boolean.valueOf gives false for anything but true in any
        // case, while a malformed number throws NumberFormatException, which checkAttribute
        // reports as IllegalArgumentException.
        return text.length() == 0 ? null : Boolean.valueOf(text);
      case TYPE_INTEGER:
        return text.length() == 0 ? null : Integer.valueOf(text);
      case TYPE_LONG:
        return text.length() == 0 ? null : Long.valueOf(text);
      case TYPE_MAP:
        // Map text splits on semicolons, e.g. "a=1; b=2" gives {a=1, b=2} in that order; an entry
        // with no '=' or starting with '=' is dropped, and a repeated key keeps the last value.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String entry : text.split(";")) {
          int eq = entry.indexOf('=');
          if (eq > 0) {
            map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
          }
        }
        return map;
      default:
        // String settings keep the untrimmed text.
        return (String) v;
    }
  }

  /**
   * Writes values in the form init reads back: encrypted ones as their encrypted text, maps as
   * key=value joined by semicolons, all else by String.valueOf.
   */
  private static String toText(Setting s, Object v) {
    if (v instanceof EncryptedString) {
      return ((EncryptedString) v).getEncrypted();
    }
    if (v instanceof Map) {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        if (sb.length() > 0) {
          sb.append(';');
        }
        sb.append(e.getKey()).append('=').append(e.getValue());
      }
      return sb.toString();
    }
    return String.valueOf(v);
  }

  private static synchronized Setting setting(String path) {
    // An empty map means init has not run, so reads still get the defaults from the definitions.
    if (settings.isEmpty()) {
      // read before init: the defaults of the settings file
      loadDefinitions();
    }
    Setting s = settings.get(path);
    // Throws IllegalArgumentException for any unknown path that isn't raw.
    if (s == null && path.startsWith(RAW)) {
      // a raw setting has no definition: a string of any name
      s = new Setting(path, TYPE_STRING, RULE_UPDATABLE, false, IMPL_STORED, null);
      settings.put(path, s);
    }
    if (s == null) {
      throw new IllegalArgumentException("Unknown server setting \"" + path + "\"");
    }
    return s;
  }

  private static Setting setting(String path, boolean onlyPublic) {
    Setting s = setting(path);
    if (onlyPublic && s.secret) {
      throw new IllegalArgumentException("Server setting \"" + path + "\" is not public");
    }
    return s;
  }

  /**
   * The current value of the setting: the one set, or else its default.
   */
  public static Object getValue(String path) {
    Setting s = setting(path);
    // Runtime settings are fetched from NewConfigAccess on each read and are never expanded.
    if (s.implType == IMPL_RUNTIME) {
      Attribute attr = access.getAccessAttribute(s);
      return attr == null ? null : attr.getValue();
    }
    Object v;
    // Only the read of value and set takes the lock; expansion runs outside it because it calls
    // getValue again.
    synchronized (NewConfig.class) {
      v = s.set ? s.value : s.getDefaultValue();
    }
    // Only strings are expanded; e.g. a default of ${/a}/logs with /a set to /opt reads as
    // /opt/logs.
    if (v instanceof String && ((String) v).indexOf("${") >= 0) {
      v = resolve((String) v);
    }
    return v;
  }

  private static String resolve(String text) {
    Matcher m = REF.matcher(text);
    StringBuffer sb = new StringBuffer();
    // Each reference is read through getValue, so references nest; an unknown path throws
    // IllegalArgumentException and a null value becomes empty text.
    while (m.find()) {
      Object ref = getValue(m.group(1));
      // quoteReplacement keeps '$' and backslashes in a value literal instead of reading them as
      // group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(ref == null ? "" : ref.toString()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public static String getString(String path) {
    Object v = getValue(path);
    return v == null ? null : v.toString();
  }

  /**
   * A password setting; the settings file holds it as clear text, the values file encrypted.
   */
  public static EncryptedString getPasswordString(String path) {
    Object v = getValue(path);
    // Password defaults were already encrypted by convert; a plain value, such as a raw or string
    // setting, is encrypted from its text below.
    if (v == null || v instanceof EncryptedString) {
      return (EncryptedString) v;
    }
    return EncryptedString.createFromClearText(v.toString());
  }

  public static Integer getInteger(String path) {
    Object v = getValue(path);
    if (v == null || v instanceof Integer) {
      return (Integer) v;
    }
    // Any number is narrowed with intValue; other values must parse as an int.
    return (v instanceof Number) ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
  }

  public static Boolean getBoolean(String path) {
    Object v = getValue(path);
    if (v == null || v instanceof Boolean) {
      return (Boolean) v;
    }
    // Text other than true, in any case, gives FALSE.
    return Boolean.valueOf(v.toString().trim());
  }

  public static Attribute getAttribute(String path) {
    return getAttribute(path, false);
  }

  public static Attribute getAttribute(String path, boolean onlyPublic) {
    Setting s = setting(path, onlyPublic);
    if (s.implType == IMPL_RUNTIME) {
      return access.getAccessAttribute(s);
    }
    return new Attribute(path, s.getType(), getValue(path));
  }

  public static AttributeDef getAttributeDef(String path) {
    return setting(path);
  }

  public static AttributeDef getAttributeDef(String path, boolean onlyPublic) {
    return setting(path, onlyPublic);
  }

  /**
   * The definitions of the settings below the path, or null when there are none.
   */
  public static synchronized AttributeDefList getChildAttributeDefs(String path, boolean onlyPublic) {
    // The slash keeps /server/a from matching /server/ab; the sorted map yields children in path
    // order.
    String prefix = path.endsWith("/") ? path : path + "/";
    AttributeDefList result = null;
    for (Setting s : settings.values()) {
      if (s.getName().startsWith(prefix) && !(onlyPublic && s.secret)) {
        if (result == null) {
          result = new AttributeDefList();
        }
        result.add(s);
      }
    }
    return result;
  }

  public static synchronized AttributeList getAllSetAttributes() {
    AttributeList list = new AttributeList();
    for (Setting s : settings.values()) {
      // Values as stored, without expanding ${} references, including set settings whose value is
      // null.
      if (s.set) {
        list.add(new Attribute(s.getName(), s.getType(), s.value));
      }
    }
    return list;
  }

  public static synchronized AttributeList getAllDefaultAttributes() {
    AttributeList list = new AttributeList();
    for (Setting s : settings.values()) {
      // Defaults as defined, unexpanded; runtime settings are left out because their values live
      // in NewConfigAccess.
      if (s.implType == IMPL_STORED) {
        list.add(new Attribute(s.getName(), s.getType(), s.getDefaultValue()));
      }
    }
    return list;
  }

  /**
   * Checks that the setting exists, may be changed (read-only ones only with overrideUpdateRule)
   * and that the value has its type.
   */
  public static void checkAttribute(Attribute attr, boolean overrideUpdateRule) {
    // Unknown paths throw here, and raw paths get created as a side effect.
    Setting s = setting(attr.getName());
    if (s.getUpdateRule() == RULE_READ_ONLY && !overrideUpdateRule) {
      throw new IllegalArgumentException("Server setting \"" + s.getName() + "\" is read-only");
    }
    try {
      // Converting checks the value without storing it; only number parsing can fail, since any
      // text converts to a boolean, map or string.
      convert(s, attr.getValue());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid value \"" + attr.getValue() + "\" for server setting \"" + s.getName() + "\"");
    }
  }

  /**
   * Sets the setting of the attribute's name; a null value returns it to its default. Returns
   * whether the value changed. The change token is that of the repository change that carries
   * it, if any.
   */
  public static boolean setAttribute(Attribute attr, Object changeToken, boolean overrideUpdateRule) {
    // Checking first means a rejected value leaves the setting and the file as they were.
    checkAttribute(attr, overrideUpdateRule);
    Setting s = setting(attr.getName());
    // Runtime writes go straight to NewConfigAccess and count as changed, with no event fired.
    if (s.implType == IMPL_RUNTIME) {
      access.setAccessAttribute(s, attr);
      return true;
    }
    // Old and new are read through getValue, so the comparison and the event use resolved values,
    // defaults included; setting a value equal to the default reports no change.
    Object oldValue = getValue(s.getName());
    synchronized (NewConfig.class) {
      // A null result, as from null, an empty password or a blank number, clears the override so
      // the default applies again; the file is rewritten inside the lock so two writers cannot
      // interleave.
      Object v = convert(s, attr.getValue());
      s.value = v;
      s.set = v != null;
      save();
    }
    Object newValue = getValue(s.getName());
    boolean changed = (oldValue == null) ? newValue != null : !oldValue.equals(newValue);
    if (changed) {
      // Listeners run on the caller's thread after the lock is released.
      listeners.firePropertyChange(new PropertyChangeEvent(NewConfig.class, s.getName(), oldValue, newValue));
    }
    return changed;
  }

  public static void setAttributes(AttributeList attrs, Long changeToken, boolean overrideUpdateRule) {
    // Every attribute is checked before any is set, so one bad value rejects the whole list.
    for (Iterator<?> it = attrs.iterator(); it.hasNext();) {
      checkAttribute((Attribute) it.next(), overrideUpdateRule);
    }
    for (Iterator<?> it = attrs.iterator(); it.hasNext();) {
      setAttribute((Attribute) it.next(), changeToken, overrideUpdateRule);
    }
  }

  public static boolean setBoolean(String path, boolean value, Object changeToken) {
    // Passes true for the update rule, so read-only boolean settings can be set this way.
    return setAttribute(new Attribute(path, TYPE_BOOLEAN, Boolean.valueOf(value)), changeToken, true);
  }

  /** Writes the values file again from the settings now set. */
  static synchronized void writeValues() {
    // Takes the class lock that save expects; FileRegenerator calls it to write the file again.
    save();
  }

  private static void save() {
    // Callers hold the class lock; the file is replaced by all stored settings that are set, and
    // runtime ones never reach it.
    if (valuesFile == null) {
      return;
    }
    Properties values = new Properties();
    for (Setting s : settings.values()) {
      if (s.set && s.implType == IMPL_STORED) {
        values.setProperty(s.getName(), toText(s, s.value));
      }
    }
    valuesFile.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(valuesFile)) {
      values.store(out, "Server settings set on this server; the defaults are in " + DEFS_RESOURCE);
    } catch (IOException e) {
      // A write failure is only logged, so the values in memory stay changed.
      logger.log("Cannot write " + valuesFile, e);
    }
  }

  /**
   * Listeners hear of every change; the event's property name is the setting's path.
   */
  public static void addPropertyChangeListener(PropertyChangeListener listener) {
    // Only changes made through setAttribute are announced; values loaded by init fire nothing.
    listeners.addPropertyChangeListener(listener);
  }

  public static void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.removePropertyChangeListener(listener);
  }
}
