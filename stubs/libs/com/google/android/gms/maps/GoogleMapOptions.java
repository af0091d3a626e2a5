// Stand-in for Google Maps' GoogleMapOptions: the initial map type, camera and UI settings of a map fragment.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Unlike Google Maps' GoogleMapOptions, which also has getters such as getMapType, getCamera and
 * getCompassEnabled and more settings, this stub has no getters, so its values are read only
 * through package-private fields.
 */
public final class GoogleMapOptions implements Parcelable {

    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    CameraPosition camera;
    Boolean compassEnabled;
    Boolean rotateGesturesEnabled;
    Boolean scrollGesturesEnabled;
    Boolean tiltGesturesEnabled;
    Boolean zoomControlsEnabled;
    Boolean zoomGesturesEnabled;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        this.zoomGesturesEnabled = enabled;
        return this;
    }

    private static void writeBoolean(Parcel dest, Boolean value) {
        dest.writeInt(value == null ? -1 : (value ? 1 : 0));
    }

    private static Boolean readBoolean(Parcel in) {
        int value = in.readInt();
        return value < 0 ? null : Boolean.valueOf(value == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mapType);
        dest.writeInt(camera == null ? 0 : 1);
        if (camera != null) {
            camera.writeToParcel(dest, flags);
        }
        writeBoolean(dest, compassEnabled);
        writeBoolean(dest, rotateGesturesEnabled);
        writeBoolean(dest, scrollGesturesEnabled);
        writeBoolean(dest, tiltGesturesEnabled);
        writeBoolean(dest, zoomControlsEnabled);
        writeBoolean(dest, zoomGesturesEnabled);
    }

    public static final Parcelable.Creator<GoogleMapOptions> CREATOR = new Parcelable.Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType = in.readInt();
            if (in.readInt() == 1) {
                options.camera = CameraPosition.CREATOR.createFromParcel(in);
            }
            options.compassEnabled = readBoolean(in);
            options.rotateGesturesEnabled = readBoolean(in);
            options.scrollGesturesEnabled = readBoolean(in);
            options.tiltGesturesEnabled = readBoolean(in);
            options.zoomControlsEnabled = readBoolean(in);
            options.zoomGesturesEnabled = readBoolean(in);
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
