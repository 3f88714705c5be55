/*
 * Reads a firmware image and extracts its packaging date-time, its version and, for newer
 * versions, its build date-time. A readable FW_FILENAME in external storage takes priority over
 * the bundled raw resource. All parsing happens once, in the constructor, after any copy of
 * FW_FILENAME in the app's files directory is deleted. Because every exception is caught and
 * logged, fields that a failed step would have set stay at 0 or null.
 */
package com.evdenex.update.spp.fw;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evdenex.bpphone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FirmwareFile  {
	
	public static final String FW_FILENAME = "nm_248r.fw";
	
	private final static String tag = FirmwareFile.class.getSimpleName();
	
	private Context mContext;

	private int majorVersion;
	private int minorVersion;
	
	private Date buildDateTime;
	private Date zipDateTime;
	
	public FirmwareFile(Context context){
		mContext = context;
		
		getFwVersion();
	}

	public String getVersion(){
		// The minor version is padded to two digits: major 3 and minor 2 give "3.02".
		return String.format("%d.%02d", majorVersion,minorVersion);
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public Date getBuildDatetime(){
		return buildDateTime;
	}
	
	public Date getZipDateTime(){
		return zipDateTime;
	}
	
	/**
	 * Rewrites each byte in place: inverts it, rotates the low eight bits left by three (the shift
	 * plus the fold of bits 8–10 back to bits 0–2), then adds the high byte of address+i and keeps
	 * the low eight bits. For example, byte 0x00 at address 0x4100 becomes 0xFF, stays 0xFF after
	 * the rotation, and 0xFF+0x41 gives 0x40.
	 */
	private void changedatabyorder(byte[] buffer, int address) {	
		int i,temp;

		for(i=0;i<buffer.length;i++){
			temp=buffer[i]&0xff;
			temp=(~temp);
			temp =(temp << 3);                                
			temp = temp | ((temp&0x700)>>8);                                                                                                                 
			buffer[i] = (byte) ((temp+(((address+i)&0xff00)>>8))&0xff);
		} 
		return ;
	}

	private void getFwVersion(){
		
		File oldFile = new File(mContext.getFilesDir().getAbsoluteFile()+"/" + FW_FILENAME);
		if (oldFile.exists()){
			try{
				oldFile.delete();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
		try{
			InputStream in;
			File externalFile = new File(Environment.getExternalStorageDirectory().getPath()+"/"+FW_FILENAME);
			if (externalFile.exists() && externalFile.canRead()){
				in = new FileInputStream(externalFile);
			}else{
				in       = mContext.getResources().openRawResource(R.raw.nm_248r);
			}
			// The whole stream is read into a single buffer sized by available(), and the fixed
			// offsets below index into it.
			byte[] fileData = new byte[in.available()];
			
			in.read(fileData,0,fileData.length);
			// Bytes 33–42 hold the date and bytes 49–56 the time, joined with a space to match the
			// "yyyy-MM-dd HH:mm:ss" pattern.
			byte[] zipDate = Arrays.copyOfRange(fileData,33,33+10);
			byte[] zipTime = Arrays.copyOfRange(fileData,33+10+6,33+10+6+8);
			String strZipDateTime = new String(zipDate,0,zipDate.length,Charset.forName("ASCII"))+ " " +
					new String(zipTime,0,zipTime.length,Charset.forName("ASCII"));
			
			SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			zipDateTime = dfmt.parse(strZipDateTime);
			Log.i(tag,"固件打包时间: " + dfmt.format(zipDateTime));

			// Bytes 69–71 give a big-endian image size, rounded up to a multiple of 256: 300
			// becomes 512.
			int romsize = (fileData[33+36] & 0xff) << 16;
			romsize += (fileData[33+36+1] & 0xff) << 8;
			romsize += fileData[33+36+2] & 0xff;
			romsize = ((romsize + 255) / 256) * 256;
			// The image data starts at offset 336 (80+256).
			byte[] buffData = Arrays.copyOfRange(fileData, 80+256, romsize+80+256);
			byte[] keyArr = new byte[]{(byte)0xfe,(byte)0xfd,(byte)0xfb,(byte)0xf7,(byte)0xef,(byte)0xdf,(byte)0xbf,(byte)0x7f};
			changedatabyorder(buffData, 0x4100);		
			// index stays 0 when the 8-byte keyArr sequence is not found, and then no version is
			// read. The two bytes after the match are taken as major and minor.
			int index = 0;
			for (int i=0;i<buffData.length;i++){
				if (buffData[i] == keyArr[0]){
					byte[] temp = Arrays.copyOfRange(buffData, i, i+8);
					if (Arrays.equals(keyArr, temp)){
						index = i;
						break;
					}
				}
			}
			if (index != 0){
				majorVersion = buffData[index+8];
				minorVersion = buffData[index+8+1];
				Log.i(tag,String.format("固件文件版本: %d.%02d", majorVersion,minorVersion));
				
				// Only version 3.02 and later are parsed for a NUL-terminated "MMM dd yyyy
				// HH:mm:ss" build string after the version bytes, read with the English locale.
				if (majorVersion > 3 || (majorVersion == 3 && minorVersion >= 2)){
					int endIndex = 0;
					for (int i=(index+8+2); i<buffData.length; i++){
						if (buffData[i] == 0x00){
							endIndex = i;
							break;
						}
					}
					if (endIndex > index){
						byte[] buildDateTimeArr = Arrays.copyOfRange(buffData,index+8+2,endIndex);
						String buildDateTimeStr = new String(buildDateTimeArr,0,buildDateTimeArr.length,Charset.forName("ASCII"));
						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale. ENGLISH);
						this.buildDateTime = sdf.parse(buildDateTimeStr);
						Log.i(tag, "固件编译时间: " + dfmt.format(buildDateTime));
					}
				}
			}
			in.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
