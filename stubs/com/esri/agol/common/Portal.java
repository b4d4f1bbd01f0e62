/* Stand-in for the maker's portal sharing library (com.esri.agol.common) and the portal's item store: items kept in a folder. */
package com.esri.agol.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Each item is a folder named by its id, holding "item.json" (owner and properties) and its file. */
public class Portal {

	private final File folder;

	public Portal(File folder) {
		this.folder = folder;
	}

	/** Stores the item (a new one when existingItem is null) and returns its id. */
	public String addOrUpdateItem(String existingItem, Map<String, Object> props, String user, ProgressDialog dialog, File file) throws IOException {
		String id = existingItem != null ? existingItem : UUID.randomUUID().toString().replace("-", "");
		File item = new File(folder, id);
		item.mkdirs();
		dialog.setMessage("Uploading " + file.getName());
		Files.copy(file.toPath(), new File(item, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("owner", user);
		json.put("file", file.getName());
		json.put("properties", props);
		new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(new File(item, "item.json"), json);
		dialog.setMessage("Stored item " + id + " in " + item);
		return id;
	}
}
