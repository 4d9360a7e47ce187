/*
 * Calls check() in an endless loop that pauses while disabled and sleeps up to a minute between
 * checks. Enabling passes a token through a SynchronousQueue to wake a paused loop.
 */
package com.telrator.server.common.thread;

import com.telrator.common.thread.CompositeRunnable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServerCheckingThread extends CompositeRunnable {
  private long             currentWakeupTime     = 0L;
  private AtomicBoolean    enabled               = new AtomicBoolean(false);
  /**
   * With zero capacity, an offer succeeds only while the loop is blocked in take().
   */
  private BlockingQueue    queue                 = new SynchronousQueue();

  public ServerCheckingThread(String name) {
    super(name);
  }

  public void setEnabled(boolean isEnabled) {
    boolean before = this.enabled.getAndSet(isEnabled);
    // Only a false-to-true change wakes the loop; with no taker within 200 ms the token is
    // dropped.
    if (!before && isEnabled){
      try{
        queue.offer(queue, 200, TimeUnit.MILLISECONDS);
      }catch(InterruptedException ie){

      }

    }
    }

    public void checkEnabled() throws InterruptedException{
      if (this.enabled.get() == false){
        queue.take();
      }
    }


  //This method should be activated when you want the checker to check earlier at a certain time.
  public synchronized void schedule(long time){
    if (time<=currentWakeupTime){
      currentWakeupTime=time;
    }
  }

  public synchronized long getNextWakeupTime(){
    long now=System.currentTimeMillis();
    long timeToSleep=currentWakeupTime - now;
    // Past or far targets become 60000 ms, e.g. a wakeup time of 0 gives a one-minute sleep.
    if (timeToSleep <= 0 || timeToSleep > 60000L ){
       timeToSleep = 60000L;
    }
    currentWakeupTime = timeToSleep + now;
    return timeToSleep;
   }

  @Override
  public void run(){
    while(true){
        try{
          // An interrupt while paused ends the loop; one during sleep is swallowed and check()
          // still runs.
          checkEnabled();
        }catch(InterruptedException ie){
          return;
        }
        try{
        Thread.sleep(getNextWakeupTime());
        }catch(InterruptedException ie){}
        check();
      }
    }

  public abstract void check();
  }
