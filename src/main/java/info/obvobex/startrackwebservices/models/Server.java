package info.obvobex.startrackwebservices.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * One login server: a display name, a host (host[:port], no scheme) and a logo URL. toString
 * gives the "name,url,urlImage" form that StartrackApp.getServer parses back.
 */
public class Server implements Comparable<Server>, Parcelable {

    public static final Parcelable.Creator<Server> CREATOR = new Parcelable.Creator<Server>() {

        @Override
        public Server createFromParcel(Parcel source) {
            return new Server(source);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    public String name;
    public String url;
    public String urlImage;

    public Server() {
        super();
    }

    public Server(String name, String url, String urlImage) {
        this.name = name;
        this.url = url;
        this.urlImage = urlImage;
    }

    /**
     * The read order must match writeToParcel.
     */
    public Server(Parcel in) {
        name = in.readString();
        url = in.readString();
        urlImage = in.readString();
    }

    /**
     * A server needs at least a name and a host.
     */
    public boolean isValid() {
        return name != null && !name.isEmpty() && url != null && !url.isEmpty();
    }

    @Override
    public String toString() {
        return name + "," + url + "," + urlImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Server)) {
            return false;
        }
        Server other = (Server) o;
        return equalsOrBothNull(name, other.name) && equalsOrBothNull(url, other.url)
                && equalsOrBothNull(urlImage, other.urlImage);
    }

    private static boolean equalsOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (urlImage != null ? urlImage.hashCode() : 0);
        return result;
    }

    /**
     * Sorts by name, ignoring case; a null name sorts first.
     */
    @Override
    public int compareTo(@NonNull Server another) {
        if (name == null) {
            return another.name == null ? 0 : -1;
        }
        if (another.name == null) {
            return 1;
        }
        return name.compareToIgnoreCase(another.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match Server(Parcel).
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(urlImage);
    }
}
