/*
 * Represents an alert recipient as a name and a numeric channel type. getPersonsList builds these
 * from a JSON array by calling getEventPerson for each element, and getImageResource picks the
 * drawable shown for a type.
 */
package info.obvobex.startrackwebservices.models;

import info.obvobex.startrackwebservices.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* The model for alert recipient object
* 
*/
public class EventReceiver {

	/**
	 * Channel type codes stored in type and matched by getImageResource.
	 */
	public static final int
            ALERT_SMS = 1,
			ALERT_EMAIL = 2,
			ALERT_MSN = 7,
            ALERT_TWITTER = 9,
			ALERT_REDFLAG = 6,
            ALERT_HTTP_INTEGRATION = 10;

	private String name;
	private int type;

    public EventReceiver() {
        super();
    }

    public EventReceiver(String name, int type) {
        super();
        setName(name);
        setType(type);
    }

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Each listed constant except ALERT_REDFLAG has its own case; ALERT_REDFLAG and any unknown
	 * type both fall through to R.drawable.redflags.
	 */
	public static int getImageResource(int type) {
        int res;
        switch (type) {
            case EventReceiver.ALERT_SMS:
                res = R.drawable.sms;
                break;
            case EventReceiver.ALERT_EMAIL:
                res = R.drawable.email;
                break;
            case EventReceiver.ALERT_MSN:
                res = R.drawable.msn;
                break;
            case EventReceiver.ALERT_TWITTER:
                res = R.drawable.twitter;
                break;
            case EventReceiver.ALERT_HTTP_INTEGRATION:
                res = R.drawable.http;
                break;
            default:
                res = R.drawable.redflags;
        }
        return res;
    }

	/**
	 * A null array gives an empty list; elements that are not JSON objects are skipped, and the
	 * rest keep their order.
	 */
	public static LinkedList<EventReceiver> getPersonsList(JSONArray jsonArray) {
        LinkedList<EventReceiver> persons = new LinkedList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    EventReceiver person = getEventPerson(jsonObject);
                    persons.add(person);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
		return persons;
	}
	/**
	 * The EventReceiver is created before any read, so a non-null object always comes back: absent
	 * or null "n" and "t" leave name null and type 0, and a "t" that is not an int stops there
	 * with the name already set.
	 */
	private static EventReceiver getEventPerson(JSONObject jsonObject) {
        EventReceiver person = null;
        try {
            person = new EventReceiver();
            if (!jsonObject.isNull("n")) {
                person.setName(jsonObject.getString("n"));
            }
            if (!jsonObject.isNull("t")) {
                person.setType(jsonObject.getInt("t"));
            }
        } catch (JSONException e) {
            // NOP
        }
        return person;
	}
}
