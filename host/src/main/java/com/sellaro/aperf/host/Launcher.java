/*
 * Builds the framework properties for an Equinox launch and starts the Eclipse IDE workbench in
 * this process. main gives configuration the bundle list file and a "config" folder beside it.
 * configuration reads every listed file's manifest through symbolicName and collects the real
 * bundles into osgi.bundles. Jars without a Bundle-SymbolicName whose names start with a BATIK
 * prefix are packed by mergeBatik into one bundle jar in that folder. The properties must reach
 * EclipseStarter before run is called.
 */
package com.sellaro.aperf.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Eclipse IDE workbench in this process with the bundles that the build lists (the
 * platform from Maven Central, the stand-ins and the plugin).
 * Usage: Launcher &lt;bundles.txt&gt; &lt;workspace folder&gt;
 */
public class Launcher {

	/** Start levels of the bundles that must run before the others. */
	private static final Map<String, String> START = Map.of(
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.common", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.apache.aries.spifly.dynamic.bundle", "@2:start",
			"org.eclipse.core.runtime", "@start");

	/** Plain jars merged into the bundle org.apache.batik.css that org.eclipse.e4.ui.css.core requires. */
	private static final String[] BATIK = { "batik-", "xmlgraphics-commons-", "xml-apis-ext-" };

	/**
	 * args[0] is the bundle list file and args[1] is the workspace folder; no extra bundles are
	 * passed here.
	 */
	public static void main(String[] args) throws Exception {
		File bundles = new File(args[0]);
		Map<String, String> props = configuration(bundles, new File(bundles.getParentFile(), "config"), List.of());
		// Must come before run, which reads these initial properties when it starts the framework.
		EclipseStarter.setInitialProperties(props);
		// -clean discards the framework's cached state in the configuration area, -consoleLog
		// sends the log to the console and -data sets the workspace. run then runs the application
		// named by eclipse.application.
		EclipseStarter.run(new String[] { "-clean", "-consoleLog", "-data", new File(args[1]).getAbsolutePath() }, null);
	}

	/**
	 * The framework properties (what config.ini would hold) for the bundles in the list, the extra
	 * jars next to it and the given more bundles (jars or folders).
	 */
	public static Map<String, String> configuration(File bundleList, File area, List<File> more) throws IOException {
		List<File> files = new ArrayList<File>();
		// The list is one line of paths joined by the platform path separator, and trim drops the
		// trailing newline. An empty list yields one empty path, which symbolicName maps to null,
		// so it is skipped.
		for (String path : Files.readString(bundleList.toPath()).trim().split(File.pathSeparator)) {
			files.add(new File(path));
		}
		// listFiles gives null when the extra folder does not exist, which is why the null check
		// follows.
		File[] extra = new File(bundleList.getParentFile(), "extra").listFiles();
		if (extra != null) {
			files.addAll(List.of(extra));
		}
		files.addAll(more);
		area.mkdirs();
		List<File> batik = new ArrayList<File>();
		StringBuilder osgiBundles = new StringBuilder();
		// Order is kept, so bundles appear in osgi.bundles in list order, then extra, then more.
		for (File file : files) {
			String name = symbolicName(file);
			// A file with no Bundle-SymbolicName is not a bundle: it is either collected for the
			// Batik merge or dropped.
			if (name == null) {
				for (String prefix : BATIK) {
					if (file.getName().startsWith(prefix)) batik.add(file);
				}
				continue;
			}
			// org.eclipse.osgi is the framework itself, which EclipseStarter runs, so it is not
			// installed as a bundle.
			if (name.equals("org.eclipse.osgi")) continue;
			if (osgiBundles.length() > 0) osgiBundles.append(',');
			// reference:file: installs the jar or folder in place without copying it. For example,
			// felix.scr becomes "reference:file:/p/org.apache.felix.scr.jar@2:start".
			osgiBundles.append("reference:file:").append(file.getAbsolutePath()).append(START.getOrDefault(name, ""));
		}
		// The merged jar is rebuilt and listed on every launch, even when no Batik jars were
		// found.
		osgiBundles.append(",reference:file:").append(mergeBatik(batik, new File(area, "org.apache.batik.css.jar")).getAbsolutePath());

		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.bundles", osgiBundles.toString());
		// Bundles without a level in START get level 4, so the @2 ones start first.
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.configuration.area", area.getAbsolutePath());
		props.put("osgi.install.area", area.getAbsolutePath());
		props.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		return props;
	}

	/**
	 * Reads the manifest from a folder's META-INF/MANIFEST.MF or from a .jar. Any other file, or a
	 * folder without a manifest, gives null.
	 */
	private static String symbolicName(File file) throws IOException {
		Manifest manifest = null;
		if (file.isDirectory()) {
			File mf = new File(file, "META-INF/MANIFEST.MF");
			if (mf.exists()) {
				try (var in = Files.newInputStream(mf.toPath())) {
					manifest = new Manifest(in);
				}
			}
		} else if (file.getName().endsWith(".jar")) {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		// Drops directives, so "org.eclipse.ui; singleton:=true" gives "org.eclipse.ui".
		return name == null ? null : name.split(";")[0].trim();
	}

	/** One bundle org.apache.batik.css 1.19.0 exporting every package of the given jars. */
	private static File mergeBatik(List<File> jars, File target) throws IOException {
		// The manifest is filled here but written last, because Export-Package is known only after
		// every entry has been copied.
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		main.putValue("Bundle-Version", "1.19.0");
		main.putValue("Import-Package", "org.w3c.css.sac;version=\"1.3.0\",org.w3c.css.sac.helpers;version=\"1.3.0\"");
		// Lets the merged classes load any package at run time without declaring it.
		main.putValue("DynamicImport-Package", "*");
		Set<String> packages = new TreeSet<String>();
		Set<String> seen = new TreeSet<String>();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
			for (File file : jars) {
				try (JarFile jar = new JarFile(file)) {
					for (JarEntry entry : jar.stream().toList()) {
						String name = entry.getName();
						// Each jar's own META-INF (manifests, signatures) is left out. When a name
						// repeats across jars, only the first jar's entry is kept, since seen.add
						// returns false for a duplicate.
						if (entry.isDirectory() || name.startsWith("META-INF/") || !seen.add(name)) continue;
						// For example, "org/apache/batik/css/parser/Parser.class" adds
						// "org.apache.batik.css.parser". The TreeSet sorts the packages and
						// removes duplicates.
						if (name.endsWith(".class")) packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
						out.putNextEntry(new JarEntry(name));
						jar.getInputStream(entry).transferTo(out);
						out.closeEntry();
					}
				}
			}
			StringBuilder exports = new StringBuilder();
			for (String p : packages) {
				exports.append(exports.length() > 0 ? "," : "").append(p).append(";version=\"1.19.0\"");
			}
			main.putValue("Export-Package", exports.toString());
			out.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
			manifest.write(out);
			out.closeEntry();
		}
		return target;
	}
}
