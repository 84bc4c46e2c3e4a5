package com.tortabex.bleplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteDataManager {
	public static final String UNITY_RECEIVE_OBJECT = "MainCamera";
	public static final String UNITY_RECIVE_METHOD = "PluginCallback";
	public static boolean isSend = false ;

	/**
	 * Only the first "data" message is logged. A message without a "type" key throws here. The
	 * exception is only printed.
	 */
	public static void sendMessage(String msg) {
		try {
			JSONObject j = new JSONObject(msg) ;
			if(j.getString("type").equals("data")) {
				if(!isSend) {
					isSend = true  ;
					Log.d("WRITEMANAGER", "[SEND MESSAGE] "+msg) ;
				}				
			}
			else
				Log.d("WRITEMANAGER", "[SEND MESSAGE] "+msg) ;
					
			
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Always reaches Unity's MainCamera.PluginCallback, whatever happened while parsing.
		UnityPlayer.UnitySendMessage(UNITY_RECEIVE_OBJECT, UNITY_RECIVE_METHOD, msg);
	}

}
