/* Stand-in for the tool layer's template printer. A template is text with ${name} (the subclass's
   public field, or the value of its public no-argument method, of that name) and blocks
   <!--NAME-->...<!--/NAME-->. printTemplate prints the current block: on meeting a block it calls the
   subclass's public method NAME with that block as the current one, so each printTemplate call the
   method makes prints the block once more with the fields it has set. */
package com.geensys.ab.common.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

public class TemplatePrinter {

	private static final Pattern TAG = Pattern.compile("\\$\\{(\\w+)\\}|<!--(/?)([A-Z_]+)-->");

	private record Field(String name) {
	}

	private record Block(String name, List<Object> body) {
	}

	private final Writer writer;
	private List<Object> block = List.of();

	public TemplatePrinter(Writer writer) {
		this.writer = writer;
	}

	public TemplatePrinter(String fileName) throws IOException {
		this(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
	}

	public void readTemplate(Bundle bundle, String path) throws IOException {
		URL url = FileLocator.find(bundle, new Path(path));
		if (url == null) {
			throw new FileNotFoundException(path);
		}
		String text;
		try (InputStream in = url.openStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Deque<List<Object>> outer = new ArrayDeque<List<Object>>();
		List<Object> current = new ArrayList<Object>();
		Matcher tag = TAG.matcher(text);
		int at = 0;
		while (tag.find()) {
			current.add(text.substring(at, tag.start()));
			at = tag.end();
			if (tag.group(1) != null) {
				current.add(new Field(tag.group(1)));
			} else if (tag.group(2).isEmpty()) {
				Block inner = new Block(tag.group(3), new ArrayList<Object>());
				current.add(inner);
				outer.push(current);
				current = inner.body();
			} else {
				current = outer.pop();
			}
		}
		current.add(text.substring(at));
		block = current;
	}

	public void printTemplate() {
		try {
			for (Object node : block) {
				if (node instanceof Block inner) {
					List<Object> outer = block;
					block = inner.body();
					try {
						getClass().getMethod(inner.name()).invoke(this);
					} finally {
						block = outer;
					}
				} else {
					writer.write(node instanceof Field field ? String.valueOf(value(field.name())) : (String) node);
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private Object value(String name) throws ReflectiveOperationException {
		try {
			return getClass().getField(name).get(this);
		} catch (NoSuchFieldException e) {
			return getClass().getMethod(name).invoke(this);
		}
	}

	public void close() throws IOException {
		writer.close();
	}
}
