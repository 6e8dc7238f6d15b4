// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.entity;

/**
 * Stand-in for the jwebui engine's error types (outside code that can't be had).
 */
public enum errorType {
	errorSystem("errorSystem");

	public final String t;

	errorType(String t) {
		this.t = t;
	}
}
