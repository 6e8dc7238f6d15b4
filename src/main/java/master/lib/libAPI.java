/*
 * Creates a coreAPI subclass by reflection, from a package prefix plus an app code.
 */
package master.lib;

import master.flowAPI.coreAPI;

public class libAPI {

	public static coreAPI buildObjectCodeAPI(String package_name_of_project, String app_code) {
		coreAPI ob_rs = null;
		try {
			// The prefix must end with a dot, as "a.b." + "X" gives "a.b.X".
			Class<?> wizClass = Class.forName(package_name_of_project + app_code);
			ob_rs = (coreAPI) wizClass.newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
		}
		return ob_rs;
	}

}
