/*
 * Loads a learn-API definition for the current app from a .txt JSON file in the app's
 * data/learn_api folder. Any name that resolves outside that folder is refused.
 */
package master.lib;

import com.google.gson.JsonParser;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import jwebui.entity.entityLearnAPI;
import jwebui.objectContext.jwebuiObjectContext;

import master.core.MasterProcess;

public class libDataFileToEntity {

	public static entityLearnAPI readLearnAPI(jwebuiObjectContext context, String learn_api_) {
		String base_ = context.infoSystem.getServerConfigPath() + MasterProcess.system_apps
				+ context.infoApp.getDomainAlias() + "/" + context.infoApp.getAppCode() + "/data/learn_api/";
		String path_ = base_ + learn_api_ + ".txt";
		// Example: "../x" normalizes outside the base folder, so the method returns null.
		if (!isInsideFolder(base_, path_)) {
			return null;
		}
		String content_ = libBasicAction.PersistData_read(context, path_);
		// An empty read returns null. Content that is not a JSON object makes getAsJsonObject
		// throw.
		if (!content_.equals("")) {
			entityLearnAPI rs = new entityLearnAPI();
			JsonParser parser = new JsonParser();
			// The method also returns null when build rejects the parsed object.
			if (rs.build(parser.parse(content_).getAsJsonObject())) {
				return rs;
			}

		}
		return null;
	}

	private static boolean isInsideFolder(String base_, String file_) {
		try {
			Path base = Paths.get(base_).toAbsolutePath().normalize();
			Path file = Paths.get(file_).toAbsolutePath().normalize();
			// The folder itself is rejected. startsWith compares whole path segments, so a sibling
			// folder whose name shares a prefix fails.
			return file.startsWith(base) && !file.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

}
