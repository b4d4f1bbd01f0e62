/* Stand-in for the maker's preview library (org.corebounce.preview): scene previews; no previews are rendered. */
package org.corebounce.preview;

public final class PreviewFactory {

	private static final PreviewFactory DEFAULT = new PreviewFactory();

	private PreviewFactory() {
	}

	public static PreviewFactory getDefault() {
		return DEFAULT;
	}

	/** Previews are rendered by the 3D renderer, which is not part of this build: none to clean up. */
	public void cleanupWorkspace() {
	}
}
