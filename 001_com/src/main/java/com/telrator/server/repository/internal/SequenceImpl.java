package com.telrator.server.repository.internal;

import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;

/**
 * Values are served from a block reserved in the repository. Once a block is reserved, the
 * repository holds the first value past it, so the repository is written once per blockSize
 * values.
 */
public class SequenceImpl implements Sequence {
	String name;
    int blockSize = 1000;
    
    int remaining;
    long nextValue;
    
    public SequenceImpl(String name, long nextValue, int blockSize,boolean create){
       	this.name = name;
		this.nextValue = nextValue;
		this.blockSize = blockSize;
		
		if (create){
			//Create sequence
			RepositoryImpl r = (RepositoryImpl) RepositoryManager.Provider.getInstance().getRepository();
            // With blockSize 1, remaining stays 0, so every value writes the repository.
            if (blockSize == 1){
                //We are going to go to the DB every time, so always keep nextvalue set to what was last inserted
                r.createSequence(name, nextValue);  
                remaining = 0;
            }
            else{
                //Set the next value to be the next block from where we are starting
                r.createSequence(name,nextValue + blockSize);
    			remaining = blockSize;
            }
		}			
	}
	
	public String getName() {
		return name;
	}
		
	public long getNextValue() {
		synchronized (this){
			return getNextValueInternal();
			
		}
	}
	private long getNextValueInternal(){
		if (remaining == 0){
			RepositoryImpl r = (RepositoryImpl) RepositoryManager.Provider.getInstance().getRepository();

			//Reserve the next block
			r.updateSequence(name, nextValue + blockSize);
			remaining = blockSize;
		}
		remaining--;
		return nextValue++;
	}
     public void getNextValues(long[] values) {
         synchronized (this){ 
             for (int i = 0; i < values.length; i++){
                 values[i] = getNextValueInternal();
             }
         }
    }
	 public synchronized long peekNext() {
		return nextValue;	
	}
	
     @SuppressWarnings("unused")
    public void setBlockSize(int blockSize){
         synchronized (this){ 
             this.blockSize = blockSize;
         }
    }
    public void setCurrentValue(long value) {
        synchronized (this){ 
            //Adjust nextValue by difference in value to current value
            long diff = value + 1 - this.nextValue;
            if (diff != 0){
                //Adjust next value by same difference
                nextValue += diff;
                RepositoryImpl r = (RepositoryImpl) RepositoryManager.Provider.getInstance().getRepository();
                r.updateSequence(name, nextValue);
                remaining = 0;
            }
        }
    }
    public synchronized long getCurrentValue() {
        return nextValue - 1;
    }
}
