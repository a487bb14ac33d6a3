/*
 * Stand-in for the platform's web server and its SMS gateway: the sign-in, billing, update, ad and
 * lobby-feed web API that build_app.properties `web_server` points the app at, and the SMS gateway
 * socket (port 8000 on `sms_gateway`) that AccountHelper and PaySMSHelper ask for the fate of an SMS
 * they sent. One small server on loopback (127.0.0.1): answers are computed from the requests, from
 * the config (server.properties in its data folder, or set by tests) and from its state in memory;
 * files of the data folder are served as they are. Every request is recorded for tests to check.
 *
 * Run on its own: java standin.StandInServer [httpPort [dataFolder [gatewayPort]]]
 * (defaults 18080, stubs/server/data, 8000). In a test: new StandInServer(...).start() / stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

	public static final int DEFAULT_PORT = 18080;
	/** The port fixed in the client's ClientThreads. */
	public static final int DEFAULT_GATEWAY_PORT = 8000;
	public static final String DEFAULT_FOLDER = "stubs/server/data";
	public static final String CONFIG_FILE = "server.properties";
	/** The salt LoginHelper appends before the second md5 of a password. */
	public static final String PASSWORD_SALT = "PASSWORD_SALT_PLACEHOLDER";
	/** Path under which the gateway's lines are recorded. */
	public static final String GATEWAY_PATH = "/gateway";

	/** One recorded request: HTTP method (or "SMS" for a gateway line), path, raw query, parameters in order. */
	public record Request(String method, String path, String query, Map<String, String> params) {
		public String param(String name) {
			return params.get(name);
		}
	}

	/** An account of the sign-in service. */
	public static final class Account {
		public final String userId;
		volatile String name;
		volatile String password;
		volatile String nickName;
		volatile String mobile = "";
		volatile boolean modified;
		final boolean guest;

		Account(String userId, String name, String password, boolean guest) {
			this.userId = userId;
			this.name = name;
			this.password = password;
			this.nickName = name;
			this.guest = guest;
		}

		public String name() { return name; }
		public String password() { return password; }
		public String nickName() { return nickName; }
		public String mobile() { return mobile; }
		public boolean isModified() { return modified; }
		public boolean isGuest() { return guest; }
		public boolean isMobileAccount() { return !mobile.isEmpty(); }
		/** The name shown for the account: its mobile once bound. */
		public String accountName() { return isMobileAccount() ? mobile : name; }
	}

	/** An order made by getPayInfo (or shown by the web pay page). */
	public static final class Order {
		public final String id;
		public final int payType;
		public final String userId;
		public final String productId;
		public final int count;
		public final double price;
		public final String imei;
		/** plain, dynamic, bind, mobile for SMS orders; web or sdk otherwise. */
		public final String mode;
		public final String payCode;
		public final String dmobile;
		/** unpaid, notified (SMS notify came) or shipped (MM ship notify came). */
		volatile String status = "unpaid";
		volatile String tradeId;

		Order(String id, int payType, String userId, String productId, int count, double price, String imei,
				String mode, String payCode, String dmobile) {
			this.id = id;
			this.payType = payType;
			this.userId = userId;
			this.productId = productId;
			this.count = count;
			this.price = price;
			this.imei = imei;
			this.mode = mode;
			this.payCode = payCode;
			this.dmobile = dmobile;
		}

		public double amount() { return price * count; }
		public String status() { return status; }
		public String tradeId() { return tradeId; }
	}

	/** What a code issued for an SMS to the gateway is for. */
	record Code(String act, String userId, String payer, String newPassword, String mobile) {
	}

	private final int portSetting;
	private final int gatewayPortSetting;
	private final File folder;
	private final Properties config = new Properties();

	private HttpServer http;
	private ServerSocket gateway;
	private ExecutorService pool;

	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final List<Account> accounts = new CopyOnWriteArrayList<>();
	private final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, Code> codes = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Payers (user ids and IMEIs) whose mobile the gateway has seen for SMS pay. */
	private final Set<String> boundPayers = Collections.synchronizedSet(new HashSet<>());
	private final AtomicInteger nextUserId = new AtomicInteger(100001);
	private final AtomicInteger nextOrder = new AtomicInteger(1);
	private final Random random = new SecureRandom();

	public StandInServer() {
		this(DEFAULT_PORT, new File(DEFAULT_FOLDER));
	}

	public StandInServer(int port, File folder) {
		this(port, folder, DEFAULT_GATEWAY_PORT);
	}

	/**
	 * @param port        HTTP port on 127.0.0.1, 0 for any free one
	 * @param folder      data folder: server.properties and the files served
	 * @param gatewayPort SMS gateway port, 0 for any free one, negative for no gateway
	 */
	public StandInServer(int port, File folder, int gatewayPort) {
		this.portSetting = port;
		this.folder = folder.getAbsoluteFile();
		this.gatewayPortSetting = gatewayPort;
		loadConfig();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
		int gatewayPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_GATEWAY_PORT;
		final StandInServer server = new StandInServer(port, folder, gatewayPort);
		server.start();
		System.out.println("stand-in web server " + server.baseUrl() + " (data " + server.folder() + ")"
				+ (server.gatewayPort() > 0 ? ", SMS gateway 127.0.0.1:" + server.gatewayPort() : ""));
		CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop();
			stopped.countDown();
		}));
		stopped.await();
	}

	/* ============================== life cycle ============================== */

	/**
	 * Binds both ports and starts serving. Its threads are daemons, so a test JVM ends without stop().
	 */
	public synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		final IOException[] failure = new IOException[1];
		// HttpServer's dispatcher thread takes the daemon flag of the thread that starts it
		Thread starter = new Thread(() -> {
			try {
				bind();
			} catch (IOException e) {
				failure[0] = e;
			}
		}, "stand-in-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			stop();
			throw failure[0];
		}
	}

	private void bind() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (gatewayPortSetting >= 0) {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(loopback, gatewayPortSetting));
			gateway = socket;
			Thread acceptor = new Thread(() -> acceptGateway(socket), "stand-in-sms-gateway");
			acceptor.setDaemon(true);
			acceptor.start();
		}
		http = HttpServer.create(new InetSocketAddress(loopback, portSetting), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Closes both ports; the state stays, and start() may be called again. */
	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (gateway != null) {
			try {
				gateway.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			gateway = null;
		}
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
	}

	public synchronized boolean isRunning() {
		return http != null;
	}

	/** The bound HTTP port (the setting until started). */
	public synchronized int port() {
		return http != null ? http.getAddress().getPort() : portSetting;
	}

	/** The bound gateway port (the setting until started). */
	public synchronized int gatewayPort() {
		return gateway != null ? gateway.getLocalPort() : gatewayPortSetting;
	}

	/** http://127.0.0.1:PORT */
	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public File folder() {
		return folder;
	}

	/* ============================== config and state for tests ============================== */

	/** Reads server.properties of the data folder again (settings made with set() are dropped). */
	public void loadConfig() {
		Properties p = new Properties();
		File file = new File(folder, CONFIG_FILE);
		if (file.isFile()) {
			try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + file, e);
			}
		}
		synchronized (config) {
			config.clear();
			config.putAll(p);
		}
	}

	/** Sets one config key (see server.properties); null removes it. */
	public StandInServer set(String key, Object value) {
		synchronized (config) {
			if (value == null) {
				config.remove(key);
			} else {
				config.setProperty(key, String.valueOf(value));
			}
		}
		return this;
	}

	public String get(String key) {
		return cfg(key, null);
	}

	public void setAccountLimit(int limit) { set("accountLimit", limit); }
	public void setLobbyFeed(String path) { set("lobby.feed", path); }
	/** Comma lists of SIM operator codes (MCC+MNC) for one carrier: mobile, unicom or telecom. */
	public void setCarrierCodes(String carrier, String codes) { set("carrier." + carrier, codes); }
	public void setPayConfig(int payType, String appId, String appKey) {
		set("pay." + payType + ".appId", appId);
		set("pay." + payType + ".appKey", appKey);
	}
	/** The pay type getPayType gives on a carrier (mobile, unicom, telecom or default). */
	public void setPayType(String carrier, int payType) { set("payType." + carrier, payType); }
	/** SMS mode of one product: plain, dynamic, bind or mobile. */
	public void setSmsMode(String productId, String mode) { set("product." + productId + ".smsMode", mode); }
	public void setApkVersion(int newest, int forceBelow) {
		set("apk.newestVer", newest);
		set("apk.forceBelow", forceBelow);
	}
	public void setDeltaVersion(int newest, int forceBelow) {
		set("delta.newestVer", newest);
		set("delta.forceBelow", forceBelow);
	}
	/** The mobile the gateway sees as the sender of the SMS it is asked about. */
	public void setSenderMobile(String mobile) { set("gateway.senderMobile", mobile); }

	/** Every request so far, oldest first. */
	public List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** The requests to one path, e.g. "/ad/mobile/ad/hallCreate" (gateway lines: GATEWAY_PATH). */
	public List<Request> requests(String path) {
		List<Request> list = new ArrayList<>();
		for (Request r : requests) {
			if (r.path().equals(path)) {
				list.add(r);
			}
		}
		return list;
	}

	/** The newest request to a path, or null. */
	public Request lastRequest(String path) {
		List<Request> list = requests(path);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public void clearRequests() {
		requests.clear();
	}

	/** Forgets requests, accounts, orders, codes and bindings, and reloads the config file. */
	public void reset() {
		requests.clear();
		accounts.clear();
		orders.clear();
		codes.clear();
		boundPayers.clear();
		loadConfig();
	}

	/** Creates an account as registration would; gives its user id. */
	public String addAccount(String name, String password, String mobile) {
		Account a = newAccount(name, password, false);
		if (mobile != null) {
			a.mobile = mobile;
		}
		return a.userId;
	}

	/** The account with this name, bound mobile or user id, or null. */
	public Account account(String nameMobileOrId) {
		for (Account a : accounts) {
			if (a.name.equals(nameMobileOrId) || a.mobile.equals(nameMobileOrId) || a.userId.equals(nameMobileOrId)) {
				return a;
			}
		}
		return null;
	}

	public List<Account> accounts() {
		return new ArrayList<>(accounts);
	}

	public Order order(String id) {
		return orders.get(id);
	}

	public List<Order> orders() {
		synchronized (orders) {
			return new ArrayList<>(orders.values());
		}
	}

	/** The codes issued for SMS to the gateway and not yet answered. */
	public List<String> pendingCodes() {
		synchronized (codes) {
			return new ArrayList<>(codes.keySet());
		}
	}

	/* ============================== signing, as the client does it ============================== */

	/**
	 * The text NetworkParameters.buildSign(key) gives for the named parameters, in the order the
	 * client added them: name=value pairs joined by '&', then the key when there is one.
	 */
	static String signText(Map<String, String> params, String key, String... names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = params.get(name);
			sb.append(name).append('=').append(value == null ? "" : value);
		}
		if (key != null) {
			sb.append(key);
		}
		return sb.toString();
	}

	/** BaseHelper.md5: lower-case hex of the UTF-8 bytes. */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The password LoginHelper sends: md5(md5(password) + salt). */
	public static String loginPassword(String password) {
		return md5(md5(password) + PASSWORD_SALT);
	}

	private boolean signOk(Map<String, String> p, int md5Times, String... names) {
		if (!Boolean.parseBoolean(cfg("sign.check", "true"))) {
			return true;
		}
		String expected = signText(p, null, names);
		for (int i = 0; i < md5Times; i++) {
			expected = md5(expected);
		}
		return expected.equalsIgnoreCase(p.getOrDefault("sign", ""));
	}

	/* ============================== HTTP ============================== */

	private record Reply(int status, String type, byte[] body) {
		static Reply json(Json json) {
			return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			path = URLDecoder.decode(path, StandardCharsets.UTF_8);
			Map<String, String> params = new LinkedHashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), params);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				parseQuery(new String(body, StandardCharsets.UTF_8), params);
			}
			Request request = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), Collections.unmodifiableMap(params));
			requests.add(request);

			Reply reply = route(request);
			if (reply == null) {
				if (serveFile(ex, path)) {
					return;
				}
				reply = new Reply(404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().set("Content-Type", reply.type());
			ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(reply.body());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} finally {
			ex.close();
		}
	}

	private static void parseQuery(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.putIfAbsent(name, value);
		}
	}

	private Reply route(Request r) {
		String path = r.path();
		if (path.startsWith("/ad/mobile/ad/")) {
			return Reply.json(ok());
		}
		return switch (path) {
		case "/wap/paycom/getSdkConfig" -> Reply.json(sdkConfig());
		case "/wap/paycom/getPayConfig" -> Reply.json(payConfig(r.params()));
		case "/user/mobileLogin" -> Reply.json(login(r.params()));
		case "/user/mobileReg" -> Reply.json(register(r.params()));
		case "/wap/user/upUserInfo" -> Reply.json(updateUserInfo(r.params()));
		case "/wap/user/makeCode" -> Reply.json(makeCode(r.params()));
		case "/wap/paycom/getPayType" -> Reply.json(payType(r.params()));
		case "/wap/paycom/getPayInfo" -> Reply.json(payInfo(r.params()));
		case "/pay/common/getUplinkCommand" -> Reply.json(uplinkCommand(r.params()));
		case "/wap/paycom/smsNotify" -> Reply.json(smsNotify(r.params()));
		case "/wap/mmpay/payShip" -> Reply.json(payShip(r.params()));
		case "/wap/paycom/webpay" -> new Reply(200, "text/html; charset=utf-8", webPay(r.params()).getBytes(StandardCharsets.UTF_8));
		case "/verControl/getVerInfo" -> Reply.json(apkVersion(r.params()));
		case "/verControl/getHGameVerInfo" -> Reply.json(deltaVersion(r.params()));
		default -> null;
		};
	}

	private static Json ok() {
		return Json.obj().put("ret", 1);
	}

	private static Json fail(String message) {
		return Json.obj().put("ret", 0).put("msg", message).put("data", message);
	}

	private String cfg(String key, String def) {
		synchronized (config) {
			String v = config.getProperty(key);
			return v == null || v.trim().isEmpty() ? def : v.trim();
		}
	}

	private int cfgInt(String key, int def) {
		try {
			return Integer.parseInt(cfg(key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static int toInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/* ---------- init ---------- */

	private Json sdkConfig() {
		Json json = ok().put("accountLimit", cfgInt("accountLimit", 2))
				.put("mmpayCustomSkin", cfgInt("mmpayCustomSkin", 0));
		String feed = cfg("lobby.feed", null);
		if (feed != null) {
			json.put("lobby", Json.obj().put("resUrl", baseUrl() + "/" + feed));
		}
		json.put("carrier", Json.obj()
				.put("mobile", cfg("carrier.mobile", ""))
				.put("unicom", cfg("carrier.unicom", ""))
				.put("telecom", cfg("carrier.telecom", "")));
		return json;
	}

	private Json payConfig(Map<String, String> p) {
		String type = p.getOrDefault("PayType", "");
		String appId = cfg("pay." + type + ".appId", null);
		String appKey = cfg("pay." + type + ".appKey", null);
		if (appId == null || appKey == null) {
			return fail("pay type " + type + " has no config");
		}
		return ok().put("payType", toInt(type, 0)).put("appId", appId).put("appKey", appKey);
	}

	/* ---------- accounts ---------- */

	private synchronized Account newAccount(String name, String password, boolean guest) {
		String id = String.valueOf(nextUserId.getAndIncrement());
		Account a = new Account(id, name == null ? "yk" + id : name, password, guest);
		accounts.add(a);
		return a;
	}

	/**
	 * The user JSON ZenUserInfo and the login toast read: username is the login name used (the
	 * bound mobile when logged in by it), accountName the name shown (the mobile once bound).
	 */
	private Json userJson(Account a, String loginName) {
		long time = System.currentTimeMillis() / 1000;
		return ok().put("userId", a.userId)
				.put("username", loginName)
				.put("accountName", a.accountName())
				.put("nickName", a.nickName)
				.put("mobile", a.mobile)
				.put("isMobile", a.isMobileAccount() ? 1 : 0)
				.put("isModified", a.modified ? 1 : 0)
				.put("time", time)
				.put("key", md5(a.userId + "|" + time));
	}

	private static boolean validName(String name) {
		return name != null && name.matches("[0-9a-zA-Z@]{1,20}");
	}

	private Json login(Map<String, String> p) {
		if (!signOk(p, 2, "username", "pwd", "guest", "platId", "expireTime")) {
			return fail("签名错误");
		}
		long expire;
		try {
			expire = Long.parseLong(p.getOrDefault("expireTime", "").trim());
		} catch (NumberFormatException e) {
			expire = 0;
		}
		if (expire < System.currentTimeMillis() / 1000) {
			return fail("请求已过期");
		}
		String guest = p.getOrDefault("guest", "");
		if ("1".equals(guest)) {
			if (p.getOrDefault("platId", "").isEmpty()) {
				return fail("游客标识为空");
			}
			String password = String.valueOf(100000 + random.nextInt(900000));
			Account a = newAccount(null, password, true);
			return userJson(a, a.name).put("password", password);
		}
		if ("2".equals(guest)) {
			String name = p.getOrDefault("username", "");
			Account a = accountByLogin(name);
			if (a == null) {
				return fail("账号不存在");
			}
			if (!loginPassword(a.password).equalsIgnoreCase(p.getOrDefault("pwd", ""))) {
				return fail("密码错误");
			}
			return userJson(a, name);
		}
		return fail("未知的登录方式");
	}

	private Json register(Map<String, String> p) {
		if (!signOk(p, 2, "username", "pwd")) {
			return fail("签名错误");
		}
		String name = p.getOrDefault("username", "");
		String password = p.getOrDefault("pwd", "");
		if (!validName(name) || password.isEmpty()) {
			return fail("账号或密码不合法");
		}
		synchronized (this) {
			if (accountByLogin(name) != null) {
				return fail("账号已存在");
			}
			Account a = newAccount(name, password, false);
			return userJson(a, a.name);
		}
	}

	private Json updateUserInfo(Map<String, String> p) {
		if (!signOk(p, 1, "userId", "act", "val")) {
			return fail("签名错误");
		}
		Account a = accountById(p.get("userId"));
		if (a == null) {
			return fail("账号不存在");
		}
		String value = p.getOrDefault("val", "");
		switch (p.getOrDefault("act", "")) {
		case "upName":
			synchronized (this) {
				if (a.modified) {
					return fail("账号只能修改一次");
				}
				if (!validName(value)) {
					return fail("账号不合法");
				}
				if (accountByLogin(value) != null) {
					return fail("账号已存在");
				}
				a.name = value;
				a.modified = true;
			}
			return ok().put("data", value);
		case "upPwd":
			if (!validName(value)) {
				return fail("密码不合法");
			}
			a.password = value;
			return ok().put("data", value);
		default:
			return fail("未知的操作");
		}
	}

	/** The account a login name stands for: its name or its bound mobile. */
	private Account accountByLogin(String name) {
		for (Account a : accounts) {
			if (!name.isEmpty() && (a.name.equals(name) || a.mobile.equals(name))) {
				return a;
			}
		}
		return null;
	}

	private Account accountById(String userId) {
		for (Account a : accounts) {
			if (a.userId.equals(userId)) {
				return a;
			}
		}
		return null;
	}

	/** Issues a code for an SMS to the gateway number, remembering what it is for. */
	private String issueCode(String prefix, Code code) {
		String value;
		synchronized (codes) {
			do {
				value = prefix + (100000 + random.nextInt(900000));
			} while (codes.containsKey(value));
			codes.put(value, code);
		}
		return value;
	}

	private String gatewayNumber() {
		return cfg("gateway.number", "1069000365");
	}

	private Json makeCode(Map<String, String> p) {
		String act = p.getOrDefault("act", "");
		// note: gameId|channel|imei|android|content; content is the account (BDSJ) or password|mobile (ZHMM)
		String[] note = p.getOrDefault("note", "").split("\\|", -1);
		String code;
		if ("BDSJ".equals(act)) {
			Account a = accountById(p.get("userId"));
			if (a == null) {
				return fail("账号不存在");
			}
			if (a.isMobileAccount()) {
				return fail("该账号已绑定手机");
			}
			code = issueCode("BD", new Code(act, a.userId, null, null, null));
		} else if ("ZHMM".equals(act)) {
			if (note.length < 6) {
				return fail("参数错误");
			}
			String password = note[4];
			String mobile = note[5];
			Account a = null;
			for (Account each : accounts) {
				if (each.mobile.equals(mobile)) {
					a = each;
				}
			}
			if (a == null) {
				return fail("该手机号未绑定账号");
			}
			if (!validName(password)) {
				return fail("密码不合法");
			}
			code = issueCode("MM", new Code(act, a.userId, null, password, mobile));
		} else {
			return fail("未知的操作");
		}
		return ok().put("data", Json.obj().put("code", code).put("num", gatewayNumber()));
	}

	/* ---------- SMS gateway ---------- */

	private void acceptGateway(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				ExecutorService p = pool;
				if (p == null) {
					socket.close();
					break;
				}
				p.execute(() -> answerGateway(socket));
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Reads the code line the client sends, answers one JSON line and closes. */
	private void answerGateway(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line = in.readLine();
			String code = line == null ? "" : line.trim();
			Map<String, String> params = new LinkedHashMap<>();
			params.put("code", code);
			requests.add(new Request("SMS", GATEWAY_PATH, null, Collections.unmodifiableMap(params)));
			int delay = cfgInt("gateway.delayMs", 0);
			if (delay > 0) {
				Thread.sleep(delay);
			}
			String answer = gatewayAnswer(code).toString() + "\n";
			OutputStream os = s.getOutputStream();
			os.write(answer.getBytes(StandardCharsets.UTF_8));
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Json gatewayAnswer(String value) {
		Code code = codes.remove(value);
		if (code == null) {
			return fail("验证码无效或已使用");
		}
		String sender = cfg("gateway.senderMobile", "13800138000");
		switch (code.act()) {
		case "BDSJ": {
			Account a = accountById(code.userId());
			if (a == null) {
				return fail("账号不存在");
			}
			synchronized (this) {
				for (Account other : accounts) {
					if (other != a && other.mobile.equals(sender)) {
						other.mobile = "";
					}
				}
				a.mobile = sender;
			}
			return ok().put("data", sender);
		}
		case "ZHMM": {
			Account a = accountById(code.userId());
			if (a == null || !a.mobile.equals(code.mobile())) {
				return fail("账号不存在");
			}
			if (!sender.equals(code.mobile())) {
				return fail("短信发送号码与绑定手机不符");
			}
			a.password = code.newPassword();
			return ok().put("data", code.newPassword());
		}
		case "PAYBIND": {
			if (code.userId() != null && !code.userId().isEmpty()) {
				boundPayers.add(code.userId());
			}
			boundPayers.add(code.payer());
			return ok().put("data", sender);
		}
		default:
			return fail("验证码无效");
		}
	}

	/* ---------- pay ---------- */

	/** mobile, unicom or telecom for a SIM operator code, from the carrier lists; "" when none has it. */
	private String carrierName(String operator) {
		for (String carrier : new String[] { "mobile", "unicom", "telecom" }) {
			for (String code : cfg("carrier." + carrier, "").split(",")) {
				if (!code.trim().isEmpty() && code.trim().equals(operator)) {
					return carrier;
				}
			}
		}
		return "";
	}

	private boolean inList(String key, int payType) {
		for (String s : cfg(key, "").split(",")) {
			if (toInt(s, -1) == payType) {
				return true;
			}
		}
		return false;
	}

	private Json payType(Map<String, String> p) {
		String productId = p.getOrDefault("propId", "");
		String carrier = carrierName(p.getOrDefault("carrier", ""));
		// supportType is the app's pay_support with dots: "1.33"
		List<Integer> supported = new ArrayList<>();
		for (String s : p.getOrDefault("supportType", "").split("\\.")) {
			int t = toInt(s, -1);
			if (t >= 0) {
				supported.add(t);
			}
		}
		int payType = cfgInt("product." + productId + ".payType", -1);
		if (payType < 0 && !carrier.isEmpty()) {
			int byCarrier = cfgInt("payType." + carrier, -1);
			// an SMS type is the server's own channel; any other type must be one the app supports
			if (byCarrier >= 0 && (supported.isEmpty() || supported.contains(byCarrier) || inList("sms.payTypes", byCarrier))) {
				payType = byCarrier;
			}
		}
		if (payType < 0) {
			payType = cfgInt("payType.default", supported.isEmpty() ? 1 : supported.get(0));
		}
		int popType = cfgInt("product." + productId + ".popType", cfgInt("popType", 0));
		return ok().put("payType", payType)
				.put("carrier", carrier)
				.put("payStyle", inList("sms.payTypes", payType) ? 1 : 0)
				.put("popType", popType);
	}

	private String productName(String productId) {
		return cfg("product." + productId + ".name", "商品" + productId);
	}

	private String payCode(String productId, int payType) {
		return cfg("product." + productId + ".payCode." + payType,
				cfg("product." + productId + ".payCode", productId));
	}

	private String newOrderId() {
		return "SO" + System.currentTimeMillis() % 100000000L + String.format("%04d", nextOrder.getAndIncrement());
	}

	private Json payInfo(Map<String, String> p) {
		if (!signOk(p, 1, "gameid", "payType", "uid", "pid", "pnum", "money", "channel", "imei")) {
			return fail("签名错误");
		}
		int payType = toInt(p.get("payType"), -1);
		String productId = p.getOrDefault("pid", "");
		int count = toInt(p.get("pnum"), 0);
		double price;
		try {
			price = Double.parseDouble(p.getOrDefault("money", ""));
		} catch (NumberFormatException e) {
			price = Double.NaN;
		}
		if (payType < 0 || productId.isEmpty() || count < 1 || !(price > 0)) {
			return fail("订单参数错误");
		}
		String userId = p.getOrDefault("uid", "");
		String imei = p.getOrDefault("imei", "");
		boolean sms = inList("sms.payTypes", payType);
		boolean web = inList("web.payTypes", payType);

		String mode = sms ? cfg("product." + productId + ".smsMode", cfg("sms." + payType + ".mode", cfg("sms.mode", "plain"))) : web ? "web" : "sdk";
		if ("bind".equals(mode) && (boundPayers.contains(userId) || boundPayers.contains(imei))) {
			mode = "mobile";
		}
		String payCode = payCode(productId, payType);
		String dmobile = cfg("sms." + payType + ".dmobile", cfg("sms.dmobile", "10658000"));
		String id = newOrderId();
		Order order = new Order(id, payType, userId, productId, count, price, imei, mode, payCode, dmobile);
		orders.put(id, order);

		String notify = baseUrl() + (payType == 33 ? "/wap/mmpay/payShip" : "/wap/paycom/smsNotify");
		Json json = ok().put("data", id).put("paymentId", id).put("notifyUrl", notify).put("smsFlag", sms);
		if (sms) {
			json.put("msg", String.format(Locale.US, "信息费%.2f元，由运营商代收，客服电话%s", order.amount(),
					cfg("sms.hotline", "400-800-3650")));
			switch (mode) {
			case "dynamic" -> json.put("dynamicCommand", true).put("extraFlag", true);
			case "bind" -> {
				String code = issueCode("ZF", new Code("PAYBIND", userId, imei, null, null));
				json.put("bindMobileInfo", Json.obj().put("num", gatewayNumber()).put("code", code));
			}
			default -> json.put("mobile".equals(mode) ? "isMobile" : "extraFlag", true)
					.put("payCode", payCode).put("dmobile", dmobile).put("codeNum", count);
			}
		} else if (web) {
			json.put("url", baseUrl() + "/wap/paycom/webpay?orderId=" + id);
		} else {
			json.put("payCode", payCode);
		}
		return json;
	}

	private Json uplinkCommand(Map<String, String> p) {
		Order order = orders.get(p.getOrDefault("paymentId", ""));
		if (order == null) {
			return fail("订单不存在");
		}
		return ok().put("paymentId", order.id).put("payCode", order.payCode).put("dmobile", order.dmobile)
				.put("codeNum", order.count);
	}

	private Json smsNotify(Map<String, String> p) {
		Order order = orders.get(p.getOrDefault("orderId", ""));
		if (order != null) {
			order.status = "notified";
		}
		return ok();
	}

	private Json payShip(Map<String, String> p) {
		Order order = orders.get(p.getOrDefault("paymentId", ""));
		if (order != null) {
			order.status = "shipped";
			order.tradeId = p.get("orderId");
		}
		return ok();
	}

	private String webPay(Map<String, String> p) {
		Order order;
		String orderId = p.get("orderId");
		if (orderId != null) {
			order = orders.get(orderId);
			if (order == null) {
				return page("订单不存在", "<p>订单 " + html(orderId) + " 不存在</p>");
			}
		} else {
			// the own SDK builds the pay URL itself: the order is made from its parameters
			double price;
			try {
				price = Double.parseDouble(p.getOrDefault("money", ""));
			} catch (NumberFormatException e) {
				price = 0;
			}
			String id = newOrderId();
			order = new Order(id, 1, p.getOrDefault("userId", ""), p.getOrDefault("propId", ""),
					Math.max(1, toInt(p.get("pnum"), 1)), price, p.getOrDefault("imei", ""), "web", "", "");
			orders.put(id, order);
		}
		String product = p.containsKey("goodsDesc") && !p.get("goodsDesc").isEmpty() ? p.get("goodsDesc") : productName(order.productId);
		String body = "<p>订单号：<span id=\"order\">" + html(order.id) + "</span></p>\n"
				+ "<p>商品：<span id=\"product\">" + html(product) + "</span> x " + order.count + "</p>\n"
				+ "<p>金额：<span id=\"amount\">" + String.format(Locale.US, "%.2f", order.amount()) + "</span> 元</p>\n"
				+ "<p>状态：<span id=\"status\">未支付</span></p>\n";
		return page("支付", body);
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>\n<body>\n"
				+ body + "</body></html>\n";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/* ---------- update ---------- */

	/** Versions are compared as numbers after dropping dots ("1.0.5" and "105" are the same). */
	private static int version(String s) {
		return s == null ? 0 : toInt(s.replace(".", ""), 0);
	}

	private int updateRet(int now, String prefix) {
		int newest = cfgInt(prefix + ".newestVer", 0);
		if (newest <= 0 || now >= newest) {
			return 0;
		}
		return now < cfgInt(prefix + ".forceBelow", 0) ? 2 : 1;
	}

	private Json apkVersion(Map<String, String> p) {
		int ret = updateRet(version(p.get("nowVer")), "apk");
		Json json = Json.obj().put("ret", ret);
		if (ret == 0) {
			return json.put("msg", "已是最新版本");
		}
		String dir = cfg("apk.dir", "apk/");
		return json.put("newestVer", cfgInt("apk.newestVer", 0))
				.put("newUrl", baseUrl() + "/" + dir + (dir.endsWith("/") ? "" : "/"))
				.put("announce", cfg("apk.announce", ""))
				.put("auto", cfgInt("apk.auto", 0));
	}

	private Json deltaVersion(Map<String, String> p) {
		String resVer = String.valueOf(version(p.get("resVer")));
		int ret = updateRet(version(p.get("resVer")), "delta");
		Json json = Json.obj().put("ret", ret);
		if (ret == 0) {
			return json.put("msg", "已是最新版本");
		}
		String newest = String.valueOf(cfgInt("delta.newestVer", 0));
		String all = cfg("delta.allFile", "delta/res_{to}.zip").replace("{to}", newest).replace("{from}", resVer);
		String patch = cfg("delta.patchFile", "delta/patch_{from}_{to}.zip").replace("{to}", newest).replace("{from}", resVer);
		boolean hasPatch = new File(folder, patch).isFile();
		return json.put("newestVer", Integer.parseInt(newest))
				.put("allUrl", baseUrl() + "/" + all)
				.put("patchUrl", hasPatch ? baseUrl() + "/" + patch : "")
				.put("isPatch", hasPatch ? 1 : 0)
				.put("announce", cfg("delta.announce", ""))
				.put("auto", cfgInt("delta.auto", 0));
	}

	/* ---------- files ---------- */

	private static final Map<String, String> TYPES = Map.of("xml", "text/xml; charset=utf-8", "png", "image/png",
			"jpg", "image/jpeg", "zip", "application/zip", "apk", "application/vnd.android.package-archive",
			"html", "text/html; charset=utf-8", "txt", "text/plain; charset=utf-8", "json", "application/json; charset=utf-8");

	/**
	 * GET of a file in the data folder. XML (the lobby feed) has ${server} replaced by this server's
	 * base URL; other files go as they are, with Range support for resumed downloads and an optional
	 * rate limit (files.bytesPerSecond) so a download can be paused half way.
	 */
	private boolean serveFile(HttpExchange ex, String path) throws IOException {
		if (!"GET".equalsIgnoreCase(ex.getRequestMethod()) && !"HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			return false;
		}
		File file = new File(folder, path).getCanonicalFile();
		if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()) || !file.isFile()
				|| file.getName().equals(CONFIG_FILE)) {
			return false;
		}
		String name = file.getName();
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		if ("xml".equals(ext)) {
			byte[] body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
					.replace("${server}", baseUrl()).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, head ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				if (!head) {
					os.write(body);
				}
			}
			return true;
		}
		long length = file.length();
		long from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String spec = range.substring(6);
			int dash = spec.indexOf('-');
			try {
				from = Long.parseLong(spec.substring(0, dash).trim());
			} catch (RuntimeException e) {
				from = 0;
			}
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from > 0) {
			if (from >= length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return true;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		long send = length - from;
		ex.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : (send == 0 ? -1 : send));
		if (head) {
			ex.getResponseBody().close();
			return true;
		}
		int rate = cfgInt("files.bytesPerSecond", 0);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream os = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[rate > 0 ? Math.max(1, Math.min(8192, rate / 10)) : 8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				os.write(buf, 0, n);
				if (rate > 0) {
					os.flush();
					try {
						TimeUnit.MILLISECONDS.sleep(n * 1000L / rate);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} catch (IOException e) {
			// the client went away (a paused download)
		}
		return true;
	}

	@Override
	public String toString() {
		return "StandInServer " + baseUrl() + " " + folder;
	}
}
