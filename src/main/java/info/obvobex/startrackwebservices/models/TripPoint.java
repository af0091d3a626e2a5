/*
 * Models one tracked vehicle point (coordinates, place text, time, event reason code, stop
 * duration, speed, heading, alert count) and turns reason codes into display labels.
 * getReasonLabel is static and works from a reason code plus an optional sleep period and speed
 * text, so callers can label a point without holding a TripPoint; it consults the application's
 * preferences before its built-in strings. Instances pass between Android components as a
 * Parcelable: writeToParcel and readFromParcel handle the same nine fields in the same order.
 * alertMessage and numberOfAlerts are not among them, so a copy rebuilt from a parcel has both
 * null.
 */
package info.obvobex.startrackwebservices.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.util.DateTool;

import java.util.ArrayList;
import java.util.Date;

public class TripPoint implements Parcelable {
    public static final String TRIP_POINT = "tp";

    // ### Reason codes ###
    public static final int
            RSN_STOP = 1, RSN_IGNOFF = 2, RSN_IGNON = 3, RSN_GPSOK = 4,
            RSN_TAMPER_GPSANT = 5,
            RSN_NOGPS = 6, RSN_SPEED = 7, RSN_DOORO = 8, RSN_DOORC = 9,
            RSN_POWERDISC_GPSOK = 10,
            RSN_PANIC_GPSOK = 11,
            RSN_POWERRECON = 12, RSN_IGNOFF_TIMER = 13, RSN_POWERDISC_NOGPS = 14,
            RSN_SAFE_IGNCUTOFF = 16, RSN_TRACKNOW_GPSOK = 20, RSN_TRACKNOW_NOGPS = 24, RSN_GEOFENCE = 25,
            RSN_TOWED = 26, RSN_DELIV = 27,
            RSN_EV_GPSLOST = 30, RSN_EV_GPSFOUND = 31, RSN_EV_GSMLOST = 32,
            RSN_EV_GSMFOUND = 33, RSN_EV_SYSSTART = 34, RSN_EV_TEMPERATURE = 35,
            RSN_SLOWMO = 36, RSN_ADC_DELTA = 37, RSN_RPM = 38, RSN_HITCH = 40,
            RSN_UNHITCH = 41, RSN_PROXIM = 42, RSN_TAMPER = 43, RSN_REQASSIST = 44, RSN_DRIVERID = 45,
            RSN_BATLOW = 46, RSN_BATFULL = 47,
    RSN_GPSANT_OK = 48, RSN_ORBCOMM = 49,
    RSN_DRIVER_NOT_AUTH = 50,
    RSN_ATTEMPTED_START_DRIVER_NOT_AUTH = 51,
    RSN_POWERSAVE_INITIATED = 52,
    RSN_AGGRESSIVE = 68,
    RSN_CRASH = 69,
    RSN_ARMED = 90,
    RSN_POWERLOW = 110,
    RSN_HEARTBEAT = 101,
    RSN_IGNON_NOGPS = 103,
    RSN_STOP_NOGPS = 106,
    RSN_IGNOFF_NOGPS = 107,
    RSN_PANIC_NOGPS = 111,
    RSN_EV_SYSOFF = 134,
    RSN_FUEL_DROP = 137,
    RSN_FUEL_UP = 138,
    RSN_EASYCAN_CANDISCON = 150,
    RSN_EASYCAN_CANRECON = 151,
    RSN_EASYCAN_DISCON = 152,
    RSN_EASYCAN_RECON = 153,
    RSN_EASYCAN_FCW = 154,
    RSN_EASYCAN_UFCW = 155,
    RSN_EASYCAN_LDWL = 156,
    RSN_EASYCAN_LDWR = 157,
    RSN_EASYCAN_HMW = 158,
    RSN_NOT_DELIV = 62,
    RSN_UNAUTHORIZED_ID_BUTTON = 60,
    RSN_PHOTO = 512,
    RSN_GPS_DISABLED = 173,
    RSN_APP_JUST_INSTALLED = 178,
    RSN_CHECK_IN=181;

    /**
     * Reason value 0, below every RSN_ code (the lowest is 1); getReasonLabel labels it as moving
     * and appends the speed suffix.
     */
    public static final int IN_MOVEMENT = 0;

    /**
     * Alert text for this point, either set directly or built from a list of alerts; neither the
     * field-taking constructor nor the parcel sets it.
     */
    private String alertMessage = null;

    /**
     * Appends one of two suffixes to a base string. The pretty-printed sleep period goes on the
     * stop, ignition-off and safe-cutoff codes, including the stop and ignition-off NOGPS
     * variants. The speed text goes on moving, excessive speed, towed, slow movement, high RPM and
     * crash. Most other codes return the base string alone.
     */
    public static String getReasonLabel(int reason, long sleepPeriod, String speed,
                                        Context context) {

        String sleepTimeString = "";
        // A sleep period of 0 or less adds nothing; a positive one becomes a leading space plus
        // DateTool's pretty age text.
        if (sleepPeriod > 0) {
            sleepTimeString = " " + DateTool.prettyAge(sleepPeriod, context);
        }

        // Speed arrives as preformatted text, so "80" becomes " 80 km/h" and null becomes an empty
        // suffix; after this block speed is never null.
        if (speed != null) {
            speed = " " + speed + " km/h";
        } else {
            speed = "";
        }

        // The application object must be a StartrackApp, or this cast throws ClassCastException.
        StartrackApp application = (StartrackApp) context.getApplicationContext();

        // A custom name configured for this reason wins over every built-in label, the default
        // branch included, and always carries the speed suffix, which is empty when no speed was
        // given.
        if (application.getPreferences() != null) {
            String customEventName = application.getPreferences().getCustomEventName(reason);
            if (customEventName != null) {
                if (speed != null) {
                    return customEventName + speed;
                } else {
                    return customEventName;
                }
            }
        }

        switch (reason) {
            case RSN_ARMED:
                return context.getString(R.string.armed);
            case IN_MOVEMENT:
                return context.getString(R.string.moving) + speed;
            case RSN_STOP:
                return context.getString(R.string.stop) + sleepTimeString;
            case RSN_IGNOFF:
                return context.getString(R.string.ignitionOff) + sleepTimeString;
            case RSN_IGNON:
                return context.getString(R.string.ignitionOn);
            case RSN_GPSOK:
                return context.getString(R.string.positionOk);
            case RSN_TAMPER_GPSANT:
                return context.getString(R.string.tamperGpsAnt);
            case RSN_NOGPS:
            // Both codes give the unreliable-position text on its own, with no base label.
            case RSN_EV_GPSLOST:
                return context.getString(R.string.positionUnreliable);
            case RSN_SPEED:
                return context.getString(R.string.excessiveSpeed) + speed;
            case RSN_DOORO:
                return context.getString(R.string.doorOpened);
            case RSN_DOORC:
                return context.getString(R.string.doorClosed);
            case RSN_POWERDISC_GPSOK:
                return context.getString(R.string.powerDisc);
            case RSN_PANIC_GPSOK:
                return context.getString(R.string.panicButton);
            case RSN_POWERRECON:
                return context.getString(R.string.powerRecon);
            case RSN_IGNOFF_TIMER:
                return context.getString(R.string.ignitionOffTimer);
            case RSN_POWERDISC_NOGPS:
                // Codes for the same event without a GPS fix join the base label and the
                // unreliable-position text with ". ", for example power disconnected followed by
                // position unreliable.
                return context.getString(R.string.powerDisc) + ". " +
                        context.getString(R.string.positionUnreliable);
            case RSN_SAFE_IGNCUTOFF:
                return context.getString(R.string.safeIgnitionCutoff) + sleepTimeString;
            case RSN_TRACKNOW_GPSOK:
                return context.getString(R.string.responseToLocationReq);
            case RSN_TRACKNOW_NOGPS:
                return context.getString(R.string.responseToLocationReq) + ". " +
                        context.getString(R.string.positionUnreliable);
            case RSN_TOWED:
                return context.getString(R.string.towed) + speed;
            case RSN_DELIV:
                return context.getString(R.string.delivery);
            case RSN_EV_SYSSTART:
                return context.getString(R.string.deviceTurnedOn);
            case RSN_EV_TEMPERATURE:
                return context.getString(R.string.temperature);
            case RSN_SLOWMO:
                return context.getString(R.string.slowMovement) + speed;
            case RSN_ADC_DELTA:
                return context.getString(R.string.changeInAdc);
            case RSN_RPM:
                return context.getString(R.string.highRpm) + speed;
            case RSN_HITCH:
                return context.getString(R.string.trailerHitch);
            case RSN_UNHITCH:
                return context.getString(R.string.trailerUnhitch);
            case RSN_TAMPER:
                return context.getString(R.string.tamper);
            case RSN_DRIVERID:
                return context.getString(R.string.driverIdEntered);
            case RSN_BATLOW:
                return context.getString(R.string.batteryLow);
            case RSN_BATFULL:
                return context.getString(R.string.batteryFull);
            case RSN_GPSANT_OK:
                return context.getString(R.string.gpsAntOk);
            case RSN_ORBCOMM:
                return context.getString(R.string.orbcomm);
            case RSN_POWERSAVE_INITIATED:
                return context.getString(R.string.powersaveStart);
            case RSN_NOT_DELIV:
                return context.getString(R.string.unableToDeliver);
            case RSN_AGGRESSIVE:
                return context.getString(R.string.agressiveDriving);
            case RSN_CRASH:
                return context.getString(R.string.apparentCrash) + speed;
            case RSN_HEARTBEAT:
                return context.getString(R.string.timeBasedReport);
            case RSN_IGNON_NOGPS:
                return context.getString(R.string.ignitionOn) + ". " +
                        context.getString(R.string.positionUnreliable);
            case RSN_STOP_NOGPS:
                return context.getString(R.string.stop) + sleepTimeString + ". " +
                        context.getString(R.string.positionUnreliable);
            case RSN_IGNOFF_NOGPS:
                return context.getString(R.string.ignitionOff) + sleepTimeString + ". " +
                        context.getString(R.string.positionUnreliable);
            case RSN_POWERLOW:
                return context.getString(R.string.powerLow);
            case RSN_PANIC_NOGPS:
                return context.getString(R.string.panicButton) + ". " +
                        context.getString(R.string.positionUnreliable);
            case RSN_EV_SYSOFF:
                return context.getString(R.string.deviceTurnedOff);
            case RSN_FUEL_DROP:
                return context.getString(R.string.fuelDrop);
            case RSN_FUEL_UP:
                return context.getString(R.string.fuelUp);
            case RSN_PHOTO:
                return context.getString(R.string.photo);
            case RSN_GPS_DISABLED:
                return context.getString(R.string.gps_disabled);
            case RSN_APP_JUST_INSTALLED:
                return context.getString(R.string.app_just_installed);
            // Codes without a case, such as RSN_GEOFENCE or RSN_CHECK_IN, land here: a positive
            // code such as 25 yields "25 ?", and a negative code yields an empty string, since 0
            // is handled as IN_MOVEMENT.
            default:
                if (reason > 0)
                    return reason + " ?";
                else
                    return "";
        }
    }

    private long id;
    private double latitude, longitude;
    private String place;
    private Date date;
    private int reason;
    private long stopDuration;
    private double speed;
    private double heading;
    /**
     * Boxed so that a missing count can be null.
     */
    private Integer numberOfAlerts;

    /**
     * Leaves every field at its Java default, with date and place null; writeToParcel needs date
     * set first.
     */
    public TripPoint() {

    }

    /**
     * A null stopDuration leaves the field at 0, which later means no duration suffix in labels.
     */
    public TripPoint(long id, double latitude, double longitude, String place,
                     Date date, int reason, double speed, double heading, Long stopDuration,
                     Integer numberOfAlerts) {
        super();
        if (stopDuration != null) {
            this.setStopDuration(stopDuration);
        }
        this.setId(id);
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setPlace(place);
        this.setDate(date);
        this.setReason(reason);
        this.setSpeed(speed);
        this.setHeading(heading);
        this.setNumberOfAlerts(numberOfAlerts);
    }

    /**
     * Called only by CREATOR to rebuild an instance from a parcel.
     */
    private TripPoint(Parcel in) {
        super();
        readFromParcel(in);
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    /**
     * Replaces any earlier message with the alerts joined as lines, each prefixed with "-". A null
     * entry adds no text but still gets its separating newline, so alerts [x, null, y] give
     * "-x\n\n-y"; an empty list gives an empty string.
     */
    public void setAlertMessage(ArrayList<Alert> alerts) {
        StringBuilder alertsString = new StringBuilder();

        for (int i = 0, length = alerts.size(); i < length; i++) {
            Alert alert = alerts.get(i);

            if(alert != null) {
                alertsString.append("-").append(alert.getMessage());
            }

            // A newline goes only between entries, never after the last one.
            if((i + 1) < length) {
                alertsString.append("\n");
            }
        }

        alertMessage = alertsString.toString();
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public long getStopDuration() {
        return stopDuration;
    }

    public void setStopDuration(long sleepPeriod) {
        this.stopDuration = sleepPeriod;
    }

    public Integer getNumberOfAlerts() {
        return numberOfAlerts;
    }

    public void setNumberOfAlerts(Integer numberOfAlerts) {
        this.numberOfAlerts = numberOfAlerts;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * readFromParcel must read these nine values back in exactly this order and with the same
     * types, or every later value is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(place);
        // The date is stored as epoch milliseconds, so date must be non-null before parceling.
        dest.writeLong(date.getTime());
        dest.writeInt(reason);
        dest.writeLong(stopDuration);
        dest.writeDouble(speed);
        dest.writeDouble(heading);
    }

    /**
     * Mirrors writeToParcel field for field; the date comes back as a new Date built from the
     * stored milliseconds.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        place = in.readString();
        date = new Date(in.readLong());
        reason = in.readInt();
        stopDuration = in.readLong();
        speed = in.readDouble();
        heading = in.readDouble();
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field to rebuild TripPoint
     * objects and arrays of them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public TripPoint createFromParcel(Parcel source) {
            return new TripPoint(source);
        }

        @Override
        public TripPoint[] newArray(int size) {
            return new TripPoint[size];
        }

    };

}
