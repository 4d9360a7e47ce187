package com.telrator.server.repository;

import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.TypeSubtypePair;

/**
 * Abstract repository change listener that supports startup and shutdown methods. Subclasses override the
 * <code>handleChangeEvent</code> method to handle change events.
 */
public abstract class LifecycleRepositoryChangeListener
   implements RepositoryChangeListener
{
   /**
    * Read and written only inside synchronized methods, so start, shutdown and changeEvent see one
    * consistent state.
    */
   private boolean isStarted;
   private TypeSubtypePair[] typeSubtypes;
   private int eventTypes;
   private String name;

   public LifecycleRepositoryChangeListener(final short metadataType,
                                            final short metadataSubtype,
                                            final int eventTypes,
                                            final String name)
   {
      // Wraps the single type/subtype pair in an array, so both constructors register in the same
      // form.
      this.typeSubtypes = new TypeSubtypePair[] { new TypeSubtypePair(metadataType, metadataSubtype) };
      this.eventTypes = eventTypes;
      this.name = name;
   }// LifecycleRepositoryChangeListener

   public LifecycleRepositoryChangeListener(final int eventTypes,
                                            final String name,
                                            final TypeSubtypePair... typeSubtypePairs)
   {
      // The varargs array is stored by reference. Passing no pairs leaves an empty array.
      this.typeSubtypes = typeSubtypePairs;
      this.eventTypes = eventTypes;
      this.name = name;
   }// LifecycleRepositoryChangeListener

   public synchronized void start()
   {
      // Registers only on the first start, so repeated calls do not register the listener twice.
      if(!isStarted) {
         RepositoryManager.Provider.getInstance().getRepository()
               .registerChangeListener(this, eventTypes, name, typeSubtypes);
         isStarted = true;
      }
   }// start

   public synchronized void shutdown()
   {
      if(isStarted) {
         // The flag is cleared before unregistering, so if unregisterChangeListener throws, events
         // are still ignored.
         isStarted = false;
         RepositoryManager.Provider.getInstance().getRepository()
               .unregisterChangeListener(this);
      }
   }// shutdown

   /**
    * Forwards the change event to <code>handleChangeEvent</code>. If the listener is not started, the
    * <code>handleChangeEvent</code> method is not called.
    * @param events the event types that have occurred
    * @param ids the ids of the resources that were changed
    * @param before connection with the repository state before the change
    * @param after connection with the repository state after the change
    * @param configAttributes configuration attributes of the change
    */
   public final synchronized void changeEvent(final short[] events,
                                              final int[] ids,
                                              final RepositoryConnection before,
                                              final RepositoryConnection after,
                                              final AttributeList configAttributes)
   {
      // Events are dropped while the listener is not started. Because changeEvent is final,
      // subclasses cannot skip this check, and synchronized serialises handling with start and
      // shutdown.
      if(!isStarted)
         return;
      handleChangeEvent(events, ids, before, after, configAttributes);
   }// changeEvent

   /**
    * Subclasses should override this method to perform repository operations during a change event.
    * @param events the event types that have occurred
    * @param ids the ids of the resources that were changed
    * @param before connection with the repository state before the change
    * @param after connection with the repository state after the change
    * @param configAttributes configuration attributes of the change
    */
   @SuppressWarnings("unused")
   public void handleChangeEvent(final short[] events,
                                 final int[] ids,
                                 final RepositoryConnection before,
                                 final RepositoryConnection after,
                                 final AttributeList configAttributes)
   {
   }

}// class LifecycleRepositoryChangeListener
