package de.dalbeto.android.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sections of KEY=VALUE lines, kept in their order. Keys that stand before the first [section]
 * line belong to the section "*". A null path keeps the file in memory only.
 */
public class INIFile {

	public static final String NO_SECTION = "*";

	private final String _path;
	private final Charset _charset;
	private final Map<String, Map<String, String>> _sections = new LinkedHashMap<String, Map<String, String>>();

	public INIFile(String path) {
		this(path, "UTF-8");
	}

	public INIFile(File file) {
		this(file.getAbsolutePath(), "UTF-8");
	}

	public INIFile(File file, String charset) {
		this(file.getAbsolutePath(), charset);
	}

	private INIFile(String path, String charset) {
		_path = path;
		_charset = Charset.forName(charset);
		loadFile();
	}

	/**
	 * Reads the file again; a missing or unreadable file leaves the sections empty.
	 */
	public void loadFile() {
		_sections.clear();
		if (_path == null || !new File(_path).isFile()) {
			return;
		}
		try {
			String section = NO_SECTION;
			for (String line : Files.readAllLines(new File(_path).toPath(), _charset)) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					addSection(section);
				} else if (line.indexOf('=') > 0 && !line.startsWith(";")) {
					setStringProperty(section, line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void save() {
		if (_path == null) {
			return;
		}
		try {
			File file = new File(_path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			Files.write(file.toPath(), toString().getBytes(_charset));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addSection(String section) {
		if (!_sections.containsKey(section)) {
			_sections.put(section, new LinkedHashMap<String, String>());
		}
	}

	public String getStringProperty(String section, String key) {
		Map<String, String> values = _sections.get(section);
		return values == null ? null : values.get(key);
	}

	public void setStringProperty(String section, String key, String value) {
		addSection(section);
		_sections.get(section).put(key, value == null ? "" : value);
	}

	/**
	 * Null when the key is absent or holds no number.
	 */
	public Integer getIntegerProperty(String section, String key) {
		try {
			String value = getStringProperty(section, key);
			return value == null ? null : Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setIntegerProperty(String section, String key, int value) {
		setStringProperty(section, key, Integer.toString(value));
	}

	/**
	 * 1 and TRUE (any case) read as true; anything else, or no value, as false.
	 */
	public boolean getBooleanProperty(String section, String key) {
		String value = getStringProperty(section, key);
		return "1".equals(value) || "TRUE".equalsIgnoreCase(value);
	}

	public void setBooleanProperty(String section, String key, boolean value) {
		setStringProperty(section, key, value ? "1" : "0");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Map<String, String> unnamed = _sections.get(NO_SECTION);
		if (unnamed != null) {
			appendValues(sb, unnamed);
		}
		for (Map.Entry<String, Map<String, String>> section : _sections.entrySet()) {
			if (!NO_SECTION.equals(section.getKey())) {
				sb.append('[').append(section.getKey()).append("]\n");
				appendValues(sb, section.getValue());
			}
		}
		return sb.toString();
	}

	private static void appendValues(StringBuilder sb, Map<String, String> values) {
		for (Map.Entry<String, String> value : values.entrySet()) {
			sb.append(value.getKey()).append('=').append(value.getValue()).append('\n');
		}
	}
}
