package com.dev.diy.android.devutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlyKeyManager {
	private static OnlyKeyManager smInstance = null;
	private String storageDir = Environment.getExternalStorageDirectory() + "/system/android/data/examplevendor/";// sd存储文件路径；
	private String keyFileName = "ini.dat";// sd存储文件名称；
	private Context context = null;
	private String key = null;
	
	public static OnlyKeyManager getInstance(Context ctx, String guid) {
		if (smInstance == null)
			smInstance = new OnlyKeyManager(ctx, guid);
		return smInstance;
	}
	private String getMemoryKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("spname", Context.MODE_PRIVATE);
		String regeditKey = preferences.getString("sharedonlyma", "");
		return regeditKey;
	}
	private OnlyKeyManager(Context ctx, String guide) {
		context = ctx;
		key = guide;
	}
	private String requestToken(Context context,String _tokenNetApi,String[] KeyArray, String[] ValueArray)
			throws ClientProtocolException, IOException, JSONException {
		String token = null;
		String result = NetUtils.postWithDeviceInfo(context, _tokenNetApi,"","");
		DevLog.logDebug("DevOnlykeyManager","Onlykey\u6570\u636e\uff1a"+result);
		if (result!=null&&result.trim().length()>0) {
			JSONObject url = new JSONObject(result);
			if (url.getInt("status") == 1) {
				token=url.getString("token");
			}
		}
		return token;
	}
	private void saveMemoryKey(String key , Context context) {
		SharedPreferences preferences= context.getSharedPreferences("spname",Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString("sharedonlyma",key);
		editor.commit();
	}
	private boolean saveKeyFile(String key,String saveDir){
		boolean isSuccess = false;
		try {
			File file = new File(saveDir);
			if(!file.exists()){
				file.mkdirs();
			}
			file = new File(file, keyFileName);
			if(!file.exists()){
				file.createNewFile();
			}
			isSuccess = FileUtil.writeFile(file,key.getBytes());
		} catch (Exception e) {
			DevLog.logError(getClass().getName(),e.toString() );
		}
		return isSuccess;
	}
	private String readKeyFile(String filPath){
		String sdcardKey = null;
		File getFile= new File(filPath);
		if (getFile.isFile() && getFile.exists()) {
			byte[] buf =  FileUtil.getInstance().readBytes(getFile);
			sdcardKey = buf == null ? null : new String(buf);
		}
		return sdcardKey;
	}
	public void syncKey(){
		String sdcardKey = readKeyFile(storageDir + keyFileName);
		String memoryKey = getMemoryKey(context);
		//　核实内存和存储设备中的唯一ID
		if (sdcardKey == null || sdcardKey.trim().equals(""))
			sdcardKey = null;
		if (memoryKey == null || memoryKey.trim().equals(""))
			memoryKey = null;
		DevLog.logDebug("GEMayiKeyManager","sdcardKey = "+sdcardKey+" memoryKey = "+memoryKey);
		if (sdcardKey == null && memoryKey == null) {// 1，都为空
			try {
				NetUtils _netutils = new NetUtils();
				String _tokenNetApi = _netutils.getTokenUrl();
				String guide_returnKey=requestToken(context, _tokenNetApi,null,null);
				if (null != guide_returnKey) {
					saveMemoryKey(guide_returnKey,context);
					saveKeyFile(guide_returnKey,storageDir);
					setKey(guide_returnKey);
				}
			} catch (Exception e) {
				DevLog.logError(getClass().getName(),e.toString());
			}
		} else if (sdcardKey != null && memoryKey == null) {//2 ,一个内存空
			saveMemoryKey(sdcardKey,context);
			setKey(sdcardKey);
		} else if (sdcardKey == null && memoryKey != null) {//3，一个设备存储空
			saveKeyFile(memoryKey,storageDir);
			setKey(memoryKey);
		} else if (sdcardKey != null && memoryKey != null && !memoryKey.equals(sdcardKey)) {//4，非空，但内容不一致，
			saveKeyFile(memoryKey,storageDir);
			setKey(memoryKey);
		} else if (sdcardKey != null && memoryKey != null && memoryKey.equals(sdcardKey)) {//5，非空，内容一致
			setKey(memoryKey);
		}
	}
	public void setKey(String guide) {
		this.key = guide;
	}
}
