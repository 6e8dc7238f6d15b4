// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.entity;

/**
 * Stand-in for the jwebui engine's main-form error codes (outside code that can't be had).
 */
public enum errorMainForm {
	showError("showError");

	public final String t;

	errorMainForm(String t) {
		this.t = t;
	}
}
