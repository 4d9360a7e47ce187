/*
 * Holds one lock record, made up of the locked resource id, the owner id and a lock time. All
 * three are fixed at construction and have no setters.
 */
package com.telrator.server.repository;

public class LockState {
   private int resourceId;
   private int ownerId;
   private long time;

   public LockState(int resourceId, int owner, long time) {
      this.resourceId = resourceId;
      this.ownerId = owner;
      this.time = time;
   }// LockState

   public int getOwnerId() {
      return ownerId;
   }// getOwnerId

   public int getResourceId() {
      return resourceId;
   }// getResourceId

   public long getLockTime() {
      return time;
   }// getLockTime

   /**
    * Two states are equal only when the resource, owner and time all match, so the same resource
    * and owner with a different time are not equal.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj instanceof LockState) {
         LockState lockState = (LockState) obj;
         return (lockState.resourceId==resourceId && lockState.ownerId==ownerId && lockState.time==time);
      }
      return false;
   }

}// class LockState
