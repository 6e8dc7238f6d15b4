// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.entity;

/**
 * Stand-in for the jwebui engine's logged-in user (outside code that can't be had).
 */
public class infoUserLogin {
	public String key_feedback = "";
	public String user_id = "";
	public String email = "";
	public String app = "";
	public String token = "";
	public String form_code = "";
	public String form_name = "";
	public String from_action_code = "";
	public String from_action_name = "";
}
