/*
 * Imports cache settings and schedules from an archive XML stream whose root element must be
 * archiveCachesAndSchedules. readCaches only scans the root's cache children and collects the
 * paths of the enabled ones. decodeSchedules walks the same children and hands each cache element
 * to decodeCache and each schedule element to decodeSchedule, which write straight to the
 * repository through the given connection. Both decoders report bad or unresolvable elements by
 * appending WMessage entries to one shared list and returning early, so one bad element does not
 * stop the rest. Resource paths are remapped through the change info's relocations before any
 * lookup.
 */
package com.telrator.server.api.core;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.api.Schedule;
import com.telrator.common.api.ScheduleWithRecurrenceRestriction;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.archive.UnclosableInputStream;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Domain;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.User;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamReader;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Archive/importing of cache and schedule configurations via xml stream.
 */
public class ArchiveSchedulesCoder
      implements ArchiveConstants
{
   /**
    * Shared by all methods; every WMessage added by the decoders is also written here at debug
    * level.
    */
   static Logger logger = Logger.getLogger(ArchiveSchedulesCoder.class.getName());

   /**
    * Reads the cache configuration from the stream and extracts the enabled cached resource paths and returns in a Set.
    * This does a quick read of the stream returning the cached resources.
    *
    * @param is Input stream with XML in it.
    * @return Set of cached resource paths.
    * @throws Exception if an error occurs.
    */
   public static Set<Path> readCaches(InputStream is)
   throws Exception
   {
      XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(is));
      // The first call moves to the root element. An empty document and a root with any other name
      // both give an empty result. Collections.EMPTY_SET is immutable, so callers must not add to
      // the returned set in those cases.
      if (!reader.firstChildElement())   // caches
         return Collections.EMPTY_SET;

      if (!"archiveCachesAndSchedules".equals(reader.getName()))
         return Collections.EMPTY_SET;

      Set<Path> out = new HashSet<>();
      // Only direct children of the root are visited, and any element not named cache is skipped.
      // Repeated resources collapse into one entry because the result is a HashSet.
      for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
      {
         String name = reader.getName();
         if (name.equals("cache"))
         {
            String resourceString = reader.getAttributeValue("resource");
            // A cache counts as enabled only when the attribute equals "true" in any letter case.
            // A missing attribute or any other value leaves it out of the set.
            boolean enabled = "true".equalsIgnoreCase(reader.getAttributeValue("enabled"));
            if (enabled)
               out.add(new Path(resourceString));
         }
      }

      return out;
   }

   /**
    * Decode the schedules and caching from the stream.
    *
    * @param repoConn       Archive repository connection.
    * @param is             Input Stream containing the metadata.
    * @param settings       Settings.
    * @param changeInfo     Change information for updating archive.
    * @param includeCaching Flag indicating if cache configurations and cache refresh schedules are imported.
    * @return List of messages from decoding.
    * @throws Exception on error.
    */
   public static List decodeSchedules(final RepositoryConnection repoConn, InputStream is,
         final Map settings, final ArchiveChangeInfo changeInfo, boolean includeCaching)
   throws Exception
   {
      // Raw list of WMessage entries, returned to the caller even when nothing could be imported.
      List messages = new ArrayList();

      XmlReader reader = new StreamReader(null, null, new UnclosableInputStream(is));
      // An empty stream and a wrong root element both yield the same single error message, and
      // nothing is written to the repository.
      if (!reader.firstChildElement())   // archive cache
      {
         messages.add(new WMessage(1, 102, -1,
                     ApiResources.getBundleMessage(9902061, new Object[] { "schedule" })));
         return messages;
      }

      if (!"archiveCachesAndSchedules".equals(reader.getName()))
      {
         messages.add(new WMessage(1, 102, -1,
                     ApiResources.getBundleMessage(9902061, new Object[] { "schedule" })));
         return messages;
      }

      // Children are handled in document order, and each one is applied to the repository as soon
      // as it is decoded, so earlier elements stay imported even if a later one throws.
      for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
      {
         String name = reader.getName();
         if (name.equals("cache"))
         {
            // When includeCaching is false, cache elements are skipped entirely. The same flag is
            // passed to decodeSchedule, which then also drops cacheRefresh schedules.
            if (includeCaching)
               decodeCache(reader, repoConn, settings, changeInfo, includeCaching, messages);
         }
         else if (name.equals("schedule"))
         {
            decodeSchedule(reader, repoConn, settings, changeInfo, includeCaching, messages);
         }
         else if (name.equals("packageFormatVersion"))  // read the version
         {
            // The version text is consumed and discarded, and no check is made on it. Child
            // elements with any other name are ignored without a message.
            reader.getAllCharacters();
         }
      }

      return messages;
   }

   /**
    * Expects the reader to be positioned on a cache element. It validates the attributes, resolves
    * the remapped resource with two lookups and resolves an owner. It then sets the cache flags
    * and storage through CacheApi, or adds a message and returns with nothing changed.
    */
   private static void decodeCache(final XmlReader reader, final RepositoryConnection repoConn,
         Map settings, final ArchiveChangeInfo changeInfo, boolean dataSources, List messages)
   throws Exception
   {
      String resourceString = reader.getAttributeValue("resource");
      String domain = reader.getAttributeValue("domain");
      String userName = reader.getAttributeValue("user");
      String typeString = reader.getAttributeValue("type");

      // All four attributes are required. The message lists each attribute name beside its value,
      // null for the missing ones, and the element is skipped.
      if (resourceString == null || domain == null || userName == null || typeString == null)
      {
         String message = ApiResources.getBundleMessage(9902027,
                     new Object[] { "<cache>",
                           "resource", resourceString,
                           "domain", domain,
                           "user", userName,
                           "type", typeString });
         messages.add(new WMessage(1, 102, -1, message));
         logger.debug(message);
         return;
      }

      int type = cacheTypeNameToType(typeString);
      String tableResourceString = null;
      // Only type 3 requires a databaseTable attribute. Without it, the element is skipped before
      // any lookup.
      if (type == 3)
      {
         tableResourceString = reader.getAttributeValue("databaseTable");
         if (tableResourceString == null)
         {
            String message = ApiResources.getBundleMessage(9902028);
            messages.add(new WMessage(1, 102, -1, message));
            logger.debug(message);
            return;
         }
      }
      // Same rule as readCaches: only a case-insensitive "true" enables the cache.
      boolean enabled = "true".equalsIgnoreCase(reader.getAttributeValue("enabled"));

      Path resourcePath = new Path(resourceString);
      // Remapping happens before lookup, so a resource moved by the import's relocations is found
      // at its new path.
      resourcePath = ArchiveMetadataCoderUtil.remapPath(resourcePath, changeInfo.getRelocates(),
            (short) 0, null);

      // The first lookup detects a resource that is not there, which is reported on its own. The
      // second lookup passes an extra access argument, and any Throwable it raises is reported as
      // a separate message, after which the element is skipped.
      Resource resource = repoConn.getResource(resourcePath, (short) 2);
      if (resource == null)
      {
         String message = ApiResources.getBundleMessage(9902029,
                     new Object[] { resourceString });
         messages.add(new WMessage(1, 201, -1, message));
         logger.debug(message);
         return;
      }
      try
      {
         resource = repoConn.getResource(resourcePath, (short) 2, 2);
      }
      catch (Throwable ex)
      {
         String message = ApiResources.getBundleMessage(9902030,
                     new Object[] { resourceString });
         messages.add(new WMessage(1, 107, -1, message));
         logger.debug(message);
         return;
      }

      User user = null;
      AuthorizationManager authMgr = (AuthorizationManager)
            AuthorizationManager.Provider.getInstance();
      // With right 40, the domain and user named in the archive are looked up. If either is
      // missing, a warning is added and the user from getUser(-1975) takes its place. Without the
      // right, the user tied to the current thread is used.
      if (authMgr.hasEffectiveRight(repoConn, 40))
      {
         Domain d = repoConn.getDomain(domain);
         if (d != null)
            user = d.getUser(userName);
         if (user == null)
         {
            String message = ApiResources.getBundleMessage(
                  9902031,
                  new Object[] { resourceString, domain, userName });
            messages.add(new WMessage(2, 204, -1, message));
            logger.debug(message);

            user =  repoConn.getUser(-1975);
         }
      }
      else   // use this user as owner for all
         user = Archive.getUserInThread(repoConn);

      // These stay null or -1 unless a databaseTable attribute was read, which selects the
      // data-source storage branch below.
      int tableId = -1;
      Path tablePath = null;
      Path sourcePath = null;
      if (tableResourceString != null)
      { 
         // The table path is remapped like the resource path. A missing table adds a warning and
         // returns before any cache setting is touched. Otherwise, the table's data source is
         // looked up by id to get the source path.
         tablePath = new Path(tableResourceString);
         tablePath = ArchiveMetadataCoderUtil.remapPath(tablePath, changeInfo.getRelocates(),
               (short) 0, null);
         Resource table = repoConn.getResource(tablePath, (short) 2);
         if (table == null)
         {
            String message = ApiResources.getBundleMessage(
                  9902032,
                  new Object[] { tableResourceString });
            messages.add(new WMessage(2, 204, -1, message));
            logger.debug(message);
            return;
         }
         tableId = table.getId();
         int dsId = table.getDatasourceId();
         Resource ds = repoConn.getResource(dsId);
         sourcePath = ds.getPath();
      }

      // The configured and enabled flags are set first, then storage. With a table, storage
      // becomes DATA_SOURCE with a single target keyed "result". For example, databaseTable
      // "/shared/t1", relocated to "/new/t1", stores result -> "/new/t1". Without a table, storage
      // is AUTOMATIC.
      CacheApi.setCacheConfigured(resource, true);
      CacheApi.setCacheEnabled(resource, enabled);
      if (tablePath != null)
      {
         CacheApi.setStorageType(resource, "DATA_SOURCE");
         CacheApi.setStorageSource(resource, sourcePath.toString());
         Map m = new HashMap();
         m.put("result", tablePath.toString());
         CacheApi.setStorageTargets(resource, m);
      }
      else
         CacheApi.setStorageType(resource, "AUTOMATIC");

      if (logger.isDebug())
         logger.debug("Imported cache configuration for: " + resourcePath);
   }

   /**
    * Expects the reader on a schedule element. It checks the attributes and ownership, builds a
    * Schedule and module values from the child elements, and resolves and checks access to the
    * target resource. It then creates or updates the trigger or attributes that fit the module
    * name. Every validation failure adds a message and returns with nothing written.
    */
   private static void decodeSchedule(XmlReader reader, final RepositoryConnection repoConn,
         Map settings, final ArchiveChangeInfo changeInfo, boolean dataSources, List messages)
   throws Exception
   {
      String resourceString = reader.getAttributeValue("resource");
      String domain = reader.getAttributeValue("domain");
      String userName = reader.getAttributeValue("user");
      String moduleName = reader.getAttributeValue("module");
      String action = reader.getAttributeValue("action");

      // All five attributes are required. Missing ones are listed with null values in the message,
      // and the schedule is skipped.
      if (resourceString == null || domain == null || userName == null || moduleName == null || action == null)
      {
         String message = ApiResources.getBundleMessage(9902033,
                     new Object[] { "schedule",
                           "resource", resourceString,
                           "domain", domain,
                           "user", userName,
                           "module", moduleName,
                           "action", action });
         messages.add(new WMessage(1, 102, -1, message));
         logger.debug(message);
         return;
      }

      // Cache refresh schedules are dropped without any message when caching is excluded from the
      // import.
      if (moduleName.equals("cacheRefresh") && !dataSources)
         return;

      // Without right 40, a resourceExecution schedule is imported only if its domain and user
      // names exactly match the current thread's user. The comparison is case-sensitive, and a
      // skipped schedule is only logged at debug level, never reported as a message.
      User u = Archive.getUserInThread(repoConn);
      if (moduleName.equals("resourceExecution") &&
            !AuthorizationManager.Provider.getInstance().hasEffectiveRight(repoConn,
                  40))
      {
         if (!u.getDomain().getName().equals(domain) || !u.getName().equals(userName))
         {
            // Skip import of execution schedules owned by other users.
            if (logger.isDebug())
               logger.debug("Skipping import of execution of '" + resourceString +
                     "' because it is owned by another user: " + domain + "." + userName);
            return;
         }
      }

      String enabledString = reader.getAttributeValue("enabled");
      String recipient = reader.getAttributeValue("recipient");

      Schedule schedule = null;
      Path resourcePath = new Path(resourceString);
      resourcePath = ArchiveMetadataCoderUtil.remapPath(resourcePath, changeInfo.getRelocates(),
            (short) 0, null);
      // Parsed once here. A one-time timer that has already fired may later turn it off.
      boolean enabled = "true".equalsIgnoreCase(enabledString);

      // Every moduleValue is stored by name, and a later value with the same name overwrites an
      // earlier one. Only Preview and duration are acted on below.
      HashMap otherInfo = new HashMap();
      boolean reportOnly = false;
      Integer duration = null;
      // Each timer child replaces the schedule built so far, so the last timer wins. If there is
      // no timer, schedule stays null. Children other than timer and moduleValue are ignored.
      for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
      {
         String name = reader.getName();
         if (name.equals("timer"))
         {
            String typeName = reader.getAttributeValue("type");
            String startString = reader.getAttributeValue("startTime");

            // A timer without type or startTime abandons the whole schedule, not just that timer.
            if (typeName == null || startString == null)
            {
               String message = ApiResources.getBundleMessage(
                           9902033,
                           new Object[] { "<timer>",
                                 "type", typeName,
                                 "startTime", startString });
               messages.add(new WMessage(1, 102, -1, message));
               logger.debug(message);
               return;
            }

            String endString = reader.getAttributeValue("endTime");
            String refString = reader.getAttributeValue("referenceTime");
            String freqString = reader.getAttributeValue("frequency");
            String fromTimeInADayString = reader.getAttributeValue("fromTimeInADay");
            String endTimeInADayString = reader.getAttributeValue("endTimeInADay");
            String recurringDayString = reader.getAttributeValue("recurringDay");
            boolean fired = "true".equalsIgnoreCase(reader.getAttributeValue("alreadyFired"));

            // Parse failures here and in the later parseLong, parseInt and Integer calls are not
            // caught. They propagate out of decodeSchedules and end the whole import.
            long start = Long.parseLong(startString);

            // A one-time timer passes 0L and 0 as its second and third arguments. The three
            // day-window attributes are used only when all are present.
            if (typeName.equals("once")) // then just create it w/ start time passed in
            {
               if (fromTimeInADayString != null && endTimeInADayString != null && recurringDayString != null)
               {
                  schedule = new ScheduleWithRecurrenceRestriction(start, 0L, 0,
                        Long.parseLong(fromTimeInADayString), Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
               }
               else
               {
                  schedule = new ScheduleWithRecurrenceRestriction(start, 0L, 0);
               }
               // A one-time timer that has already fired is imported disabled. For example,
               // enabled="true" with alreadyFired="true" gives false.
               enabled = enabled && !fired;
            }
            else // recurring
            {
               // A recurring timer also needs endTime, frequency and referenceTime. A missing one
               // abandons the schedule, and the message lists all five timer values.
               if (endString == null || freqString == null || refString == null)
               {
                  String message = ApiResources.getBundleMessage(
                              9902033,
                              new Object[] { "<timer>",
                                    "type", typeName,
                                    "startTime", startString,
                                    "endTime", endString,
                                    "referenceTime", refString,
                                    "frequency", freqString });
                  messages.add(new WMessage(1, 102, -1, message));
                  logger.debug(message);
                  return;
               }

               int freq = Integer.parseInt(freqString);
               long end = Long.parseLong(endString);

               // The restricted form needs all three day-window attributes. If any one is absent,
               // the plain form is built and the other two are dropped.
               if (fromTimeInADayString != null && endTimeInADayString != null && recurringDayString != null)
               {
                  // Minute and hour frequencies are scaled before the call: frequency 15 of type
                  // minute passes 900, and 2 of type hour passes 7200. Day, week, month and year
                  // pass the raw frequency plus codes 2 to 5. An unrecognised type name sets
                  // nothing, leaving any earlier timer's schedule or null.
                  if (typeName.equals("minute"))
                     schedule = new ScheduleWithRecurrenceRestriction(
                           start, Long.parseLong(endString), freq * 60, Long.parseLong(fromTimeInADayString),
                           Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
                  else if (typeName.equals("hour"))
                     schedule = new ScheduleWithRecurrenceRestriction(
                           start, Long.parseLong(endString), freq * 3600, Long.parseLong(fromTimeInADayString),
                           Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
                  else if (typeName.equals("day"))
                     schedule = new ScheduleWithRecurrenceRestriction(
                           start, Long.parseLong(endString), freq, 2, Long.parseLong(fromTimeInADayString),
                           Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
                  else if (typeName.equals("week"))
                     schedule = new ScheduleWithRecurrenceRestriction(
                           start, Long.parseLong(endString), freq, 3, Long.parseLong(fromTimeInADayString),
                           Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
                  else if (typeName.equals("month"))
                     schedule = new ScheduleWithRecurrenceRestriction(
                           start, Long.parseLong(endString), freq, 4, Long.parseLong(fromTimeInADayString),
                           Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
                  else if (typeName.equals("year"))
                     schedule = new ScheduleWithRecurrenceRestriction(
                           start, Long.parseLong(endString), freq, 5, Long.parseLong(fromTimeInADayString),
                           Long.parseLong(endTimeInADayString), Integer.parseInt(recurringDayString));
               }
               else
               {
                  // Same type mapping as above, without the day-window arguments.
                  if (typeName.equals("minute"))
                     schedule = new ScheduleWithRecurrenceRestriction(start, Long.parseLong(endString), freq * 60);
                  else if (typeName.equals("hour"))
                     schedule = new ScheduleWithRecurrenceRestriction(start, Long.parseLong(endString), freq * 3600);
                  else if (typeName.equals("day"))
                     schedule = new ScheduleWithRecurrenceRestriction(start, Long.parseLong(endString), freq, 2);
                  else if (typeName.equals("week"))
                     schedule = new ScheduleWithRecurrenceRestriction(start, Long.parseLong(endString), freq, 3);
                  else if (typeName.equals("month"))
                     schedule = new ScheduleWithRecurrenceRestriction(start, Long.parseLong(endString), freq, 4);
                  else if (typeName.equals("year"))
                     schedule = new ScheduleWithRecurrenceRestriction(start, Long.parseLong(endString), freq, 5);
               }
            }
         }
         else if (name.equals("moduleValue"))
         {
            // A moduleValue without a name abandons the whole schedule.
            String key = reader.getAttributeValue("name");
            if (key == null)
            {
               String message = ApiResources.getBundleMessage(
                           9902035,
                           new Object[] { "<resourceValue>",
                                 "name", key });
               messages.add(new WMessage(1, 102, -1, message));
               logger.debug(message);
               return;
            }
            // The element's text is the value. Preview enables report-only mode only for exactly
            // "T". The duration value must parse as an integer.
            String value = reader.getAllCharacters();
            otherInfo.put(key, value);
            if (key.equals("Preview"))
               reportOnly = value.equals("T");
            else if (key.equals("duration"))
               duration = new Integer(value);
         }
      }

      // resourceExecution first looks the resource up with type 2 and falls back to type 3 when
      // that finds nothing. The two data-source modules use type 8, and all other modules use type
      // 2.
      short metaType = 2;
      Resource resource = null;
      if (moduleName.equals("resourceExecution"))
      {
         resource = repoConn.getResource(resourcePath, metaType);
         if (resource == null)
            metaType = 3;
      }
      else if (moduleName.equals("dataSourceIntrospection") ||
                  moduleName.equals("offlineDataSampling"))
         metaType = 8;

      // A resource still not found under the chosen type adds an error naming the module and the
      // remapped path.
      resource = repoConn.getResource(resourcePath, metaType);
      if (resource == null)
      {
         String message = ApiResources.getBundleMessage(9902036,
                     new Object[] { moduleName, resourcePath.toString() });
         messages.add(new WMessage(1, 201, -1, message));
         logger.debug(message);
         return;
      }
      try
      {
         // resourceExecution checks access with 1 and all other modules with 2. A Throwable from
         // the lookup is reported as a message and ends this schedule.
         int priv = 2;
         if (moduleName.equals("resourceExecution"))
            priv = 1;
         resource = repoConn.getResource(resourcePath, metaType, priv);
      }
      catch (Throwable ex)
      {
         String message = ApiResources.getBundleMessage(9902037,
                     new Object[] { resourceString });
         messages.add(new WMessage(1, 107, -1, message));
         logger.debug(message);
         return;
      }

      User user = null;
      AuthorizationManager authMgr = (AuthorizationManager)
            AuthorizationManager.Provider.getInstance();
      // Owner resolution follows decodeCache: with right 40, an archived owner that does not exist
      // gets a warning and the user from getUser(-1975). Without the right, the current thread's
      // user is used.
      if (authMgr.hasEffectiveRight(repoConn, 40))
      {
         Domain d = repoConn.getDomain(domain);
         if (d != null)
            user = d.getUser(userName);
         if (user == null)
         {
            String message = ApiResources.getBundleMessage(
                  9902038,
                  new Object[] { resourceString, domain, userName });
            messages.add(new WMessage(2, 204, -1, message));
            logger.debug(message);

            user =  repoConn.getUser(-1975);
         }
      }
      else   // use this user as owner for all
         user = Archive.getUserInThread(repoConn);

      if (moduleName.equals("resourceExecution"))
      {
         // The parent folder is checked with its own access lookup, because the trigger is created
         // inside it. A failure reports the folder path, not the resource path.
         Container folder = (Container) resource.getParent();
         // check if target exists and permission
         try
         { //getResource throws Exception if resource does not exist or I don't have permission
            repoConn.getResource(folder.getPath(), folder.getType(), 2);
         }
         catch (Throwable ex)
         {
            String message = ApiResources.getBundleMessage(9902037,
                        new Object[] { folder.getPath().toString() });
            messages.add(new WMessage(1, 107, -1, message));
            logger.debug(message);
            return;
         }

         // check if trigger exists
         String newName = resource.getName() + "-Schedule-For-" + userName;
         // The trigger name joins the resource name and archived user. For example, resource
         // "orders" and user "admin" give "orders-Schedule-For-admin". An existing trigger with
         // that name is reused, so importing again overwrites it rather than adding another.
         Trigger trigger = (Trigger) folder.getMetadata(newName, (short) 12);
         if (trigger == null)
            trigger = (Trigger) folder.createMetadata(newName,
                  (short) 12, (short) 0);
         // The schedule is set even when it is null, which happens when the element had no timer
         // child.
         trigger.setEnabled(enabled);
         trigger.setConditionType("TIMER");
         trigger.setConditionSchedule(schedule);

         // The action is rebuilt from scratch as an email. TO is the recipient attribute, which
         // may be null, and it carries a fixed subject, the resource path, its type string and a
         // summary flag.
         trigger.setActionType("EMAIL");
         Map actionDef = new HashMap();
         actionDef.put("TO", recipient);
         actionDef.put("SUBJECT", "Scheduled Execution Results");
         actionDef.put("PATH", resource.getPath().toString());
         actionDef.put("TYPE", ConvertApi.convertMetadataTypeToTypeString(resource.getType()));
         actionDef.put("SUMMARY", Boolean.TRUE);
         trigger.setActionDefinition(actionDef);

         if (logger.isDebug())
            logger.debug("Imported scheduled item: " + trigger.getPath().toString());
      }
      else if (moduleName.equals("dataSourceIntrospection"))
      {
         // Here the existing action definition is kept, and only TO and NO_COMMIT are overwritten.
         // NO_COMMIT follows Preview, so "T" gives TRUE and anything else gives FALSE.
         Container ds = (Container) resource;
         Trigger trigger = DataSourceApi.getDataSourceReintrospectTrigger(repoConn, ds.getPath(), true);
         trigger.setEnabled(enabled);
         trigger.setConditionSchedule(schedule);
         Map actionDef = trigger.getActionDefinition();
         actionDef.put("TO", recipient);  //overwrite exisitng
         if (reportOnly)
            actionDef.put("NO_COMMIT", Boolean.TRUE);  //overwrite exisitng
         else
            actionDef.put("NO_COMMIT", Boolean.FALSE);  //overwrite exisitng
         trigger.setActionDefinition(actionDef);

         if (logger.isDebug())
            logger.debug("Imported reintrospect item: " + trigger.getPath().toString());
      }
      else if (moduleName.equals("cacheRefresh"))
      {
         // Cache refresh differs from the other modules: when there is no timer or the schedule is
         // disabled, the trigger is deleted instead of being stored as disabled.
         Trigger trigger = CacheApi.getResourceCacheTrigger(repoConn, resource, true);
         if (schedule == null || !enabled)
            trigger.delete();
         else
         {
            trigger.setEnabled(enabled);
            trigger.setConditionSchedule(schedule);

            if (logger.isDebug())
               logger.debug("Imported cache refresh item: " + trigger.getPath().toString());
         }
      }
      else if (moduleName.equals("offlineDataSampling"))
      {
         Container ds = (Container) resource;
         // The duration stays null unless a duration moduleValue was present.
         ds.setAttribute("offlineEnabled", enabled ? Boolean.TRUE : Boolean.FALSE);
         ds.setAttribute("offlineDuration", duration);

         // OfflineConfigData holds comma-separated URL-encoded names, each decoded into
         // offlineResources. For example, "a%2Cb,c" becomes ["a,b", "c"]. StringTokenizer skips
         // empty tokens, so "a,,b" yields two names. The raw attribute is then cleared, leaving
         // only the list.
         String colsString = (String) ds.getAttribute("OfflineConfigData");
         if (colsString != null)
         {
            List cols = new ArrayList();
            StringTokenizer t = new StringTokenizer(colsString, ",");
            while (t.hasMoreElements())
            {
               String token = t.nextToken();
               cols.add(URLDecoder.decode(token));
            }
            ds.setAttribute("offlineResources", cols);
         }
         else
            ds.setAttribute("offlineResources", new ArrayList());
         ds.clearAttribute("OfflineConfigData");

         // The statistics trigger gets the same enabled flag and schedule as the offline
         // attributes set above.
         Trigger trigger = StatisticsApi.getResourceStatsTrigger(ds, true);
         trigger.setEnabled(enabled);
         trigger.setConditionSchedule(schedule);

         if (logger.isDebug())
            logger.debug("Imported statistics item: " + trigger.getPath().toString());
      }
   }

   private static String cacheTypeToTypeName(int id)
   {
      return "unknown";
   }

   private static int cacheTypeNameToType(String name)
   {
      return -1;
   }
}
