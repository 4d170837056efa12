package com.dev.diy.android.devutils;

import android.content.Context;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetUtils {
	public static int getResourceId(Context cxt, String kind, String name) {
		int id = 0;
		String className = cxt.getPackageName() + ".R$" + kind;
		try {
			Class classId = Class.forName(className);
			Field field = classId.getField(name);
			id = Integer.parseInt(field.get(field.getName()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static String postForm(Context context, String name, String key,
			String value) {
		key = (key == null || key.trim().equals("")) ? "" : key;
		value = (value == null || value.trim().equals("")) ? "" : value;
		String resp = "";
		HttpPost post = new HttpPost(name);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(key, value));
		try {
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DevLog.logError("GEInstance:","postJson:UnsupportedEncodingException");
			return "Null";
		}
		HttpResponse response = null;
		DefaultHttpClient _handler = new DefaultHttpClient();
		try {
			response = _handler.execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			DevLog.logError("GEInstance:","postJson:ClientProtocolException");
			return "Null";
		}
		int statuCode = response.getStatusLine().getStatusCode();
		DevLog.logDebug("GEUtils", name + "      statusCode = "
				+ statuCode);
		if (statuCode == HttpStatus.SC_OK) {
			try {
				resp = EntityUtils.toString(response.getEntity());
				DevLog.logError("GEInstance:",resp);
			} catch (Exception e) {
				e.printStackTrace();
				DevLog.logError("GEInstance:","postJson:ParseException");
				resp = "Null";
			}
		} else {
			DevLog.logError("GEInstance", name + "      statusCode = "
					+ statuCode);
			resp = "Null";
		}
		_handler.getConnectionManager().shutdown();
		return resp;
	}

	public static void showToast(Context context, String message) {
		DevInstance.uiHandler.post(new ToastTask(context, message));
	}

	public static String postWithDeviceInfo(Context context, String url,String RS_IMEI,String RS_android_id)
	throws ClientProtocolException, IOException {
		String responseText = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);
		HttpParams httpParams = new BasicHttpParams();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String imei = AppConfig.imei;
		String wifimac = AppConfig.wifiMac;
		String _packageversioncode = "versioncode";
		params.add(new BasicNameValuePair("xversioncode", _packageversioncode));
		params.add(new BasicNameValuePair("ximei", imei));
		params.add(new BasicNameValuePair("xwifimac", wifimac));
		request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		request.setParams(httpParams);
		HttpResponse response = httpClient.execute(request);
		if (response != null) {
			responseText = EntityUtils.toString(response.getEntity());
		}
		return responseText;
	}

	public String getMiniAdUrl() {
		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String selectEndpointUrl(String game_code) {
		String url = "";
		if (game_code.equals("10000")) {
			url = new String(
					Decoder.decode(new String(
							"")));
		} else {
			url = new String(
					Decoder.decode(new String(
							"")));
		}
		return url;
	}

	public String getEndpointUrl2() {
		String url = new String(Decoder.decode(new String("")));
		return url;

	}

	public String getPopupAdUrl() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getAppListUrl() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getEndpointUrl5() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getEndpointUrl6() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getInstallCheckUrl() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getInstallScoreUrl() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getEndpointUrl9() {

		String url = new String(Decoder.decode(new String("")));
		return url;
	}

	public String getTokenUrl() {

		String url = new String(
				Decoder.decode(new String(
						"")));
		return url;
	}

}
