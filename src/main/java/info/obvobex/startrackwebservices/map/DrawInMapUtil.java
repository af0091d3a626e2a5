/*
 * Static helpers for map drawing. One builds a PolygonOptions from a list of points. The others
 * map a ReferencePoint type constant to a translucent fill color or to a marker drawable resource.
 */
package info.obvobex.startrackwebservices.map;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.models.ReferencePoint;

import java.util.ArrayList;

public class DrawInMapUtil {
	/**
	 * Each fill color has alpha 60 out of 255, so it is about 24 percent opaque and the map stays
	 * visible beneath it.
	 */
	private static final int YELLOW = Color.argb(60, 255, 204, 0);
	private static final int BLUE = Color.argb(60, 0, 153, 255);
	private static final int PURPLE = Color.argb(60, 173, 71, 169);
	private static final int SKY = Color.argb(60, 153, 153, 255);
	private static final int GREEN = Color.argb(60, 47, 255, 115);

	public static PolygonOptions getPolygon(ArrayList<LatLng> points,
	                                        boolean displayArea) {
		PolygonOptions polygon;
		polygon = new PolygonOptions();
		// When displayArea is set, the points are added in reverse, so [A, B, C] yields C, B, A.
		// Otherwise they are added in list order.
		if (displayArea) {
			for (int i = points.size() - 1; i >= 0; i--) {
				polygon.add(points.get(i));
			}
		} else {
			polygon.addAll(points);
		}
		return polygon;
	}

	public static int getColorByType(int typeFixed) {
		// Any type without a case below stays black.
		int color = Color.BLACK;

		switch (typeFixed) {
			case ReferencePoint.REFERENCE_POINT:
				color = PURPLE;
				break;
			case ReferencePoint.CHECK_POINT:
				color = BLUE;
				break;
			case ReferencePoint.CLIENT:
				color = YELLOW;
				break;
			case ReferencePoint.MECANIC:
				color = SKY;
				break;
			case ReferencePoint.PARKING:
				color = GREEN;
				break;
		}
		return color;
	}

	public static int getResourceByType(int type) {
		// ref0 is returned for every type that has no case below, and REFERENCE_POINT is one of
		// them. The cases in getColorByType compile, which shows REFERENCE_POINT is distinct from
		// the constants listed here.
		int iconResourceId = R.drawable.ref0;
		switch (type) {
			case ReferencePoint.CHECK_POINT:
				iconResourceId = R.drawable.ref1;
				break;
			case ReferencePoint.CLIENT:
				iconResourceId = R.drawable.ref2;
				break;
			case ReferencePoint.MECANIC:
				iconResourceId = R.drawable.ref3;
				break;
			case ReferencePoint.PARKING:
				iconResourceId = R.drawable.ref4;
				break;
		}
		return iconResourceId;
	}

}
