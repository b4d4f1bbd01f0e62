/*
 * Opens files through the portal's 360 VR page, passing their local URL.
 */
package com.talmetra.formats.webgl;

public class VrWebGLPreview extends WebPreview
{
    @Override
    protected String getPortalPath()
    {
        return "/apps/360vr/index.html?url=";
    }
}
