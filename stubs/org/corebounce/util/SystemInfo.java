/* Stand-in for the maker's RCP framework (org.corebounce): facts about this machine. */
package org.corebounce.util;

public final class SystemInfo {

	private SystemInfo() {
	}

	/** Read from the system each time; callers on x86_64 cast it to CPUInfoX86. */
	public static ICPUInfo getCPUInfo() {
		return new CPUInfoX86();
	}
}
