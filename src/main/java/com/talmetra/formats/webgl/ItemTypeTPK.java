/*
 * Declares that files ending in tpk map to the tile package portal item type and can be published.
 */
package com.talmetra.formats.webgl;

import com.esri.agol.common.AbstractWorkspaceItemType;
import com.esri.core.portal.PortalItemType;

public class ItemTypeTPK extends AbstractWorkspaceItemType
{
	/**
	 * Each call to getSourceExts returns this same shared array.
	 */
	private static final String[] EXTS = new String[] { "tpk" };

	@Override
	public String[] getSourceExts()
	{
		return EXTS;
	}
	@Override
	public PortalItemType getType()
	{
		return PortalItemType.TILE_PACKAGE;
	}
	@Override
	public boolean canPublish() {
		return true;
	}
}
