// Stand-in (stubs/) for the jwebui engine, outside code that cannot be had here: see README "stubs/".
package jwebui.iFace;

/**
 * Stand-in for the jwebui engine's gateway interface (outside code that can't be had). A project
 * loaded by libGatewayConnect_Project implements it; no member of it is called.
 */
public interface from_LogicWebUI_callAPI {
}
