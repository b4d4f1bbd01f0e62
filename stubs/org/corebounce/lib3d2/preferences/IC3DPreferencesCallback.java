/* Stand-in for the maker's 3D library (org.corebounce.lib3d2): who holds the cameras a 3D view's settings use. */
package org.corebounce.lib3d2.preferences;

import org.corebounce.lib3d2.state.C3DCameras;

public interface IC3DPreferencesCallback {
	C3DCameras getCameras();
}
