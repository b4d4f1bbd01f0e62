/*
 * Tests web scene previews, prop storage, version warnings and packaging of the 3ws item type in
 * the running workbench. Scenes are gzip-compressed JSON created in the scenes folder of workspace
 * project W. scene throws when a file of that name already exists, so each test uses its own
 * names. Previews are checked through the addresses SystemBrowser records, and the local HTTP
 * server must serve the scene's exact bytes.
 */
package com.talmetra.formats.webgl;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.check;

import com.esri.agol.common.IPackageDialog;
import com.esri.agol.common.IPortalData;
import com.esri.agol.common.ProgressDialog;
import com.talmetra.cityengine.HTTPServer;
import com.talmetra.cityengine.tests.SystemBrowser;
import com.talmetra.cityengine.version.URLs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/** Web scene previews and the web scene item type, in the running workbench. */
public class WebGLTests {

	/**
	 * Creates, opens and adds the scenes folder only when project W is new.
	 */
	static IFile scene(String name, byte[] content) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("W");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			project.getFolder("scenes").create(true, true, null);
		}
		IFile file = project.getFile("scenes/" + name);
		file.create(new ByteArrayInputStream(content), true, null);
		return file;
	}

	/**
	 * The gzip stream is closed before the buffer is read, which writes the gzip trailer into it.
	 */
	static byte[] gzip(String json) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * Decompresses from the file's local location, so it sees what storeProps wrote to disk.
	 */
	static String gunzip(IFile file) throws Exception {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file.getLocation().toFile()))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public void testPreviewsOpenTheServedSceneInTheSystemBrowser() throws Exception {
		IFile file = scene("my scene.3ws", gzip("{}"));
		SystemBrowser.clear();
		new CEWebSceneLocalPreview().open(file.getLocation());
		// A file outside the workspace is previewed too. Only three addresses are expected, so
		// this call must launch nothing.
		new CEWebSceneLocalPreview().open(new Path(System.getProperty("java.io.tmpdir")).append("x.3ws"));
		new CEWebScenePreview().open(file.getLocation());
		new VrWebGLPreview().open(file.getLocation());

		// Base address of the built-in web server on its current port. The space in the file name
		// is encoded as %20 in sceneUrl.
		String local = "http://localhost:" + HTTPServer.getWebServer().getPort() + "/";
		String sceneUrl = local + "W/scenes/my%20scene.3ws";
		List<String> expected = List.of(local + "ceviewer_offline.html?3dWebScene=" + sceneUrl,
				URLs.PORTAL_URL + "/apps/CEWebViewer/viewer.html?3dWebScene=" + sceneUrl, URLs.PORTAL_URL + "/apps/360vr/index.html?url=" + sceneUrl);
		// Order matters: local offline viewer, then the portal web viewer, then the 360 viewer.
		List<String> opened = SystemBrowser.launched(3);
		check(opened.equals(expected), "opened " + opened);
		// Fetching the scene address must return the same gzip bytes that were written.
		check(Arrays.equals(new URL(sceneUrl).openStream().readAllBytes(), gzip("{}")), "the scene's bytes");
	}

	public void testPropsAreStoredInTheSceneAndReadBack() throws Exception {
		// Shared JSON tail. The check below requires storeProps to leave everything after the
		// custom object unchanged.
		String tail = ",\"version\":\"2.0\"},\"layers\":[{\"id\":1}]}";
		IFile withCustom = scene("custom.3ws", gzip("{\"metadata\":{\"custom\":{\"author\":\"A\",\"keep\":\"k\"}" + tail));
		// The word custom outside metadata must not be mistaken for the custom object.
		IFile without = scene("plain.3ws", gzip("{\"metadata\":{\"formatVersion\":\"1\"},\"x\":\"custom\"}"));
		IFile noMetadata = scene("none.3ws", gzip("{\"x\":1}"));
		Map<String, Object> props = new HashMap<>(Map.of("author", "B"));
		ItemType3WS.storeProps(withCustom.getLocation().toFile(), props);
		// This store runs on a separate daemon thread, joined for at most ten seconds. The later
		// check requires it to have finished.
		Thread store = new Thread(() -> ItemType3WS.storeProps(without.getLocation().toFile(), new HashMap<>(Map.of("tags", "t"))));
		store.setDaemon(true);
		store.start();
		store.join(10_000);
		ItemType3WS.storeProps(noMetadata.getLocation().toFile(), props);

		// Expected read-back: title custom from the file name, author overwritten to B, keep
		// preserved, formatVersion taken from the metadata version 2.0, plus a thumbnail.
		Map<String, Object> read = new ItemType3WS().createProps(withCustom);
		check(read.get("title").equals("custom") && read.get("author").equals("B") && read.get("keep").equals("k")
				&& read.get("formatVersion").equals("2.0") && read.containsKey("thumbnail"), "read " + read);
		check(gunzip(withCustom).startsWith("{\"metadata\":{\"custom\":{") && gunzip(withCustom).endsWith("}" + tail), gunzip(withCustom));
		// A missing custom object is added first inside metadata, ahead of formatVersion, and the
		// rest stays as written.
		check(!store.isAlive() && gunzip(without).equals("{\"metadata\":{\"custom\":{\"tags\":\"t\"},\"formatVersion\":\"1\"},\"x\":\"custom\"}"), gunzip(without));
		check(new ItemType3WS().createProps(without).get("formatVersion").equals("1"), "formatVersion");
		// A file without metadata stays untouched, and only title and thumbnail are read from it.
		check(gunzip(noMetadata).equals("{\"x\":1}"), gunzip(noMetadata));
		check(new ItemType3WS().createProps(noMetadata).keySet().equals(Set.of("title", "thumbnail")), "no metadata");
	}

	public void testVerifyWarnsOfUnknownVersions() {
		// 1, 1.0, 2 and 2.0 must give no warning, while 3 and a missing version must each give
		// one.
		for (String version : new String[] { "1", "1.0", "2", "2.0", "3", null }) {
			StringBuilder warnings = new StringBuilder();
			Map<String, Object> props = new HashMap<>();
			props.put("formatVersion", version);
			new ItemType3WS().verify(props, warnings, new StringBuilder());
			check(warnings.isEmpty() == (version != null && !version.equals("3")), version + ": " + warnings);
		}
	}

	public void testPackageHoldsTheSceneAndTheViewer() throws Exception {
		IFile file = scene("pkg.3ws", gzip("{}"));
		File zip = File.createTempFile("webgl", ".zip");
		// The package dialog is answered inline as a new package without an update, portal or
		// existing item, written to a temporary zip.
		new ItemType3WS().packageItem(new ProgressDialog(), file, new IPackageDialog() {
			public boolean isUpdateFile() {
				return false;
			}

			public File getPackageFile() {
				return zip;
			}

			public IPortalData getPortal() {
				return null;
			}

			public String getExistingItem() {
				return null;
			}
		}, new HashMap<>());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// Collects every entry name. The check needs the scene under webscenes/ and the viewer
			// page under webviewer/.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		zip.delete();
		check(entries.contains("webscenes/pkg.3ws") && entries.contains("webviewer/ceviewer.html"), "entries " + entries);
	}
}
