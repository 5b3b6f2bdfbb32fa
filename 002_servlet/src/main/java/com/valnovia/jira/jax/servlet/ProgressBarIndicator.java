/*
 * Keeps per-key progress records for running jobs in a process-wide singleton, so one thread can
 * write sizes and a zip file name under a key while others read them back. Each record is an inner
 * IndicatorData holding a file name, an index value, and total and current sizes. The put methods
 * create a record on first use through findIndicatorData; getIndicatorData and getAllFilesName
 * read records, and removeIndicatorData drops and clears one. The number of live records is what
 * getNumberOfActiveExtraction reports. The map is created lazily and is touched only from methods
 * synchronized on the instance.
 */
package com.valnovia.jira.jax.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProgressBarIndicator{

	/**
	 * Sentinel for an index that has not been set. It is both the initial value and the value that
	 * dispose restores.
	 */
	public static final double NULL				= -2D;
	
	/**
	 * Maps each progress bar key to its record; getIndicatorHashMap creates it on first access.
	 */
	private HashMap<String,IndicatorData> indicatorHashMap = null;
	/**
	 * Shared instance, guarded by the class lock that both the static synchronized getter and
	 * dispose use.
	 */
	private static ProgressBarIndicator progressBarIndicator = null;
	
	//==========================================================================================
	//==========================================================================================
	/**
	 * This is dispose method for {@link ProgressBarIndicator} which will make this object
	 * susceptible for GC i.e. Garbage Collector.
	 *
	 */
	public void dispose(){
		synchronized(ProgressBarIndicator.class){
			// Only the static reference is cleared. The old instance and its map stay usable by
			// anyone still holding them, and the next getProgressBarIndicatorInstance call builds
			// a new, empty instance.
			progressBarIndicator = null;
		}
	}//close method dispose
	//==========================================================================================
	//==========================================================================================
	public static synchronized ProgressBarIndicator getProgressBarIndicatorInstance(){
		
		// The check and the creation happen under the class lock, so concurrent first calls
		// receive the same instance.
		if(progressBarIndicator==null){
			progressBarIndicator = new ProgressBarIndicator();
		}//close if 
		
		return progressBarIndicator;
	}//close method getProgressBarIndicatorInstance
	//==========================================================================================
	//==========================================================================================
	public synchronized void removeIndicatorData(final String progressBarKey){

		// A missing key does nothing. The removed record's name and index are cleared but its
		// sizes are kept, which a caller still holding that record will see.
		IndicatorData indicatorData = (getIndicatorHashMap().containsKey(progressBarKey))?getIndicatorHashMap().remove(progressBarKey):null;
		if(indicatorData!=null){
			indicatorData.dispose();
			indicatorData = null;
		}//close if
	}//close method removeIndicatorData
	//==========================================================================================
	//==========================================================================================
	public void putTotalSize(String progressBarKey, long totalSize){
		
		// Creates the record if the key is new, so any put call registers the key and raises the
		// active count. Only the lookup is locked; the setter runs after the lock is released.
		IndicatorData indicatorData = findIndicatorData(progressBarKey);
		indicatorData.setTotalSize(totalSize);
	}//close method putTotalSize
	//==========================================================================================
	//==========================================================================================
	public void putCurrentSize(String progressBarKey, long currentSize){
		
		IndicatorData indicatorData = findIndicatorData(progressBarKey);
		indicatorData.setCurrentSize(currentSize);
	}//close method putCurrentSize
	//==========================================================================================
	//==========================================================================================
	public void putZipFileName(String progressBarKey, String zipFileName){
		
		IndicatorData indicatorData = findIndicatorData(progressBarKey);
		indicatorData.setZipFileName(zipFileName);
	}//close method putZipFileName
	//==========================================================================================
	//==========================================================================================
	public synchronized IndicatorData getIndicatorData(final String progressBarKey){
		// Returns null for an unknown key; unlike the put methods, it never creates a record.
		return getIndicatorHashMap().get(progressBarKey);
	}//close method getIndicatorData
	//==========================================================================================
	//==========================================================================================
	public synchronized int getNumberOfActiveExtraction(){
		// Counts every record, including one created only by a putTotalSize or putCurrentSize call
		// that has no file name yet.
		return getIndicatorHashMap().size();
	}//close method getNumberOfActiveExtraction
	//==========================================================================================
	//==========================================================================================
	private HashMap<String,IndicatorData> getIndicatorHashMap(){

		// Not synchronized itself. Every caller is a synchronized instance method, so lazy
		// creation and all map access happen under the instance lock.
		if(this.indicatorHashMap==null)
			this.indicatorHashMap = new HashMap<String,IndicatorData>();

		return this.indicatorHashMap;
	}//close method getIndicatorHashMap
	//==========================================================================================
	//==========================================================================================
	private synchronized IndicatorData findIndicatorData(String progressBarKey){
		
		// A key with no record gets a fresh IndicatorData (name null, index NULL, sizes 0), stored
		// before it is returned, so repeated calls for the same key share one record.
		IndicatorData indicatorData = (getIndicatorHashMap().containsKey(progressBarKey))?getIndicatorHashMap().get(progressBarKey):null;
		if(indicatorData==null){
			indicatorData = new IndicatorData();
			getIndicatorHashMap().put(progressBarKey, indicatorData);
		}//close if
		
		return indicatorData;
	}//close method findIndicatorData
	//==========================================================================================
	//==========================================================================================
	public synchronized List<String> getAllFilesName(){

		List<String> list = new ArrayList<String>();
		// An empty map gives an empty list, never null.
		if(getIndicatorHashMap().size()>0){
			// Values are copied in HashMap iteration order, which is unspecified, so the list
			// order does not follow insertion. A record whose name was never set adds a null
			// entry.
			IndicatorData[] indicatorDatasArray = getIndicatorHashMap().values().toArray(new IndicatorData[getIndicatorHashMap().size()]);
			for(int i=0;i<indicatorDatasArray.length;i++){
				list.add(indicatorDatasArray[i].getZipFileName());
			}
		}//close if

		return list;
	}//close method getAllFilesName
	//==========================================================================================
	//==========================================================================================
	public class IndicatorData{

		private String zipFileName		= null;
		private double indicatorIndex	= NULL;
		private long totalSize			= 0L;
		private long currentSize		= 0L;

		//==========================================================================================
		//==========================================================================================
		/**
		 * This is dispose method for {@link IndicatorData}.
		 */
		public void dispose(){
			zipFileName = null;
			indicatorIndex = NULL;
		}//close method dispose
		//==========================================================================================
		//==========================================================================================
		public double getIndicatorIndex(){
			return this.indicatorIndex;
		}//close method getIndicatorIndex
		//==========================================================================================
		//==========================================================================================
		public void addIndicatorIndex(double indicatorIndex){
			// Replaces the stored index; values are not accumulated.
			this.indicatorIndex = indicatorIndex;
		}//close method addIndicatorIndex
		//==========================================================================================
		//==========================================================================================
		public String getZipFileName(){
			return zipFileName;
		}//close method getZipFileName
		//==========================================================================================
		//==========================================================================================
		public void setZipFileName(String zipFileName){
			this.zipFileName = zipFileName;
		}//close method setZipFileName
		//==========================================================================================
		//==========================================================================================
		public long getTotalSize(){
			return totalSize;
		}//close method getTotalSize
		//==========================================================================================
		//==========================================================================================
		public void setTotalSize(long totalSize){
			this.totalSize = totalSize;
		}//close method setTotalSize
		//==========================================================================================
		//==========================================================================================
		public long getCurrentSize(){
			return currentSize;
		}//close method getCurrentSize
		//==========================================================================================
		//==========================================================================================
		public void setCurrentSize(long currentSize){
			this.currentSize = currentSize;
		}//close method setCurrentSize
		//==========================================================================================
		//==========================================================================================
	}//close class IndicatorData
	//==========================================================================================
	//==========================================================================================
}//close class ProgressBarIndicator
