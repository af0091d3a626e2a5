/*
 * Turns a server JSON response into a list of Command objects. getCommandList checks the success
 * flag, walks the "data" array and hands each element to getCommand, which reads the name,
 * description and icon fields. The icon value is stored with Api.URL_COMMAND_ICON put in front of
 * it.
 */
package info.obvobex.startrackwebservices.models;

import info.obvobex.startrackwebservices.http.Api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Data structure which represents a single item in a {@link java.util.ArrayList} of commands.
* 
*/
public class Command {
	
	/**
	 * JSON key holding the command name in each element of the "data" array.
	 */
	private static final String COMMAND_NAME = "cmd_name";
    
    /*
    * Template commands
    */
	public static final String IGNITION_ON_RTC = "IgnitionOnRtc";
	public static final String IGNITION_OFF_RTC = "IgnitionOffRtc";
	public static final String REQUEST_POSITION = "RequestPosition";
	public static final String SET_RPM_LIMIT = "SetRpmLimit";
	public static final String IGNITION_ON = "IgnitionOn";
    public static final String IGNITION_OFF = "IgnitionOff";
	public static final String SET_SPEED_LIMIT = "SetSpeedLimit";

	private String commandName;
	private String description;
	private String image;

	/**
	 * Returns null when response is null or its "success" flag is missing or false. Otherwise the
	 * list is created before "data" is read, so a missing "data" array gives an empty list, and a
	 * parse error part-way through keeps the commands added before it.
	 */
	public static ArrayList<Command> getCommandList(JSONObject response ) {
		if (response == null) {
            return null;
        }

		ArrayList<Command> commandsList = null;
		try {
			if (!response.isNull("success") && response.getBoolean("success")) {
				commandsList = new ArrayList<>(3);
				JSONArray commandsJSONArray = response.getJSONArray("data");
				
				int length = commandsJSONArray.length();
                for (int i = 0; i < length; i++ ) {
                    JSONObject commandJSON = commandsJSONArray.getJSONObject(i);
                    Command command = getCommand(commandJSON);
                    commandsList.add(command);
                }
			}
        } catch (JSONException e) {
            e.printStackTrace();
		}
		
		return commandsList;
	}

	/**
	 * Needs "cmd_name", "descr" and "icon"; the first key that fails stops the reads after it, and
	 * the Command is still returned with only the earlier fields set.
	 */
	private static Command getCommand(JSONObject jsonObject) {
		if (jsonObject == null) {
            return null;
        }
        Command command = null;
        try {
            command = new Command();
            command.setCommandName(jsonObject.getString(COMMAND_NAME));
            command.setDescription(jsonObject.getString("descr"));
            command.setImageString(jsonObject.getString("icon"));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return command;
	}
	
    /**
     * A null icon leaves image unset, so getImageString then returns null.
     */
    private void setImageString(String icon) {
        if (icon != null) {
            image = Api.URL_COMMAND_ICON + icon;
        }
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageString() {
        return image;
    }
}
