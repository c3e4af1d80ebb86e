/*
 * Callback that receives each Location a LocationManagerWrapper publishes to its registered
 * listeners.
 */
package com.ralrino.ivy.location;

import android.location.Location;

public interface LocationChangedListener {
    void onChangeLocation(Location location);
}
