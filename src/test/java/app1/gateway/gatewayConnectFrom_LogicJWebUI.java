package app1.gateway;

import jwebui.iFace.from_LogicWebUI_callAPI;

/** The gateway class that app "app1" supplies. */
public class gatewayConnectFrom_LogicJWebUI implements from_LogicWebUI_callAPI {
}
