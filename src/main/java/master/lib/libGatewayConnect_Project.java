package master.lib;

import jwebui.iFace.from_LogicWebUI_callAPI;

public class libGatewayConnect_Project {
	public static from_LogicWebUI_callAPI connectAPI(String project_code){
		from_LogicWebUI_callAPI ob_rs = null;
		try {
			//load the project's gateway class by name; null if it cannot be loaded
		    Class<?> wizClass = Class.forName(project_code+".gateway.gatewayConnectFrom_LogicJWebUI");
		    Object wizObj = wizClass.newInstance(); // invoke the default constructor
		    ob_rs = (from_LogicWebUI_callAPI) wizObj;
		    
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
		}
		
		return ob_rs;
	}
}
