/*
 * Holds one web UI login session: identity strings, a token status, nested client info and timers
 * that decide whether the session is still live. setTimerExpiredTime reads the per-app
 * sessionAPIExpiredTime setting, in minutes, from the shared MasterProcess.support_para_server
 * map. resetExpiredTime then pushes the deadline forward, and checkExpiredTime tests it. getJson
 * serializes identity, status and info, but not the timers or isDebug.
 */
package master.entity;

import com.google.gson.JsonObject;

import jwebui.entity.infoUserLogin;
import jwebui.entity.tokenStatus;

import master.core.MasterProcess;
import master.lib.libSupport;

public class infoLoginJWebui {

	public String app_name = "";
	public String email = "";
	public String role_user = "";
	public String user_id = "";
	public String token_webui = "";
	public String status = tokenStatus.tokenActive.t;
	public long logined = 0L;
	public boolean isDebug = false;
	public infoLoginJWebui_Info info = new infoLoginJWebui_Info();
	public long timer_start = System.currentTimeMillis();
	/**
	 * timer_refresh acts as the expiry deadline and starts at construction time. After a non-zero
	 * lifetime is set, resetExpiredTime must run, or checkExpiredTime returns false at once.
	 */
	public long timer_refresh = System.currentTimeMillis();
	/**
	 * Lifetime in milliseconds, where zero makes checkExpiredTime always return true.
	 */
	public long timer_expired_time = 0L;
	public long timer_close_tab = 0L;
	public long timer_close_tab_expired_time = 0L;

	public boolean checkJson(JsonObject info) {
		return true;
	}

	public void resetExpiredTime() {
		timer_refresh = System.currentTimeMillis() + timer_expired_time;
	}

	/**
	 * True means the session is still valid: either the lifetime is zero or the deadline is
	 * strictly in the future.
	 */
	public boolean checkExpiredTime() {
		if (timer_expired_time == 0L) {
			// là session không bao giờ hết hạn.
			return true;
		}
		if (timer_refresh > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * If the app, the key or a non-blank value is missing, the lifetime stays unchanged.
	 */
	public void setTimerExpiredTime(String server_cg_path, String domain_, String app_, infoUserLogin info_user) {
		if (MasterProcess.support_para_server.containsKey(app_)) {
			if (MasterProcess.support_para_server.get(app_).containsKey("sessionAPIExpiredTime")) {
				if (!MasterProcess.support_para_server.get(app_).get("sessionAPIExpiredTime").trim().equals("")) {
					try {
						// Example: a setting of "30" gives 30 * 60 * 1000 = 1,800,000 ms. A
						// non-numeric value is logged and leaves the lifetime unchanged.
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

	public JsonObject getJson() {
		JsonObject rs_ = new JsonObject();
		rs_.addProperty("app_name", app_name);
		rs_.addProperty("email", email);
		rs_.addProperty("role_user", role_user);
		rs_.addProperty("user_id", user_id);
		rs_.addProperty("token_webui", token_webui);
		rs_.addProperty("status", status);
		rs_.addProperty("logined", logined);
		rs_.add("info", info.getJson());
		return rs_;
	}

}
