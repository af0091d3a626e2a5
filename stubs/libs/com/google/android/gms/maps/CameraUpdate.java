// Stand-in for Google Maps' CameraUpdate: a camera move, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** padding: the map's left, top, right, bottom padding. */
        CameraPosition apply(CameraPosition current, int width, int height, int[] padding);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, int width, int height, int[] padding) {
        return move.apply(current, width, height, padding);
    }
}
