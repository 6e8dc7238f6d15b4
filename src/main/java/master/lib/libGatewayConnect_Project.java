package master.lib;

import jwebui.iFace.from_LogicWebUI_callAPI;

public class libGatewayConnect_Project {
	public static from_LogicWebUI_callAPI connectAPI(String project_code){
		from_LogicWebUI_callAPI ob_rs = null;
		try {
			//load the project's gateway class by name; null if it cannot be loaded
		    Class<?> wizClass = Class.forName(project_code+".gateway.gatewayConnectFrom_LogicJWebUI");
		    ob_rs = (from_LogicWebUI_callAPI) wizClass.newInstance(); // invoke the default constructor
		    
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
		}
		
		return ob_rs;
	}
}
