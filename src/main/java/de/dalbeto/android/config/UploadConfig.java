/*
 * Reads and writes upload settings held in an INI-backed config with no section. Pending transfer
 * options are handed in through setUpdatedTransferOptions and written by
 * applyUpdatedTransferOptions, which calls loadFile, copies the options over, always sets the
 * licensee from its argument and calls save. isValid checks that key, survey ID, survey name and
 * customer are all set, and getCustomer falls back to a number taken from the Host entry when no
 * licensee is stored.
 */
package de.dalbeto.android.config;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadConfig extends INIFile {

	/**
	 * Group 1 captures the digits after the last "/L" in an http or https URL, so a path ending in
	 * ".../L42/upload" yields 42.
	 */
	public static final Pattern _UrlPattern = Pattern.compile("^https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]/L([0-9]+).*");

	public static final String UPLOAD_CONFIG_CUSTOMER = "Licensee";
	public static final String UPLOAD_CONFIG_AUTOCONNECT = "AutoConnect";
	public static final String UPLOAD_CONFIG_AUTOUPLOAD = "AutoUpload";
	public static final String UPLOAD_CONFIG_BLOCKUPDATE = "BlockUpdate";
	public static final String UPLOAD_CONFIG_CISNETKEY = "CISnetKey";
	public static final String UPLOAD_CONFIG_SURVEYID = "SurveyID";
	public static final String UPLOAD_CONFIG_SURVEYNAME = "SurveyName";

	HashMap<String, Object> _updatedTransferOptions;

	public UploadConfig(File configFile) {
		super(configFile);
	}

	public void setUpdatedTransferOptions(HashMap<String, Object> options) {
		_updatedTransferOptions = options;
	}

	public void applyUpdatedTransferOptions(int customerID) {
		loadFile();
		if(_updatedTransferOptions != null) {
			Integer autoConnect = (Integer) _updatedTransferOptions.get(UPLOAD_CONFIG_AUTOCONNECT);
			// Only values above -1 are written, so -1 in the options leaves the stored setting
			// unchanged.
			if(autoConnect > -1)
				setAutoConnect(autoConnect);

			Integer autoUpload = (Integer) _updatedTransferOptions.get(UPLOAD_CONFIG_AUTOUPLOAD);
			if(autoUpload > -1)
				setAutoUpload(autoUpload);

			setBlockUpdate((Boolean) _updatedTransferOptions.get(UPLOAD_CONFIG_BLOCKUPDATE));

			setCISnetKey((String) _updatedTransferOptions.get(UPLOAD_CONFIG_CISNETKEY));
			setSurveyId((Integer) _updatedTransferOptions.get(UPLOAD_CONFIG_SURVEYID));
			setSurveyName((String) _updatedTransferOptions.get(UPLOAD_CONFIG_SURVEYNAME));
		}
		// Runs even when no options were set, so the licensee is saved on every call.
		setLicensee(customerID);
		save();
	}
	
	public boolean isValid() {
		// A missing key or name reads as empty and a missing ID as 0, so any unset field makes the
		// config invalid.
		return !getCISnetKey().isEmpty() && getSurveyID() > 0 && !getSurveyName().isEmpty() && getCustomer() > 0;
	}

	// getter & setter
	
	public boolean getAutoConnect() {
		return getBooleanProperty(NO_SECTION, UPLOAD_CONFIG_AUTOCONNECT);
	}

	public void setAutoConnect(int autoConnect) {
		setIntegerProperty(NO_SECTION, UPLOAD_CONFIG_AUTOCONNECT, autoConnect);
	}

	public boolean getAutoUpload() {
		return getBooleanProperty(NO_SECTION, UPLOAD_CONFIG_AUTOUPLOAD);
	}

	public void setAutoUpload(int autoUpload) {
		setIntegerProperty(NO_SECTION, UPLOAD_CONFIG_AUTOUPLOAD, autoUpload);
	}

	public boolean getBlockUpdate() {
		// Pending options, once set, take precedence over the stored value, even before they are
		// applied.
		if(_updatedTransferOptions != null && _updatedTransferOptions.containsKey(UPLOAD_CONFIG_BLOCKUPDATE))
			return (Boolean) _updatedTransferOptions.get(UPLOAD_CONFIG_BLOCKUPDATE);
		else
			return getBooleanProperty(NO_SECTION, UPLOAD_CONFIG_BLOCKUPDATE);
	}

	public void setBlockUpdate(boolean blockUpdate) {
		setBooleanProperty(NO_SECTION, UPLOAD_CONFIG_BLOCKUPDATE, blockUpdate);
	}

	public String getCISnetKey() {
		return getStringProperty(NO_SECTION, UPLOAD_CONFIG_CISNETKEY) != null ? getStringProperty(NO_SECTION, UPLOAD_CONFIG_CISNETKEY) : "";
	}

	public void setCISnetKey(String cisNetKey) {
		setStringProperty(NO_SECTION, UPLOAD_CONFIG_CISNETKEY, cisNetKey);
	}

	public int getSurveyID() {
		return getIntegerProperty(NO_SECTION, UPLOAD_CONFIG_SURVEYID) != null ? getIntegerProperty(NO_SECTION, UPLOAD_CONFIG_SURVEYID) : 0;
	}

	public void setSurveyId(int surveyId) {
		setIntegerProperty(NO_SECTION, UPLOAD_CONFIG_SURVEYID, surveyId);
	}

	public String getSurveyName() {
		return getStringProperty(NO_SECTION, UPLOAD_CONFIG_SURVEYNAME) != null? getStringProperty(NO_SECTION, UPLOAD_CONFIG_SURVEYNAME) : "";
	}

	public void setSurveyName(String surveyName) {
		setStringProperty(NO_SECTION, UPLOAD_CONFIG_SURVEYNAME, surveyName);
	}

	public int getCustomer() {
		Integer customer = getIntegerProperty(NO_SECTION, UPLOAD_CONFIG_CUSTOMER);
		if(customer == null) {
			// fall back to the licensee number encoded in the host URL
			final String url = getStringProperty(NO_SECTION, "Host");
			// A missing Host is matched as an empty string, which fails the pattern and yields 0.
			Matcher matcher = _UrlPattern.matcher(url != null ? url : "");
			if(matcher.matches()) {
				try {
					customer = Integer.parseInt(matcher.group(1));
				} catch (NumberFormatException e) {
					customer = 0;
				}
			} else
				customer = 0;
		}
		// A stored licensee, once present, is returned as is, even when it is 0 or negative.
		return customer;
	}

	private void setLicensee(int licensee) {
		setIntegerProperty(NO_SECTION, UPLOAD_CONFIG_CUSTOMER, licensee);
	}

}
