/*
 * Represents an API login session: a token and user identity strings, raw login data and expiry
 * timers. The constructor sets the session lifetime from the per-app sessionAPIExpiredTime value,
 * in minutes, in the shared MasterProcess.support_para_server map. resetExpiredTime then moves the
 * deadline, and checkExpiredTime tests it. toJson exposes only the four identity strings.
 */
package master.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jwebui.entity.infoUserLogin;

import master.core.MasterProcess;
import master.lib.libSupport;

public class infoUserLoginApi {
	public String token = "";
	public String userCode = "";
	public String userName = "";
	public String userId = "";
	/**
	 * Not included by toJson.
	 */
	public JsonElement data_login = new JsonObject();
	public long timer_start = System.currentTimeMillis();
	public long timer_refresh = System.currentTimeMillis();
	public long timer_expired_time = 0L;
	public long timer_close_tab = 0L;
	public long timer_close_tab_expired_time = 0L;

	/**
	 * A missing app, a missing key or a blank value leaves the lifetime at zero, which means the
	 * session never expires. A non-numeric value is logged under the tag #infoUserLoginApi#1 and
	 * also leaves zero.
	 */
	public infoUserLoginApi(String server_cg_path, String domain_, String app_, infoUserLogin info_user) {
		if (MasterProcess.support_para_server.containsKey(app_)) {
			if (MasterProcess.support_para_server.get(app_).containsKey("sessionAPIExpiredTime")) {
				if (!MasterProcess.support_para_server.get(app_).get("sessionAPIExpiredTime").trim().equals("")) {
					try {
						timer_expired_time = Long.parseLong(MasterProcess.support_para_server.get(app_)
								.get("sessionAPIExpiredTime").trim()) * 60L * 1000L;
					} catch (Exception e) {
						libSupport.logSystem(server_cg_path, domain_, app_, info_user, "#infoUserLoginApi#1",
								e.getMessage());
					}
				}
			}
		}

	}

	public JsonObject toJson() {
		JsonObject rs_ = new JsonObject();
		rs_.addProperty("token", token);
		rs_.addProperty("userCode", userCode);
		rs_.addProperty("userName", userName);
		rs_.addProperty("userId", userId);
		return rs_;
	}
	
	public void resetExpiredTime() {
		// Example: with a 15-minute setting, the deadline becomes now + 900,000 ms.
		timer_refresh = System.currentTimeMillis() + timer_expired_time;
	}

	public boolean checkExpiredTime() {
		if (timer_expired_time == 0L) {
			// là session không bao giờ hết hạn.
			return true;
		}
		// The comparison is strict, so at exactly the deadline the session counts as expired.
		if (timer_refresh > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

}
