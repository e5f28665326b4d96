/*
 * Each XML-RPC method name is routed through getHandler to call, which answers from the folder's
 * files and from the server.properties settings read once at construction. ModuleLogin or
 * LoginCISnetKey creates a session under a random token, which every session-bound call must pass
 * first. A download zips the newest project folder into the session and hands it out in parts from
 * a moving offset. An upload collects parts until EndUploadFile checks their MD5 and stages them.
 * ImportUploadedData writes the staged files into a folder numbered by a server-wide count under
 * Uploads. ReconcileProjects compares the client's versions and revisions with the CRN names
 * served, and I/O and digest failures reach the client as XML-RPC error 500.
 */
package de.dalbeto.android.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Small working stand-in for the survey server (XML-RPC, /L&lt;licensee&gt;/xmlrpc/cisnet.php) on
 * loopback; Apache XML-RPC server 3.1.3 does the protocol. Its folder holds:
 * server.properties (company, user, password; per project "group/project.Key" for AutoConnect,
 * AutoUpload, BlockUpdate, CISnetKey, SurveyID, SurveyName, Languages and LastIntNr),
 * Gruppen/&lt;group&gt;/Projekte/&lt;project&gt;/ with the projects it serves, INCLUDE/ with the
 * HTML include files, and Uploads/, where it keeps what is uploaded; an upload whose NUM file is
 * empty is not imported (the import answers false).
 * Start: SurveyServer &lt;port&gt; &lt;folder&gt;.
 */
public class SurveyServer implements XmlRpcHandlerMapping {
	private final File _root;
	private final Properties _settings = new Properties();
	private final WebServer _webServer;
	private final Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();
	private int _imports;

	private static class Session {
		String project;
		byte[] download;
		int downloadOffset;
		ByteArrayOutputStream upload;
		String uploadName;
		final List<String> staged = new ArrayList<String>();
		final Map<String, byte[]> stagedData = new HashMap<String, byte[]>();
	}

	public SurveyServer(int port, File root) throws IOException {
		_root = root;
		File settings = new File(root, "server.properties");
		if (settings.isFile()) {
			try (InputStream in = new FileInputStream(settings)) {
				_settings.load(in);
			}
		}
		_webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		_webServer.getXmlRpcServer().setHandlerMapping(this);
		_webServer.start();
	}

	public int getPort() {
		return _webServer.getPort();
	}

	public void shutdown() {
		_webServer.shutdown();
	}

	public static void main(String[] args) throws IOException {
		SurveyServer server = new SurveyServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Survey server stand-in on http://127.0.0.1:" + server.getPort() + "/L%d/xmlrpc/cisnet.php serving " + args[1]);
	}

	@Override
	public XmlRpcHandler getHandler(final String method) {
		return new XmlRpcHandler() {
			@Override
			public Object execute(XmlRpcRequest request) throws XmlRpcException {
				Object[] params = new Object[request.getParameterCount()];
				for (int i = 0; i < params.length; i++) {
					params[i] = request.getParameter(i);
				}
				try {
					return call(method, params);
				} catch (IOException | NoSuchAlgorithmException e) {
					throw new XmlRpcException(500, e.toString());
				}
			}
		};
	}

	private String setting(String project, String key, String fallback) {
		return _settings.getProperty(project + "." + key, fallback);
	}

	private Session session(Object token) throws XmlRpcException {
		Session session = _sessions.get(String.valueOf(token));
		if (session == null) {
			throw new XmlRpcException(401, "Unknown token");
		}
		return session;
	}

	private String login(String project) {
		String token = UUID.randomUUID().toString();
		Session session = new Session();
		session.project = project;
		_sessions.put(token, session);
		return token;
	}

	/** "group/project" of each project served, with its newest CRN. */
	private Map<String, File> servedProjects() {
		Map<String, File> projects = new HashMap<String, File>();
		File[] groups = new File(_root, "Gruppen").listFiles();
		for (File group : groups != null ? groups : new File[0]) {
			File[] prjs = new File(group, "Projekte").listFiles();
			for (File prj : prjs != null ? prjs : new File[0]) {
				String[] crns = prj.list((dir, name) -> name.matches(java.util.regex.Pattern.quote(prj.getName()) + "\\.[0-9]{4}\\.[0-9]{4}\\.CRN"));
				if (crns != null && crns.length > 0) {
					Arrays.sort(crns);
					projects.put(group.getName() + "/" + prj.getName(), new File(prj, crns[crns.length - 1]));
				}
			}
		}
		return projects;
	}

	private Object call(String method, Object[] p) throws XmlRpcException, IOException, NoSuchAlgorithmException {
		switch (method) {
		case "ModuleLogin":
			if (!p[1].equals(_settings.getProperty("company")) || !p[2].equals(_settings.getProperty("user"))
					|| !p[3].equals(_settings.getProperty("password"))) {
				throw new XmlRpcException(403, "Wrong company, user or password");
			}
			return login(null);
		case "LoginCISnetKey":
			for (String project : servedProjects().keySet()) {
				if (p[0].equals(setting(project, "CISnetKey", project))) {
					return login(project);
				}
			}
			throw new XmlRpcException(403, "Unknown CISnet key");
		case "Logout":
			_sessions.remove(String.valueOf(p[0]));
			return Boolean.TRUE;
		case "ReconcileProjects":
			return reconcile(session(p[0]), (Object[]) p[1]);
		case "GetTransferOptions": {
			session(p[0]);
			String project = p[1] + "/" + p[2];
			if (!servedProjects().containsKey(project)) {
				throw new XmlRpcException(404, "Unknown project " + project);
			}
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("AutoConnect", Integer.valueOf(setting(project, "AutoConnect", "0")));
			options.put("AutoUpload", Integer.valueOf(setting(project, "AutoUpload", "0")));
			options.put("BlockUpdate", Boolean.valueOf(setting(project, "BlockUpdate", "false")));
			options.put("CISnetKey", setting(project, "CISnetKey", project));
			options.put("SurveyID", Integer.valueOf(setting(project, "SurveyID", "1")));
			options.put("SurveyName", setting(project, "SurveyName", String.valueOf(p[2])));
			options.put("Languages", setting(project, "Languages", ""));
			return options;
		}
		case "StartDownloadCPIFile": {
			Session session = session(p[0]);
			File crn = servedProjects().get(p[1] + "/" + p[2]);
			if (crn == null) {
				throw new XmlRpcException(404, "Unknown project " + p[1] + "/" + p[2]);
			}
			session.download = zip(crn.getParentFile(), "Gruppen/" + p[1] + "/Projekte/" + p[2] + "/");
			session.downloadOffset = 0;
			Map<String, Object> cpi = new HashMap<String, Object>();
			cpi.put("Name", p[2] + ".CPI");
			cpi.put("MD5", md5(session.download));
			cpi.put("Size", Integer.valueOf(session.download.length));
			return cpi;
		}
		case "ExecuteDownloadFilePart": {
			Session session = session(p[0]);
			int end = Math.min(session.download.length, session.downloadOffset + (Integer) p[1]);
			byte[] part = Arrays.copyOfRange(session.download, session.downloadOffset, end);
			session.downloadOffset = end;
			return part;
		}
		case "EndDownloadFile":
			session(p[0]).download = null;
			return Boolean.TRUE;
		case "GetCISArchive": {
			byte[] archive = zip(new File(_root, "INCLUDE"), "");
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("MD5", md5(archive));
			result.put("Data", archive);
			return result;
		}
		case "SelectSurvey": {
			Session session = session(p[0]);
			if (!String.valueOf(p[1]).equals(setting(session.project, "SurveyID", "1"))) {
				throw new XmlRpcException(404, "Unknown survey " + p[1]);
			}
			return Boolean.TRUE;
		}
		case "StartUploadData":
		case "StartUploadAdditionalData": {
			Session session = session(p[0]);
			session.upload = new ByteArrayOutputStream();
			session.uploadName = method.equals("StartUploadData") ? (session.staged.size() + 1) + "." + p[1] : String.valueOf(p[1]);
			return Boolean.TRUE;
		}
		case "ExecuteUploadFilePart":
			session(p[0]).upload.write((byte[]) p[1]);
			return Boolean.TRUE;
		case "EndUploadFile": {
			Session session = session(p[0]);
			byte[] data = session.upload.toByteArray();
			if (!md5(data).equals(p[1])) {
				throw new XmlRpcException(422, "MD5 mismatch for " + session.uploadName);
			}
			session.staged.add(session.uploadName);
			session.stagedData.put(session.uploadName, data);
			return Boolean.TRUE;
		}
		case "ImportUploadedData": {
			Session session = session(p[0]);
			// interview data without any answer is not imported
			for (String name : session.staged) {
				if (name.endsWith(".NUM") && session.stagedData.get(name).length == 0) {
					return Boolean.FALSE;
				}
			}
			File folder = new File(_root, "Uploads/" + session.project + "/" + (++_imports));
			folder.mkdirs();
			for (String name : session.staged) {
				Files.write(new File(folder, name).toPath(), session.stagedData.get(name));
			}
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("Files", Integer.valueOf(session.staged.size()));
			return result;
		}
		case "ClearUploadedData": {
			Session session = session(p[0]);
			session.staged.clear();
			session.stagedData.clear();
			return Boolean.TRUE;
		}
		default:
			throw new XmlRpcException(404, "Unknown method " + method);
		}
	}

	/**
	 * Status 0 keep, 1 update (the client lacks the project or has another version or
	 * revision), 2 for a client project no longer served.
	 */
	private Object[] reconcile(Session session, Object[] clientProjects) throws IOException, NoSuchAlgorithmException {
		List<Object> result = new ArrayList<Object>();
		Map<String, File> served = servedProjects();
		Map<String, Map<?, ?>> client = new HashMap<String, Map<?, ?>>();
		for (Object o : clientProjects) {
			Map<?, ?> c = (Map<?, ?>) o;
			client.put(c.get("Group") + "/" + c.get("Project"), c);
		}
		for (Map.Entry<String, File> project : served.entrySet()) {
			String[] name = project.getKey().split("/");
			String[] crn = project.getValue().getName().split("\\.");
			int ver = Integer.parseInt(crn[crn.length - 3]);
			int rev = Integer.parseInt(crn[crn.length - 2]);
			Map<?, ?> c = client.get(project.getKey());
			boolean same = c != null && Integer.valueOf(ver).equals(c.get("Ver")) && Integer.valueOf(rev).equals(c.get("Rev"));
			result.add(projectInfo(name[0], name[1], String.valueOf(ver), String.valueOf(rev),
					md5(zip(project.getValue().getParentFile(), "Gruppen/" + name[0] + "/Projekte/" + name[1] + "/")),
					Integer.parseInt(setting(project.getKey(), "LastIntNr", "0")), same ? 0 : 1));
		}
		for (Map.Entry<String, Map<?, ?>> c : client.entrySet()) {
			if (!served.containsKey(c.getKey())) {
				result.add(projectInfo(String.valueOf(c.getValue().get("Group")), String.valueOf(c.getValue().get("Project")),
						String.valueOf(c.getValue().get("Ver")), String.valueOf(c.getValue().get("Rev")), "", -1, 2));
			}
		}
		return result.toArray();
	}

	private static Map<String, Object> projectInfo(String group, String project, String ver, String rev, String md5, int lastIntNr, int status) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("Group", group);
		info.put("Project", project);
		info.put("Ver", ver);
		info.put("Rev", rev);
		info.put("Md5", md5);
		info.put("LastIntNr", Integer.valueOf(lastIntNr));
		info.put("Status", Integer.valueOf(status));
		return info;
	}

	/** A zip of the folder's content, its entries named below prefix. */
	public static byte[] zip(File folder, String prefix) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (!prefix.isEmpty()) {
				String dir = "";
				for (String part : prefix.split("/")) {
					dir += part + "/";
					zip.putNextEntry(new ZipEntry(dir));
				}
			}
			addToZip(zip, folder, prefix);
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		String[] names = folder.list();
		if (names == null) {
			return;
		}
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(folder, name);
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + name + "/"));
				addToZip(zip, file, prefix + name + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + name);
				entry.setTime(file.lastModified());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
	}

	private static String md5(byte[] data) throws NoSuchAlgorithmException {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
