/*
 * All state lives in static fields that every call shares. A request carrying GRP and PRJ moves
 * status from INVALID to VORLAUF when a CRN is found under the configured home folder; until then,
 * and after JNIExit, other requests get an ERROR# reply. Status becomes INTERVIEW on START, on
 * RESUME of a stored RST, or when a leftover Current.RST is found, and returns to VORLAUF when the
 * interview ends. JNIProcessRequest decodes the query string, dispatches on status and CMD, and
 * returns the page as UTF-8 bytes. Each answer rewrites Daten/Rst/Current.RST and copies files
 * registered under keys such as Q3N1 into Daten/Int. After the last question the answers go to a
 * NUM file in Daten/Upload and the media files move there. Then the COMPLETED counters in
 * Interview.Status are raised and the upload callback runs.
 */
package de.dalbeto.android.standin;

import android.location.Location;

import de.dalbeto.android.cisrun.JNIWrapper;
import de.dalbeto.android.config.INIFile;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Plain stand-in for the native interview engine libCISdroid (JNIWrapper's native methods), a
 * Robolectric shadow; no rebuild of the real engine. It runs a small interview from a plain-text
 * CRN: one question a line; "PHOTO text" and "AUDIO text" ask for a photo or a recording; the
 * marker lines "#GPS" and "#TIMEOUT=seconds" turn on location tracking and the project timeout.
 * Pages link back relative to the base URL (CMD=START, RESUME, INTERRUPT, ABORT; a form whose
 * submit carries the answer as N1 and W), and the Java callbacks are called as the real engine
 * calls them.
 */
@Implements(value = JNIWrapper.class, isInAndroidSdk = false)
public class ShadowJNIWrapper {
	private static final int INVALID = 0, VORLAUF = 1, INTERVIEW = 2;
	private static final Pattern INPUT_PATTERN = Pattern.compile("Q(\\d+)N(\\d+)");

	private static String home = "";
	private static int compNr;
	private static int status;
	private static String grp = "", prj = "", language = "";
	private static File prjFolder;
	private static final List<String> questions = new ArrayList<String>();
	private static boolean gps;
	private static int timeout;
	private static int intNr, question;
	private static final List<String> answers = new ArrayList<String>();
	private static final Map<String, String> infoVars = new HashMap<String, String>();
	private static final Map<String, String> fileMap = new LinkedHashMap<String, String>();

	@Resetter
	public static void reset() {
		status = INVALID;
		grp = prj = "";
		questions.clear();
		answers.clear();
		infoVars.clear();
		fileMap.clear();
	}

	@Implementation
	protected static byte[] JNIProcessRequest(String request) {
		return process(request).getBytes(StandardCharsets.UTF_8);
	}

	private static String process(String request) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : request.replaceFirst("^\\?", "").split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		if (query.containsKey("GRP") && query.containsKey("PRJ")) {
			return load(query.get("GRP"), query.get("PRJ"), query.containsKey("LANGUAGE") ? query.get("LANGUAGE") : "");
		}
		if (status == INVALID) {
			return "ERROR#No project loaded";
		}
		String cmd = query.containsKey("CMD") ? query.get("CMD") : "";
		if (status == INTERVIEW) {
			if (cmd.equals("INTERRUPT")) {
				if (!JNIWrapper.onQueryInterrupt()) {
					return questionPage();
				}
				writeRst(new File(rstFolder(), "Stored." + infoVars.get(JNIWrapper.VAR_RSTID) + ".RST"), infoVars.get(JNIWrapper.VAR_RSTCOMMENT));
				endInterview();
				return page("Interview interrupted", "<p>Stored as " + infoVars.get(JNIWrapper.VAR_RSTID) + ".</p>" + startLinks());
			} else if (cmd.equals("ABORT")) {
				if (!JNIWrapper.onQueryAbort()) {
					return questionPage();
				}
				endInterview();
				return startPage();
			} else if (cmd.equals("CANCEL") || cmd.equals("TIMEOUT")) {
				endInterview();
				return startPage();
			} else if (query.containsKey("N1")) {
				return answer(query.get("N1"));
			}
			return questionPage();
		}
		if (cmd.equals("START")) {
			File intFile = new File(intFolder(), prj + ".INT");
			intNr = readNumber(intFile) + 1;
			write(intFile, String.format(Locale.US, "%09d", intNr));
			question = 0;
			answers.clear();
			count(0);
			status = INTERVIEW;
			saveCurrent();
			return questionPage();
		} else if (cmd.equals("RESUME")) {
			String id = JNIWrapper.onQueryResume();
			File stored = new File(rstFolder(), "Stored." + id + ".RST");
			if (!id.isEmpty() && stored.isFile()) {
				readRst(stored);
				stored.delete();
				status = INTERVIEW;
				saveCurrent();
				return questionPage();
			}
		}
		return startPage();
	}

	/**
	 * Loads the project's newest CRN. The project already running keeps its interview, and a
	 * Current.RST left by an interview that did not end continues it.
	 */
	private static String load(String group, String project, String lang) {
		if (status == INTERVIEW && group.equals(grp) && project.equals(prj)) {
			return questionPage();
		}
		for (String line : JNIWrapper.getConfigData().split("\n")) {
			if (line.startsWith(JNIWrapper.CFG_GLOBAL_HOME + "=")) {
				home = line.substring(line.indexOf('=') + 1);
			} else if (line.startsWith(JNIWrapper.CFG_PROJECT_COMPNR + "=")) {
				compNr = Integer.parseInt(line.substring(line.indexOf('=') + 1));
			}
		}
		File folder = new File(home, "Gruppen/" + group + "/Projekte/" + project);
		File[] crns = folder.listFiles((dir, name) -> name.matches(Pattern.quote(project) + "\\.[0-9]{4}\\.[0-9]{4}\\.CRN"));
		if (crns == null || crns.length == 0) {
			status = INVALID;
			return "ERROR#Unknown project " + group + "/" + project;
		}
		java.util.Arrays.sort(crns);
		grp = group;
		prj = project;
		language = lang;
		prjFolder = folder;
		questions.clear();
		gps = false;
		timeout = 0;
		for (String line : readLines(crns[crns.length - 1])) {
			if (line.equals("#GPS")) {
				gps = true;
			} else if (line.startsWith("#TIMEOUT=")) {
				timeout = Integer.parseInt(line.substring(9).trim());
			} else if (!line.trim().isEmpty() && !line.startsWith("#")) {
				questions.add(line.trim());
			}
		}
		status = VORLAUF;
		File current = new File(rstFolder(), "Current.RST");
		if (current.isFile()) {
			readRst(current);
			status = INTERVIEW;
			return questionPage();
		}
		return startPage();
	}

	private static String answer(String value) {
		while (answers.size() <= question) {
			answers.add("");
		}
		answers.set(question, value);
		for (Map.Entry<String, String> entry : fileMap.entrySet()) {
			Matcher m = INPUT_PATTERN.matcher(entry.getKey());
			if (!m.matches()) {
				continue;
			}
			String base = String.format(Locale.US, "%09d.%09d.%04d.%03d.", compNr, intNr, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			File[] old = intFolder().listFiles((dir, name) -> name.startsWith(base));
			for (File f : old != null ? old : new File[0]) {
				f.delete();
			}
			File source = new File(entry.getValue());
			if (!entry.getValue().equals("-") && source.isFile()) {
				String ext = source.getName().substring(source.getName().lastIndexOf('.') + 1);
				try {
					FileUtils.copyFile(source, new File(intFolder(), base + ext));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		question++;
		if (question < questions.size()) {
			saveCurrent();
			return questionPage();
		}

		// the last answer ends the interview: NUM file and media files into Upload
		File upload = new File(prjFolder, "Daten/Upload");
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		StringBuilder num = new StringBuilder();
		for (int i = 0; i < answers.size(); i++) {
			num.append(String.format(Locale.US, "Q%d=%s\n", i + 1, answers.get(i)));
		}
		write(new File(upload, String.format(Locale.US, "%09d_%09d_%s.%s.NUM", compNr, intNr, stamp, prj)), num.toString());
		String prefix = String.format(Locale.US, "%09d.%09d.", compNr, intNr);
		File[] media = intFolder().listFiles((dir, name) -> name.startsWith(prefix));
		for (File f : media != null ? media : new File[0]) {
			f.renameTo(new File(upload, f.getName()));
		}
		count(1);
		endInterview();
		JNIWrapper.onUploadInterviewData();
		return page("Thank you", "<p>Interview " + intNr + " has ended.</p>" + startLinks());
	}

	/**
	 * Int/Interview.Status holds COMPLETED and ABORTED in the sections OVERALL and TODAY.
	 */
	private static void count(int completed) {
		INIFile counters = new INIFile(new File(intFolder(), "Interview.Status"));
		for (String section : new String[] { "OVERALL", "TODAY" }) {
			for (String key : new String[] { "COMPLETED", "ABORTED" }) {
				Integer value = counters.getIntegerProperty(section, key);
				counters.setIntegerProperty(section, key, (value == null ? 0 : value) + (key.equals("COMPLETED") ? completed : 0));
			}
		}
		counters.save();
	}

	private static void endInterview() {
		new File(rstFolder(), "Current.RST").delete();
		answers.clear();
		status = VORLAUF;
	}

	private static String startPage() {
		StringBuilder sb = new StringBuilder("<p>Language: " + language + "</p><ul>");
		for (int i = 0; i < 8; i++) {
			sb.append("<li>").append(JNIWrapper.queryDeviceProperty(i)).append("</li>");
		}
		sb.append("</ul>");
		if (gps) {
			Location location = JNIWrapper.queryCurrentLocation();
			sb.append("<p>Location: ").append(location == null ? "no fix" : location.getLatitude() + "," + location.getLongitude()).append("</p>");
		}
		return page(grp + " / " + prj, sb + startLinks());
	}

	private static String startLinks() {
		return "<p><a href=\"?CMD=START\">Start interview</a> <a href=\"?CMD=RESUME\">Resume interview</a></p>";
	}

	private static String questionPage() {
		String text = questions.get(question);
		int n = question + 1;
		String input = "Q" + n + "N1";
		String value = question < answers.size() ? answers.get(question) : "";
		StringBuilder sb = new StringBuilder("<form action=\"\" method=\"get\"><p>Question " + n + " of " + questions.size() + ": ");
		if (text.startsWith("PHOTO ")) {
			sb.append(text.substring(6)).append("</p><input type=\"hidden\" name=\"N1\" id=\"" + input + "\" value=\"photo\">")
					.append("<button type=\"button\" id=\"B" + n + "\" onclick=\"CISrun.CaptureMedia('image','" + input + "','B" + n + "','P" + n + "')\">Photo</button>")
					.append("<img id=\"P" + n + "\">");
		} else if (text.startsWith("AUDIO ")) {
			sb.append(text.substring(6)).append("</p><input type=\"hidden\" name=\"N1\" id=\"" + input + "\" value=\"audio\">")
					.append("<button type=\"button\" onclick=\"CISrun.recordAudio('A" + n + "','" + input + "',0,0)\">Record</button>")
					.append("<button type=\"button\" onclick=\"CISrun.playAudio('A" + n + "','" + input + "',0)\">Play</button>")
					.append("<button type=\"button\" onclick=\"CISrun.stopAudio()\">Stop</button>")
					.append("<button type=\"button\" onclick=\"CISrun.resetAudio('A" + n + "','" + input + "')\">Reset</button>")
					.append("<span id=\"A" + n + "\"></span>");
		} else {
			sb.append(text).append("</p><input type=\"text\" name=\"N1\" id=\"" + input + "\" value=\"" + value + "\">");
		}
		sb.append("<input type=\"submit\" name=\"W\" value=\"Next\"></form>")
				.append("<p><a href=\"?CMD=INTERRUPT\">Interrupt</a> <a href=\"?CMD=ABORT\">Abort</a></p>");
		return page(prj + " - interview " + intNr, sb.toString());
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title><script>"
				+ "function UpdateCaptureButton(id, status) { document.getElementById(id).className = status; }"
				+ "function UpdatePreviewImage(id, src) { document.getElementById(id).src = src; }"
				+ "function updateRecorderControl(ctrl, input, status, position, length) {"
				+ " document.getElementById(ctrl).innerHTML = status + ' ' + position + '/' + length; }"
				+ "function persistDOM() { CISrun.persistDOM(document.documentElement.outerHTML); }"
				+ "</script></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static File intFolder() {
		File f = new File(prjFolder, "Daten/Int");
		f.mkdirs();
		return f;
	}

	private static File rstFolder() {
		File f = new File(prjFolder, "Daten/Rst");
		f.mkdirs();
		return f;
	}

	private static void saveCurrent() {
		writeRst(new File(rstFolder(), "Current.RST"), "");
	}

	private static void writeRst(File file, String comment) {
		StringBuilder sb = new StringBuilder();
		sb.append("COMMENT=").append(encode(comment)).append('\n');
		sb.append("INTNR=").append(intNr).append('\n');
		sb.append("QUESTION=").append(question).append('\n');
		for (String a : answers) {
			sb.append("A=").append(encode(a)).append('\n');
		}
		write(file, sb.toString());
	}

	private static void readRst(File file) {
		answers.clear();
		for (String line : readLines(file)) {
			if (line.startsWith("INTNR=")) {
				intNr = Integer.parseInt(line.substring(6));
			} else if (line.startsWith("QUESTION=")) {
				question = Integer.parseInt(line.substring(9));
			} else if (line.startsWith("A=")) {
				answers.add(decode(line.substring(2)));
			}
		}
	}

	@Implementation
	protected static String JNIReadRstComment(String rstFile) {
		for (String line : readLines(new File(rstFile))) {
			if (line.startsWith("COMMENT=")) {
				return decode(line.substring(8));
			}
		}
		return "";
	}

	@Implementation
	protected static String JNIAllocRstID() {
		for (int n = 1;; n++) {
			String id = String.format(Locale.US, "%4s", Integer.toString(n, 36)).replace(' ', '0');
			if (!new File(rstFolder(), "Stored." + id + ".RST").exists()) {
				return id;
			}
		}
	}

	@Implementation
	protected static void JNISaveCurrentRST() {
		if (status == INTERVIEW) {
			saveCurrent();
		}
	}

	@Implementation
	protected static void JNICancelInterview() {
		if (status == INTERVIEW) {
			endInterview();
		}
	}

	/**
	 * Leaves the interview without data but keeps Current.RST, so the next load continues it.
	 */
	@Implementation
	protected static void JNIAbandonInterview() {
		if (status == INTERVIEW) {
			status = VORLAUF;
		}
	}

	@Implementation
	protected static void JNIExit() {
		status = INVALID;
		grp = prj = "";
	}

	@Implementation
	protected static int JNIGetComputerNumber() {
		return compNr;
	}

	@Implementation
	protected static int JNIGetInterviewNumber() {
		return status == INTERVIEW ? intNr : 0;
	}

	@Implementation
	protected static String JNIGetInfoVar(String name) {
		if (JNIWrapper.VAR_GRPNAME.equals(name)) {
			return grp;
		}
		if (JNIWrapper.VAR_PRJNAME.equals(name)) {
			return prj;
		}
		return infoVars.containsKey(name) ? infoVars.get(name) : "";
	}

	@Implementation
	protected static void JNISetInfoVar(String name, String value) {
		infoVars.put(name, value);
	}

	@Implementation
	protected static boolean JNIUsesGPS() {
		return gps;
	}

	@Implementation
	protected static String JNIGetRunVersion() {
		return "engine stand-in 1";
	}

	@Implementation
	protected static void JNIFileMapAdd(String fileName, String fileType) {
		fileMap.put(fileName, fileType);
	}

	@Implementation
	protected static void JNIFileMapClear() {
		fileMap.clear();
	}

	@Implementation
	protected static int JNIGetInterviewStatus() {
		return status;
	}

	@Implementation
	protected static int JNIGetPrjTimeout() {
		return timeout;
	}

	private static int readNumber(File file) {
		List<String> lines = readLines(file);
		return lines.isEmpty() ? 0 : Integer.parseInt(lines.get(0).trim());
	}

	private static List<String> readLines(File file) {
		try {
			return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(File file, String text) {
		try {
			FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
