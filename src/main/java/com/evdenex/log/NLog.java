/*
 * Sends every message to Android logcat and, when the level's allow flag is set, also appends it
 * to a daily text file under the nlog folder on external storage. WriteLog does the file work. It
 * checks storage, creates the folder and file on first use and appends one tab-separated line. It
 * then deletes older files so only two remain.
 */
package com.evdenex.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 自定义日志类
 */
public class  NLog {
	/**
	 * Resolved once when the class loads, so a later change of the storage path is not picked up.
	 */
	public static final String ROOT = Environment.getExternalStorageDirectory().getPath()+"/nlog/";
    /**
     * These flags gate only the file copy; logcat always receives the message.
     */
    public static boolean allowD = true;
    public static boolean allowI = true;
    public static boolean allowE = true;
    public static boolean allowV = true;
  public static  void d(String tag, String log){
    	Log.d(tag, log);
    	if(allowD)WriteLog("d",tag, log);
	}
    
	public static  void i(String tag, String log){
    	Log.i(tag, log);
    	if(allowI)WriteLog("i",tag, log);
	}
	
	public static  void e(String tag, String log){
    	Log.e(tag, log);
    	if(allowE)WriteLog("e",tag, log);
	}
	public static  void e(String tag, String log,Throwable tr){
    	Log.e(tag, log,tr);
    	// The file line records only the message; the throwable goes to logcat alone.
    	if(allowE)WriteLog("e",tag, log);
	}
	
	public static  void v(String tag, String log){
    	Log.v(tag, log);
    	if(allowV)WriteLog("v",tag, log);
	}
	
	/**
	 * 写日志
	 * @param level
	 * @param tag
	 * @param log
	 */
	public static void WriteLog(String level,String tag,String log){
		if(!NLog.isSDAva())return	;
		 
	        Date date = new Date();
	        
	        //按天保存
	        SimpleDateFormat sdf = new SimpleDateFormat("",Locale.SIMPLIFIED_CHINESE);
	        sdf.applyPattern("yyyyMMdd");
	        // The file name comes from the day pattern, so each calendar day starts a new file.
	        String fileFullName =  ROOT+ sdf.format(date) +".log";
	        sdf.applyPattern("[yyyy-MM-dd HH:mm:ss]");
	        String time = sdf.format(date);

	        File myFile = new File(fileFullName);
	        if(!myFile.exists()){
	        	createDipPath(fileFullName);
	        }
	        
	       BufferedWriter bfw = null;
	        try {
	        	bfw = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(myFile, true)));
				// Line layout is level letter, bracketed timestamp, tag and message, separated by
				// tabs and ending in CRLF. The stream opens in append mode and is closed in
				// finally even when the write fails.
				bfw.write(level+"\t"+
						time+"\t"+tag+"\t"+log+"\r\n");
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(bfw!=null)
					try {
						bfw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
	        
	        
	        //日志文件最多保留2个，多余的删除
	        File logDir = new File(ROOT);
        	File[] filelist = logDir.listFiles();
        	if(filelist==null)return;
        	Arrays.sort(filelist);
        	// Keeps the two newest days (names sort by date) and deletes the rest; each deletion
        	// is then logged through d.
        	if(filelist.length>2){
        		for(int i=0;i<filelist.length-2;i++){
        			filelist[i].delete();
        			d("LogDemo",filelist[i].getPath());
        		}
        	}

	}
	
	/**
	 * 创建日志文件路径
	 * @param strPath
	 */
	public static void createDipPath(String strPath)
	{ 
	   String pathName = strPath.substring(0,strPath.lastIndexOf("/"));
	   File file = new File(strPath); 
	   File parent = new File(pathName);
	         if (!file.exists()) { 
	              parent.mkdirs();
	              try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				} 
	      } 
	}
	 
	/**
	 * 检查SD卡存在
	 * @return
	 */
	public static boolean isSDAva(){
	  // True when storage reports mounted, or when its directory exists.
	  return   Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )||
		        Environment.getExternalStorageDirectory().exists();
	}
}
