/*
 * Plain JUnit tests of UploadConfig and LanguagesConfig on files in a temporary folder. Options
 * are handed over with setUpdatedTransferOptions and written with applyUpdatedTransferOptions.
 * They are then checked through new objects that read the files again, so the assertions see only
 * what reached disk.
 */
package de.dalbeto.android.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void transferOptionsSurviveSaveAndNewRead() throws Exception {
		File upload = new File(_folder.getRoot(), "Poll.UPLOAD");
		File lng = new File(_folder.getRoot(), "Poll.LNG");
		HashMap<String, Object> options = new HashMap<String, Object>();
		// AutoConnect 1, AutoUpload -1 and BlockUpdate true all read back as true.
		options.put(UploadConfig.UPLOAD_CONFIG_AUTOCONNECT, 1);
		options.put(UploadConfig.UPLOAD_CONFIG_AUTOUPLOAD, -1);
		options.put(UploadConfig.UPLOAD_CONFIG_BLOCKUPDATE, true);
		options.put(UploadConfig.UPLOAD_CONFIG_CISNETKEY, "k-1");
		options.put(UploadConfig.UPLOAD_CONFIG_SURVEYID, 12);
		options.put(UploadConfig.UPLOAD_CONFIG_SURVEYNAME, "Poll");
		options.put(LanguagesConfig.UPLOAD_CONFIG_LANGUAGES, "de,en");

		// The file already holds AutoUpload=1 and an [OTHER] section, which applying the options
		// must keep.
		FileUtils.writeStringToFile(upload, "AutoUpload=1\n[OTHER]\nKEEP=yes\n", StandardCharsets.UTF_8);
		UploadConfig uploadConfig = new UploadConfig(upload);
		uploadConfig.setUpdatedTransferOptions(options);
		// The customer number 7 is passed here rather than in the map, and it reads back through
		// getCustomer.
		uploadConfig.applyUpdatedTransferOptions(7);
		LanguagesConfig languagesConfig = new LanguagesConfig(lng);
		languagesConfig.setUpdatedTransferOptions(options);
		languagesConfig.applyUpdatedTransferOptions();

		UploadConfig read = new UploadConfig(upload);
		assertTrue(read.getAutoConnect());
		assertTrue(read.getAutoUpload());
		assertTrue(read.getBlockUpdate());
		assertEquals("k-1", read.getCISnetKey());
		assertEquals(12, read.getSurveyID());
		assertEquals("Poll", read.getSurveyName());
		assertEquals(7, read.getCustomer());
		assertTrue(read.isValid());
		assertEquals("yes", read.getStringProperty("OTHER", "KEEP"));
		assertEquals("de,en", new LanguagesConfig(lng).getLanguages());
	}

	@Test
	public void customerFallsBackToHostUrl() throws Exception {
		File upload = _folder.newFile("Poll.UPLOAD");
		// With no Licensee line, the customer 815 comes from the L815 part of the host URL path.
		Files.write(upload.toPath(), "Host=https://server.example/L815/xmlrpc/cisnet.php\nAutoUpload=0\n".getBytes(StandardCharsets.UTF_8));
		UploadConfig config = new UploadConfig(upload);
		assertEquals(815, config.getCustomer());
		assertFalse(config.getAutoUpload());
		// isValid is false for this file, which holds only Host and AutoUpload.
		assertFalse(config.isValid());
	}
}
