package info.obvobex.startrackwebservices.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* One parameter a command asks for before it is sent. name is the query key that
* Api.sendCommand gets appended, description the label to show, value the default.
*/
public class CommandParameter {

	private String name;
	private String description;
	private String type;
	private String value;

	/**
	 * Returns null for a null response and when "success" is absent, null or false. Otherwise it
	 * returns a list, empty for a command without parameters. Entries that are not objects or
	 * have no name are left out.
	 */
	public static ArrayList<CommandParameter> getCommandParameters(JSONObject response) {
		if (response == null) {
			return null;
		}

		ArrayList<CommandParameter> parameters = null;
		try {
			if (!response.isNull("success") && response.getBoolean("success")) {
				parameters = new ArrayList<>();
				if (!response.isNull("data")) {
					JSONArray parametersJSONArray = response.getJSONArray("data");
					int length = parametersJSONArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject parameterJSON = parametersJSONArray.optJSONObject(i);
						CommandParameter parameter = getCommandParameter(parameterJSON);
						if (parameter != null) {
							parameters.add(parameter);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return parameters;
	}

	/**
	 * Returns null without a usable name, since the name is the query key. The other fields are
	 * optional.
	 */
	private static CommandParameter getCommandParameter(JSONObject jsonObject) {
		if (jsonObject == null || jsonObject.isNull("name")) {
			return null;
		}
		CommandParameter parameter = new CommandParameter();
		try {
			parameter.name = jsonObject.getString("name");
			if (parameter.name.trim().isEmpty()) {
				return null;
			}
			if (!jsonObject.isNull("descr")) {
				parameter.description = jsonObject.getString("descr");
			}
			if (!jsonObject.isNull("type")) {
				parameter.type = jsonObject.getString("type");
			}
			if (!jsonObject.isNull("value")) {
				parameter.value = jsonObject.getString("value");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parameter;
	}

	/**
	 * The "&name=value" piece Api.sendCommand appends verbatim, with both parts URL-encoded. A
	 * null value is sent empty.
	 */
	public String getQueryParameter() {
		try {
			return "&" + URLEncoder.encode(name, "UTF-8") + "="
					+ URLEncoder.encode(value != null ? value : "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
