/*
 * Persists the firstRun flag as one DataOutputStream boolean in record 1 of the RMS record store
 * named by recordStoreName. loadFirstRun reads the flag or, when the store is empty, has
 * saveFirstRun append the current value; updateFirstRun rewrites record 1 with true.
 * recordStoreName is empty until a SaveData object is built, so construction must come before
 * these calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class SaveData {
	public static int		activationDone	= 0;
	public static boolean	firstRun        = true;
	public static String	recordStoreName = "" ;
	public static ActivationScreen	activationScreen = new ActivationScreen();
	
	public SaveData() {
		// Only the second assignment takes effect.
		recordStoreName = "LPS-SMS-TEST";	
		recordStoreName = "LPS-HTTP30-SuperJs";
	}
	
	public static int activationResult = 0;
	
	/**
	 * This appends rather than replaces, so on an empty store the boolean becomes record 1, since
	 * RMS numbers records from 1. If opening fails, running stays null and the later calls throw
	 * exceptions that are caught and dropped.
	 */
	public static final void saveFirstRun(){
		RecordStore running = null;
		try	{
			running = RecordStore.openRecordStore(recordStoreName,true);
		}catch(Exception e){
			e.printStackTrace();
		}
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try{
			dataOut.writeBoolean(firstRun);
			dataOut.close();
			byteOut.close();
        }catch(IOException ioe){
        	ioe.printStackTrace();
        }
       byte[] saveFirRun = byteOut.toByteArray();
       try{
    	   running.addRecord(saveFirRun, 0, saveFirRun.length);
       }catch(Exception e){
    	   
       }finally{
    	   try{
    		   running.closeRecordStore();
    	   }catch(Exception e){
    	   }
       }		
	}
	
	public static final void updateFirstRun() {
		RecordStore running = null;
		try{
			running = RecordStore.openRecordStore(recordStoreName,false);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// An empty store falls back to saveFirstRun, which writes the current firstRun value
			// rather than true; the store is closed first because saveFirstRun opens it again.
			if(running.getNumRecords() == 0) {
				running.closeRecordStore();
				SaveData.saveFirstRun();
				return ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}			
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream      dataOut = new DataOutputStream(byteOut);
        try{
			dataOut.writeBoolean(true);
			dataOut.close();
			byteOut.close();
        }catch(IOException ioe){
        	ioe.printStackTrace();
        }
        byte[] saveFirRun = byteOut.toByteArray();
        try{
     	   running.setRecord(1, saveFirRun, 0, saveFirRun.length);
        }catch(Exception e){
        }finally{
     	   try{
     		   running.closeRecordStore();
     	   }catch(Exception e){
     	   }
        }			
	}
	
	
	public static final void loadFirstRun() {
		RecordStore running = null;
		try{
			running = RecordStore.openRecordStore(recordStoreName,true);
		}catch(Exception e){	
		}
		try{
			if(running.getNumRecords()>0) {					
				byte[] bytes = running.getRecord(1);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
				DataInputStream dataIn = new DataInputStream(byteIn);
				// Only the first byte of record 1 is read, matching the single boolean written by
				// the other two methods.
				firstRun = dataIn.readBoolean();
				dataIn.close();
				byteIn.close();
			}else {		
				running.closeRecordStore();
				SaveData.saveFirstRun();
			}
			running.closeRecordStore();
		}catch(Exception e){}
	}	
}
