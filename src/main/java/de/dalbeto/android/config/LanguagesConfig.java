/*
 * Keeps a Languages value in an INI-backed config with no section. Pending options are stored by
 * setUpdatedTransferOptions and only written when applyUpdatedTransferOptions runs, which calls
 * loadFile, copies the Languages entry and calls save.
 */
package de.dalbeto.android.config;

import java.io.File;
import java.util.HashMap;

public class LanguagesConfig extends INIFile {

	public static final String UPLOAD_CONFIG_LANGUAGES = "Languages";
	
	HashMap<String, Object> _updatedTransferOptions;
	
	public LanguagesConfig(File configFile) {
		super(configFile);
	}

	public void setUpdatedTransferOptions(HashMap<String, Object> options) {
		_updatedTransferOptions = options;
	}

	public void applyUpdatedTransferOptions() {
		if(_updatedTransferOptions != null) {
			loadFile();

			setLanguages(((String) _updatedTransferOptions.get(UPLOAD_CONFIG_LANGUAGES)));
			save();
		}
	}

	public void setLanguages(String languages) {
		setStringProperty(NO_SECTION, UPLOAD_CONFIG_LANGUAGES, languages);
	}

	public String getLanguages() {
		// A missing entry reads as an empty string, not null.
		return getStringProperty(NO_SECTION, UPLOAD_CONFIG_LANGUAGES) != null ? getStringProperty(NO_SECTION, UPLOAD_CONFIG_LANGUAGES) : "";
	}

}
