/*
 * Handles 3ws web-scene files as portal items of type WEB_SCENE_3D. It reads item properties from
 * a scene and writes them back into it, and it can also package the scene with the offline viewer
 * into a zip or upload it. A scene is gzipped JSON: loadProps streams to the metadata object and
 * copies its custom entries and format version into a property map, while storeProps rewrites the
 * custom object in place from such a map. packageItem and uploadItem first wait for the progress
 * dialog to open. If the dialog asks for a file update, they call storeProps so the scene they
 * send carries the edited properties.
 */
package com.talmetra.formats.webgl;

import com.esri.agol.common.AGOLUtilities;
import com.esri.agol.common.IItemType;
import com.esri.agol.common.IPackageDialog;
import com.esri.agol.common.IPackageDialogPage;
import com.esri.agol.common.IPortalData;
import com.esri.agol.common.ProgressDialog;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.portal.PortalItemType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.I18N;
import com.talmetra.lang.cga.CELibProjectNature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;

public class ItemType3WS implements IItemType {

	private static final Log log = Activator.getDefault().log;
	private static final String META = "metadata";
	
	private static final String CUSTOM = "custom";
	private static final String[] EXTS = { "3ws" }; 
	private static final String HTML = "ceviewer.html";
	private static final String OFFLINE_HTML = "ceviewer_offline.html";
	private static JsonFactory jsonFact = new JsonFactory(new ObjectMapper());
    /**
     * Matched with equals against the formatVersion property, so "1.0" and "1" both pass verify.
     */
    static final String[] VERSIONS = { "1.0", "2.0", "2", "1" };

	public String[] getSourceExts() {
		return EXTS;
	}

	public Map<String, Object> createProps(IFile file) {
		Map<String, Object> map = new HashMap<String, Object>();
		// A title in the scene's custom metadata overwrites this default because loadProps runs
		// afterward, while the thumbnail is put last and always wins.
		map.put("title", TextUtilities.stripFileExtension(file.getName()));

		loadProps(WorkspaceResources.toFile(file), map);

		map.put("thumbnail", "/icons/web_scene_thumbnail.png@" + Activator.getDefault().getBundle().getSymbolicName());
		return map;
	}

	@SuppressWarnings("unchecked")
	private static void loadProps(File scene, Map<String, Object> map) {

        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(scene))) {
    		JsonParser parser = jsonFact.createParser(in);

            JsonToken token;
            // Skips tokens, nested ones included, until the first field named metadata at any
            // depth, or until null at the end of input.
            while((token = parser.nextToken()) != null && (token != JsonToken.FIELD_NAME || !META.equals(parser.getCurrentName())))
            	;
            // no metadata node in the scene
            if (token == null) {
            	return;
            }
    		// Moves onto the value's first token so readValueAsTree reads the whole metadata
    		// object.
    		parser.nextToken();
            
            JsonNode meta = parser.readValueAsTree();
    		JsonNode custom = meta.get(CUSTOM);
    		
    		if (custom != null)
    			map.putAll((Map<String, Object>) AGOLUtilities.unpack(custom));

    		// formatVersion is preferred and version is the fallback, each stored as text.
    		if (meta.get("formatVersion") != null)
    			map.put("formatVersion", meta.get("formatVersion").asText());
    		else if (meta.get("version") != null)
    			map.put("formatVersion", meta.get("version").asText());
		}

        catch (Throwable t) {
            // Any failure, such as a file that is not gzip, is only logged, and entries already
            // put stay in the map.
            log.warning(t);
        }
	}
	
	
	@SuppressWarnings("unchecked")
	static void storeProps(File scene, Map<String, Object> map) {
		try {
			File tmpscene = File.createTempFile("webglpkg", ".3ws");
	    	
	    	try (OutputStream out = new GZIPOutputStream(new FileOutputStream(tmpscene));
	    			InputStream in = new GZIPInputStream(new FileInputStream(scene))) {
				// Only the first 4 MiB of decompressed JSON are buffered and edited. Reading stops
				// when the buffer is full, and the rest of the stream is copied unchanged after
				// the edited part, so the custom object must lie within that prefix.
				byte[] data = new byte[4 * 1024 * 1024];
				int len = 0, read;
				
				while ((read = in.read(data, len, data.length - len)) != -1) {
					if ((len += read) >= data.length)
						break;
				}
				
				// Trims the buffer to the bytes read; a 300 KB scene gives a 300 KB array, so no
				// trailing zeros are written.
				if (len < data.length)
					data = Arrays.copyOf(data, len);
				
				// Plain byte search: a "custom" field anywhere counts as present, and the
				// insertion only happens when "metadata":{ appears with no space before the brace.
				if (TextUtilities.indexOf(data, ("\"" + CUSTOM + "\":").getBytes(StandardCharsets.UTF_8)) == -1) {
					byte[] startTag = ("\"" + META + "\":{").getBytes(StandardCharsets.UTF_8);
					int idx = TextUtilities.indexOf(data, startTag);
					
					// With no metadata object there is nowhere to add custom, so the temp file is
					// dropped and the scene is left as it was.
					if (idx < 0) {
						IOUtilities.delete(tmpscene);
						return;
					}
							
					// Inserts an empty custom object as the first member of metadata, so
					// {"metadata":{"a":1 becomes {"metadata":{"custom":{},"a":1 and the parse
					// below finds a custom field.
					data = ArrayUtilities.splice(data, idx + startTag.length, 0, ("\"" + CUSTOM + "\":{},").getBytes(StandardCharsets.UTF_8));
				}
							
				JsonParser parser = jsonFact.createParser(new ByteArrayInputStream(data));
	
	            // Stops at the first custom field name in the buffer.
	            while(parser.nextToken() != JsonToken.FIELD_NAME || !CUSTOM.equals(parser.getCurrentName()))
	            	;
	    		parser.nextToken();
	    		
	    		// Once the parser is on the custom value's opening brace, the reported offset is
	    		// one past it, so subtracting one gives the start of the object to replace.
	    		int offs = (int) parser.getCurrentLocation().getByteOffset()-1;
	            Map<String, Object> custom = (Map<String, Object>) AGOLUtilities.unpack(parser.readValueAsTree());
	    		
				// add the stored custom entries that the map does not already contain
				for (Map.Entry<String, Object> entry : custom.entrySet()) {
					// Values already in the caller's map take precedence and stored entries only
					// fill missing keys; the map passed in is itself extended.
					if (!map.containsKey(entry.getKey())) {
						map.put(entry.getKey(), entry.getValue());
					}
				}
	
				byte[] content = AGOLUtilities.toJsonRecr(map).getBytes(StandardCharsets.UTF_8);
		    	// Replaces the bytes from the old custom object's start to where the parser
		    	// stopped after reading it with the serialized merged map, then streams the
		    	// remaining input after it.
		    	out.write(ArrayUtilities.splice(data, offs, (int)parser.getCurrentLocation().getByteOffset()-offs, content));
		    	IOUtilities.copy(in, out);
	    	}
        	
			// The scene is overwritten only after the try block has finished and closed the temp
			// file.
			IOUtilities.copy(tmpscene, scene);
	    	IOUtilities.delete(tmpscene);
		} catch (Throwable t) {
		}
	}

	
	public PortalItemType getType() {
		return PortalItemType.WEB_SCENE_3D;
	}

	public boolean canPublish() {
		return false;
	}

	public void packageItem(final ProgressDialog dialog, IFile file, IPackageDialog packageDialog, Map<String, Object> itemProps) throws IOException, CoreException {

		File scene = WorkspaceResources.toFile(file);		
		
		while (!dialog.isOpen()) ThreadUtilities.sleep(100);
		
		dialog.setMessage(I18N.PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_sceneFile_length.value(AGOLUtilities.formatSize(scene.length())));
		final File tmpPkg = IOUtilities.createTempDir("webglpkg", "zip");

		// Storing before the copy below means the zipped scene holds the updated properties.
		if (packageDialog.isUpdateFile())
			storeProps(WorkspaceResources.toFile(file), itemProps);
		
		File tmpScenes = new File(tmpPkg, "webscenes");
		tmpScenes.mkdirs();

		long size = IOUtilities.copy(scene, new File(tmpScenes, scene.getName()));
		// copyFiles names each folder after its resource, so this yields tmpPkg/webviewer.
		IContainer libViewer = CELibProjectNature.getCELibRuleFile().getProject().getFolder("webviewer");
		copyFiles(dialog, libViewer, tmpPkg, size);
		File tmpViewer = new File(tmpPkg, "webviewer");
		IOUtilities.delete(new File(tmpViewer, HTML));
		// The offline page takes the usual ceviewer.html name, so the packaged viewer opens the
		// offline variant.
		new File(tmpViewer, OFFLINE_HTML).renameTo(new File(tmpViewer, HTML));
		
		// If the dialog was closed meanwhile, nothing is compressed.
		if (!dialog.isOpen())
			return;

		// compress the package folder
		dialog.setMessage(I18N.COMPRESSING_PACKAGE.value());
		IOUtilitiesWorkspace.saveZipFile(dialog, packageDialog.getPackageFile(), tmpPkg, new File[] { tmpPkg });
		IOUtilities.delete(tmpPkg);
	}

	/**
	 * Recursively mirrors a workspace resource under folder. Each copied file's byte count is
	 * added to size, and the running total is returned and shown in the progress message.
	 */
	private static long copyFiles(final ProgressDialog dialog, IResource res, File folder, long size) throws IOException, CoreException {
		dialog.setMessage(I18N.PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_size.value(AGOLUtilities.formatSize(size)));
		
		if (res instanceof IContainer) {
			File child = new File(folder, res.getName());
			child.mkdirs();
			
			for (IResource member : ((IContainer) res).members()) {
				size = copyFiles(dialog, member, child, size);
			}
		}
		
		else if (res instanceof IFile) {
			size += IOUtilities.copy(((IFile) res).getContents(), new File(folder, res.getName()));
		}
		
		return size;
		
	}

	public void uploadItem(final ProgressDialog dialog, IFile file, IPackageDialog packageDialog, Map<String, Object> itemProps, boolean forced)
			throws JsonProcessingException, IOException, EsriSecurityException, Exception {
		
		IPortalData portal = packageDialog.getPortal();
		File scene = WorkspaceResources.toFile(file);
		
		while (!dialog.isOpen()) ThreadUtilities.sleep(100);
		
		dialog.setMessage(I18N.PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_sceneFile_length.value(AGOLUtilities.formatSize(scene.length())));

		if (packageDialog.isUpdateFile())
			storeProps(WorkspaceResources.toFile(file), itemProps);
		
		if (!dialog.isOpen())
			return;
		
		// The scene file itself is sent, along with the dialog's existing item and the possibly
		// updated properties.
		portal.getPortal().addOrUpdateItem(packageDialog.getExistingItem(), itemProps, portal.getUser(), dialog, scene);
	}

    @Override
	public String toString() {
		return getType().toString();
	}

	public void verify(Map<String, Object> itemProps, StringBuilder warnings, StringBuilder errors) {
		
        // Any formatVersion not listed in VERSIONS only adds a warning; errors is never written
        // here.
        if (!ArrayUtilities.containsEquals(VERSIONS, itemProps.get("formatVersion")))
        	warnings.append(I18N.UNKNOWN_PACKAGE_VERSION_itemProps_get_VERSION_N.value(itemProps.get("formatVersion")));
	}

	public boolean hasAdditionalFilesPage() {
		return false;
	}

	public void addContent(Composite parent, IPackageDialogPage page) {
		
	}

	public boolean canUpdateFile() {
		return true;
	}
}
