/* Stand-in for the maker's portal sharing library (com.esri.agol.common): the sharing wizard's choices. */
package com.esri.agol.common;

import java.io.File;

public interface IPackageDialog {
	/** Whether the item's properties are written back into the shared file. */
	boolean isUpdateFile();

	File getPackageFile();

	IPortalData getPortal();

	/** The id of the portal item to update; null for a new item. */
	String getExistingItem();
}
