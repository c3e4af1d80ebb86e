/*
 * Sorts locations newest first and puts nulls last, so the head of a sorted list is the freshest
 * fix.
 */
package com.ralrino.ivy.location;

import android.location.Location;

import java.util.Comparator;

public class LocationComparator implements Comparator<Location> {

	@Override
	public int compare(Location lhs, Location rhs) {
		if (lhs == null) {
			return 1;
		} else if (rhs == null) {
			return -1;
		}

		if (lhs.getTime() == rhs.getTime()) {
			// When the times are equal, lhs comes first only if its accuracy is nonzero and
			// smaller; for example 5 against 20 gives -1, while 0 against 20 gives 1.
			if (lhs.getAccuracy() == 0 || !(lhs.getAccuracy() < rhs.getAccuracy())) {
				return 1;
			} else {
				return -1;
			}
		} else if (lhs.getTime() > rhs.getTime()) {
			return -1;
		}
		return 1;
	}
}
