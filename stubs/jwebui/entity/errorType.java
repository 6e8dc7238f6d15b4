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
