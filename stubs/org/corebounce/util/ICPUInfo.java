/* Stand-in for the maker's RCP framework (org.corebounce): facts about the processor. */
package org.corebounce.util;

public interface ICPUInfo {
	String getVendor();

	String getType();
}
