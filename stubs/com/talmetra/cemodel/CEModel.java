/* Stand-in for the scene model (com.talmetra.cemodel, another part of the product): a scene read from its file. */
package com.talmetra.cemodel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.corebounce.lib3d2.state.C3DCameras;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * The stand-in scene file is a properties file: "cameras" and "variants" list names separated by
 * commas, "coordinateSystem" names the scene's coordinate system. The scene is the undo context of
 * its edits.
 */
public class CEModel implements IUndoContext {

	private final String name;
	private final Properties properties = new Properties();
	private final C3DCameras cameras = new C3DCameras();
	private final CEVariants variants;

	public CEModel(String name, String content) throws IOException {
		this.name = name;
		properties.load(new StringReader(content));
		for (String camera : names("cameras")) {
			cameras.get(camera);
		}
		List<CEVariant> list = new ArrayList<>();
		for (String variant : names("variants")) {
			list.add(new CEVariant(variant));
		}
		variants = new CEVariants(list);
	}

	private List<String> names(String key) {
		List<String> names = new ArrayList<>();
		for (String name : properties.getProperty(key, "").split(",")) {
			if (!name.isBlank()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	public C3DCameras getCameras() {
		return cameras;
	}

	public CEVariants getVariants() {
		return variants;
	}

	/** The coordinate system's name, "Local" when the scene names none. */
	public String getCoordinateSystem() {
		return properties.getProperty("coordinateSystem", "Local");
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public boolean matches(IUndoContext context) {
		return context == this;
	}
}
