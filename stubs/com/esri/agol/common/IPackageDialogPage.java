/* Stand-in for the maker's portal sharing library (com.esri.agol.common): a page of the sharing wizard. */
package com.esri.agol.common;

public interface IPackageDialogPage {
}
