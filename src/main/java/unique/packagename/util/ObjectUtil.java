package unique.packagename.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class ObjectUtil {

	private final static String TAG = "ObjectUtil";

	/**
	 * Gson turns a null object into the string "null".
	 */
	public static String objectToString(Object object) {

		Gson gson = new Gson();
		return gson.toJson(object);
	}

	/**
	 * Parses the JSON string into an instance of the given class; returns null
	 * on malformed JSON.
	 */
	public static Object stringToObject(String str, Class type) {

		// Stays null only for JsonSyntaxException; other Gson exceptions still propagate.
		Object obj = null;
		try {
			Gson gson = new GsonBuilder().create();
			obj = gson.fromJson(str, type);
		} catch (JsonSyntaxException e) {

		}

		return obj;
	}

}
