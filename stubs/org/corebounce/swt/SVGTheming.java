/* Stand-in for the maker's SWT library (org.corebounce.swt): how an SVG icon follows the theme. */
package org.corebounce.swt;

public enum SVGTheming {
	SYSTEM_LIGHT_DARK
}
