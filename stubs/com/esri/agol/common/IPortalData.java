/* Stand-in for the maker's portal sharing library (com.esri.agol.common): the portal shared to and its user. */
package com.esri.agol.common;

public interface IPortalData {
	Portal getPortal();

	String getUser();
}
