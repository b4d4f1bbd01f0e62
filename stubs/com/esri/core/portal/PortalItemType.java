/* Stand-in for the maker's portal library (com.esri.core.portal): the kinds of portal items. */
package com.esri.core.portal;

public enum PortalItemType {
	WEB_SCENE_3D("CityEngine Web Scene"), SCENE_PACKAGE("Scene Package"), TILE_PACKAGE("Tile Package");

	private final String label;

	PortalItemType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
