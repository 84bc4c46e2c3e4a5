/*
 * Builds the JSON strings sent to Unity. Every method returns one object with a "type" key and a
 * "data" key, where data is a plain string in DataToJson and a nested object in the others.
 * ConnectionDataToJson fixes the type to "connection" and DialogDataToJson to "dialog"; the other
 * builders take the type from the caller. Callers catch JSONException and send getError's fixed
 * string instead.
 */
package com.tortabex.bleplugin;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertManager {	
	/**
	 * TYPE_DATA and KEY_DATA share the value "data", and the key constant KEY_CONNECTION is used
	 * as a type value.
	 */
	public static final String TYPE_DATA = "data" ;
	public static final String TYPE_DEVICE = "device" ;
	public static final String TYPE_ENABLE = "enable" ;
	public static final String TYPE_STATUS = "status" ;	
	public static final String TYPE_USEABLE = "useable" ;
	public static final String TYPE_PERMISSION = "permission" ;
	public static final String TYPE_REQUEST_PERMISSION = "requestpermission" ;
	public static final String TYPE_ERROR = "error" ;
	public static final String TYPE_DIALOG = "dialog" ;
	public static final String KEY_TYPE = "type" ;
	public static final String KEY_DATA = "data" ;
	public static final String KEY_DEVICE_NAME = "devicename" ;
	public static final String KEY_DEVICE_ADDRESS = "address" ;
	public static final String KEY_DEVICE_STATUS = "devicestatus" ;
	public static final String KEY_CONNECTION = "connection" ;		
	public static final String KEY_CONNECT_RESULT = "connectresult" ;
	public static final String KEY_DATA_X = "datax" ;
	public static final String KEY_DATA_Y = "datay" ;
	public static final String KEY_RESULT = "result" ;
	public static final String KEY_MESSAGE = "message" ;
	
	/**
	 * Sent as numbers under "connectresult"; the DIALOG_ values are sent under "result".
	 */
	public static final int RESULT_FAILED = 0 ;
	public static final int RESULT_DISCONNECTED = 1 ;
	public static final int RESULT_CONNECTED = 2 ;
	public static final int RESULT_CONNECTING = 3 ;
	public static final int DIALOG_RESULT_CLICK = 1 ;
	public static final int DIALOG_RESULT_CANCEL = 0 ;
	
	
	JSONObject mData ;
	public ConvertManager() {
		mData = new JSONObject() ;
	}
	
	/**
	 * DataToJson("enable", "true") yields an object with type "enable" and data "true", the string
	 * and not a JSON boolean.
	 */
	public String DataToJson(String type, String data) throws JSONException {
		JSONObject convertData = new JSONObject() ;
		convertData.put(KEY_TYPE, type) ;
		convertData.put(KEY_DATA, data) ;
		
		return convertData.toString() ;
	}
	
	/**
	 * dataX, dataY and addr are nested under "data" as strings, for example
	 * {"type":"data","data":{"datax":"12","datay":"-3","address":...}}.
	 */
	public String PostDataToJson(String type, String dataX, String dataY, String addr) throws JSONException {
		JSONObject data = new JSONObject() ;
		data.put(KEY_DATA_X, dataX) ;
		data.put(KEY_DATA_Y, dataY) ;
		data.put(KEY_DEVICE_ADDRESS, addr) ;
		JSONObject convertData = new JSONObject() ;
		convertData.put(KEY_TYPE, type) ;
		convertData.put(KEY_DATA, data) ;
		
		return convertData.toString() ;
	}
	
	public String ScanDataToJson(String type, String name, String addr) throws JSONException {
		JSONObject data = new JSONObject() ;
		// A null name becomes the string "null", because JSONObject.put with a null value removes
		// the key and "devicename" would be missing.
		data.put(KEY_DEVICE_NAME, name==null?"null":name) ;
		data.put(KEY_DEVICE_ADDRESS, addr) ;
		JSONObject convertData = new JSONObject() ;
		convertData.put(KEY_TYPE, type) ;
		convertData.put(KEY_DATA, data) ;
		
		return convertData.toString() ;
	}
	
	/**
	 * status is stored as a JSON number, unlike the string values in the other builders.
	 */
	public String StatusDataToJson(String type, String addr, int status) throws JSONException {
		JSONObject data = new JSONObject() ;
		data.put(KEY_DEVICE_STATUS, status) ;
		data.put(KEY_DEVICE_ADDRESS, addr) ;
		JSONObject convertData = new JSONObject() ;
		convertData.put(KEY_TYPE, type) ;
		convertData.put(KEY_DATA, data) ;

		return convertData.toString() ;
	}
	
	/**
	 * msg is stored as given, so the string "null" arrives as text, not JSON null.
	 * ConnectionDataToJson(addr, RESULT_CONNECTED, "null") gives data
	 * {"connectresult":2,"address":addr,"message":"null"}.
	 */
	public String ConnectionDataToJson(String addr, int connected, String msg) throws JSONException {
		JSONObject data = new JSONObject() ;
		data.put(KEY_CONNECT_RESULT, connected) ;
		data.put(KEY_DEVICE_ADDRESS, addr) ;
		data.put(KEY_MESSAGE, msg) ;
		JSONObject convertData = new JSONObject() ;
		convertData.put(KEY_TYPE, KEY_CONNECTION) ;
		convertData.put(KEY_DATA, data) ;
		
		return convertData.toString() ;
	}
	
	/**
	 * The clicked address goes under "address" and the DIALOG_ result code under "result".
	 */
	public String DialogDataToJson(int result, String listItem) throws JSONException {
		JSONObject data = new JSONObject() ;
		data.put(KEY_DEVICE_ADDRESS, listItem) ;
		data.put(KEY_RESULT, result) ;
		JSONObject convertData = new JSONObject() ;
		convertData.put(KEY_TYPE, TYPE_DIALOG) ;
		convertData.put(KEY_DATA, data) ;
		
		return convertData.toString() ;
	}
	
	/**
	 * Returns a constant with only a type, so Unity cannot tell from it which call failed.
	 */
	public String getError() {
		return "{\"type\":\"error\"}" ;
	}
}
