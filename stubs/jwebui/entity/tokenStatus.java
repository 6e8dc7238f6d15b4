// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.entity;

/**
 * Stand-in for the jwebui engine's token states (outside code that can't be had).
 */
public enum tokenStatus {
	tokenActive("tokenActive");

	public final String t;

	tokenStatus(String t) {
		this.t = t;
	}
}
