/* Stand-in for the maker's RCP framework (org.corebounce): the processor, read from /proc/cpuinfo. */
package org.corebounce.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Vendor, model and SSE2 flag of the first processor the system lists. */
public class CPUInfoX86 implements ICPUInfo {

	public final boolean bSSE2;
	private final Map<String, String> fields = new HashMap<>();

	public CPUInfoX86() {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					fields.putIfAbsent(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		} catch (IOException e) {
			// no processor facts on this system
		}
		bSSE2 = Arrays.asList(fields.getOrDefault("flags", "").split(" ")).contains("sse2");
	}

	@Override
	public String getVendor() {
		return fields.getOrDefault("vendor_id", fields.getOrDefault("CPU implementer", "unknown"));
	}

	@Override
	public String getType() {
		return fields.getOrDefault("model name", System.getProperty("os.arch"));
	}
}
