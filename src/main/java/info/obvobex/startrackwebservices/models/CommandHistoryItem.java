/*
 * Models one entry of a command history and builds it from compact JSON objects whose
 * single-letter keys hold an id, a description, a status code, a user and two times.
 * getCommandHistory runs getCommandHistoryItem over each array element. The static claimedMeaning
 * and claimedColor helpers turn the stored status code into a label and a display color.
 */
package info.obvobex.startrackwebservices.models;

import android.content.Context;

import info.obvobex.startrackwebservices.R;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandHistoryItem {
	private long id;
	/**
	 * Status code read from key "c"; claimedMeaning and claimedColor recognise -11, -200, -300 and
	 * -600.
	 */
	private int claimed;
	private String description;
	private String user;
	private long queuedTime;
	private long sentTime;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getClaimed() {
		return claimed;
	}
	public void setClaimed(int claimed) {
		this.claimed = claimed;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public long getQueuedTime() {
		return queuedTime;
	}
	public void setQueuedTime(long queuedTime) {
		this.queuedTime = queuedTime;
	}
	public long getSentTime() {
		return sentTime;
	}
	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

    /**
     * Maps the status code to a label: -11 and -600 use localized string resources, -200 and -300
     * return fixed English text, and any other code gives "n/a".
     */
    public static String claimedMeaning(Context context, int claimed) {
		switch (claimed) {
            case -11:
                return context.getString(R.string.waiting);
            case -200:
                return "Error";
            case -300:
                return "OK";
            case -600:
                return context.getString(R.string.expired);
            default:
                return "n/a";
		}
	}
	/**
	 * Uses the same four codes as claimedMeaning and resolves them to color resources through the
	 * Context; any other code returns -1 instead of a resource color.
	 */
	public static int claimedColor(Context context, int claimed) {
		int res;
		switch (claimed) {
            case -11:
                res = context.getResources().getColor(R.color.theme_blue);
                break;
            case -200:
                res = context.getResources().getColor(R.color.stsa_red);
                break;
            case -300:
                res = context.getResources().getColor(R.color.fab_green);
                break;
            case -600:
                res = context.getResources().getColor(R.color.fab_gray_opaque);
                break;
            default:
                res = -1;
		}
		return res;
	}
	/**
	 * commandHistoryItem must not be null. Each key is read on its own, so a missing, null or
	 * badly typed value leaves only that field at its default (0 or null) while the rest are still
	 * filled.
	 */
	public static CommandHistoryItem getCommandHistoryItem(JSONObject commandHistoryItem) {
        CommandHistoryItem item =new CommandHistoryItem();
        if (!commandHistoryItem.isNull("i")) {
            try {
                item.setId(commandHistoryItem.getLong("i"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!commandHistoryItem.isNull("d")) {
            try {
                item.setDescription(commandHistoryItem.getString("d"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!commandHistoryItem.isNull("c")) {
            try {
                item.setClaimed(commandHistoryItem.getInt("c"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!commandHistoryItem.isNull("u")) {
            try {
                item.setUser(commandHistoryItem.getString("u"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!commandHistoryItem.isNull("q")) {
            try {
                // The "q" and "s" values are multiplied by 1000 before storing, e.g. 1700000000
                // becomes 1700000000000; long arithmetic holds values of this size without
                // overflow.
                item.setQueuedTime(commandHistoryItem.getLong("q")*1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!commandHistoryItem.isNull("s")) {
            try {
                item.setSentTime(commandHistoryItem.getLong("s")*1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return item;
	}
	/**
	 * commandsJSONArray must not be null. Elements that are not objects are skipped and the others
	 * keep their order. An empty array gives an empty list.
	 */
	public static ArrayList<CommandHistoryItem> getCommandHistory(JSONArray commandsJSONArray) {
		LinkedList<CommandHistoryItem> commandsList = new LinkedList<>();
        for (int i = 0; i < commandsJSONArray.length(); i++) {
            try {
                CommandHistoryItem c = getCommandHistoryItem(commandsJSONArray.getJSONObject(i));
                commandsList.add(c);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		// The items are gathered in a LinkedList and copied into a new ArrayList, which is what
		// callers receive.
		return new ArrayList<>(commandsList);
	}
}
