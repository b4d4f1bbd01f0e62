/*
 * Declares that files ending in spk or slpk map to the scene package portal item type and can be
 * published.
 */
package com.talmetra.formats.webgl;

import com.esri.agol.common.AbstractWorkspaceItemType;
import com.esri.core.portal.PortalItemType;

public class ItemTypeSPK extends AbstractWorkspaceItemType
{
	/**
	 * Each call to getSourceExts returns this same array, so writing to it changes it for later
	 * callers.
	 */
	private static final String[] EXTS = new String[] { "spk", "slpk" };

	@Override
	public String[] getSourceExts()
	{
		return EXTS;
	}

	@Override
	public PortalItemType getType()
	{
		return PortalItemType.SCENE_PACKAGE;
	}

	@Override
	public boolean canPublish() {
		return true;
	}
}
