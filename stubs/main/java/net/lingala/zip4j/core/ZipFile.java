package net.lingala.zip4j.core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;

/**
 * Replacement for zip4j 1.3.3's ZipFile with only the members this app calls, adding
 * getZipModel(), which no served zip4j version has. The headers are read by zip4j's own
 * HeaderReader; extraction stays FileHeader.extractFile. It must come before zip4j's own class
 * on the classpath.
 */
public class ZipFile {
	private final File _file;
	private ZipModel _zipModel;

	public ZipFile(File zipFile) throws ZipException {
		if (zipFile == null) {
			throw new ZipException("Input zip file parameter is null");
		}
		_file = zipFile;
	}

	public ZipModel getZipModel() throws ZipException {
		if (_zipModel == null) {
			if (!_file.isFile()) {
				throw new ZipException("zip file does not exist: " + _file);
			}
			try (RandomAccessFile raf = new RandomAccessFile(_file, "r")) {
				// File names are always read as UTF-8 here, while zip4j 1.3.3 lets
				// setFileNameCharset choose the charset.
				_zipModel = new HeaderReader(raf).readAllHeaders("UTF-8");
				_zipModel.setZipFile(_file.getPath());
			} catch (IOException e) {
				throw new ZipException(e);
			}
		}
		return _zipModel;
	}

	public boolean isValidZipFile() {
		try {
			getZipModel();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	public List getFileHeaders() throws ZipException {
		return getZipModel().getCentralDirectory().getFileHeaders();
	}

	public boolean isEncrypted() throws ZipException {
		for (Object header : getFileHeaders()) {
			if (((FileHeader) header).isEncrypted()) {
				return true;
			}
		}
		return false;
	}

	public void setPassword(String password) throws ZipException {
		for (Object header : getFileHeaders()) {
			if (((FileHeader) header).isEncrypted()) {
				((FileHeader) header).setPassword(password.toCharArray());
			}
		}
	}
}
