/* Stand-in for the maker's portal sharing library (com.esri.agol.common): JSON and size helpers. */
package com.esri.agol.common;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class AGOLUtilities {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private AGOLUtilities() {
	}

	/** "1.5 MB" */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format("%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}

	/** The JSON node as plain Java values: maps, lists, strings, numbers, booleans and null. */
	public static Object unpack(JsonNode node) {
		return MAPPER.convertValue(node, Object.class);
	}

	/** The map as JSON, nested maps and lists included. */
	public static String toJsonRecr(Map<String, Object> map) throws JsonProcessingException {
		return MAPPER.writeValueAsString(map);
	}
}
