package jp.co.evrevan.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One response of the framework API:
 * {"result":"1","data":{...},"sys":{...}} or {"result":"0","errorcode":N,"errormessage":"..."}.
 * isEnable is true only for a parsed result "1"; the two JSON objects are never null.
 */
public class MobaFrameworkData {
	public boolean isEnable = false;
	public JSONObject returnDataJson = new JSONObject();
	public JSONObject returnSysDataJson = new JSONObject();

	public MobaFrameworkData() {
	}

	public MobaFrameworkData(byte[] response) {
		if(response == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject(new String(response, "UTF-8"));
			JSONObject data = root.optJSONObject("data");
			JSONObject sys = root.optJSONObject("sys");
			if(data != null) returnDataJson = data;
			if(sys != null) returnSysDataJson = sys;
			isEnable = "1".equals(root.optString("result"));
		} catch (JSONException e) {
			DLog.error("framework response is not JSON: " + e.getMessage());
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
