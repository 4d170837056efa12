/*
 * Static file helpers that write a byte array to a file or read a whole file back, plus names for
 * four data files under a fixed directory on external storage. writeFile and saveBytes report
 * success as a boolean and log failures. readBytes returns the full contents, or null on failure.
 */
package com.dev.diy.android.devutils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
	
	public static String fileA = "deva.txt",    fileB = "devb.txt",
					     fileC = "devc.txt",    fileD = "devd.txt";
	public static String dataDir = Environment.getExternalStorageDirectory()+"/system/android/data/mobile7/data/";
	
	private FileUtil(){}	
	private static FileUtil instance = null;  
	public static FileUtil getInstance(){
		if(instance == null){
			synchronized (FileUtil.class){
				instance = new FileUtil();
			}
		}
		return instance;
	}
	
	/**
	 * Synchronized on the class, so concurrent writeFile calls run one at a time. A failed write
	 * deletes the partial file and returns false, but an error while closing the stream is thrown
	 * to the caller.
	 */
	public static synchronized boolean writeFile(File f, byte[] data)  throws IOException{
		FileOutputStream fos = null;
		boolean res = false;
		try{
		   fos = new FileOutputStream(f);
		   fos.write(data);
		   fos.flush();
		   res = true;
		}catch(Exception e){
			DevLog.logError(FileUtil.class.getName(), e.toString());
			f.delete();
			res = false;
		}finally{
			if(fos!=null){
			  fos.close();
			}
		}
	    return res;
	}

	/**
	 * 将 data 数据写入到 file 文件中
	 * 
	 * @param data 写入数据
	 * @param file 对应文件
	 * @return 写入成功，之后 true; false otherwise
	 */
	public static boolean saveBytes(byte[] data, File file) {
		boolean isOK = false;
		FileOutputStream fos = null;
		try {
			// Opening a FileWriter and writing nothing empties the file before the bytes are
			// written.
			FileWriter fw = new FileWriter(file);
			fw.write("");
			fw.close();
			fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos, 20 * 1024);
			bos.write(data, 0, data.length);
			bos.flush();
			bos.close();
			fos.close();
			isOK = true;
		} catch (Exception exception) {
			DevLog.logDebug("GEFileUtil", exception.toString());
			isOK = false;
		} finally {
			closeQuietly(fos);
		}
		return isOK;
	}
	
	/**
	 * 根据参数 file 读入文件转换为 byte[]
	 * 
	 * @param file 参数文件
	 * @return 转换后的字节数据
	 */
	public byte[] readBytes(File file) {
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    byte[] buffer = new byte[1024];
		    int count = 0;
		    // Reads 1 KB chunks until read returns -1, so the whole file ends up in memory.
		    do{
		    	count = fis.read(buffer);
		    	if(count == -1)
		    		break;
		    	baos.write(buffer, 0, count);
		    }while(true);
		    baos.flush();
		    byte[] data = baos.toByteArray();
		    baos.close();
		    fis.close();
		    return data;
		}catch(Exception e){
			DevLog.logError(FileUtil.class.getName(), e.toString());
		}finally{
			closeQuietly(fis);
		}
		return null;
	}

	/**
	 * Close errors are ignored, and closing a stream that was already closed has no effect.
	 */
	private static void closeQuietly(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
	}
}
