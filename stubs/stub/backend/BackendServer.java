// Stands in for the app's backend (203.0.113.10:9001, 203.0.113.1:9001) and the portal (portal.example), reached through the JVM proxy setting.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
	static final String FILES = "http://203.0.113.10:9001/Upload/";
	private final HttpServer server;
	private final JSONObject newUser;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
	private final Set<String> members = new LinkedHashSet<String>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String> feedback = new ArrayList<String>();

	private BackendServer(int port) throws Exception {
		JSONObject seed = new JSONObject(new String(BackendServer.class.getResourceAsStream("seed.json").readAllBytes(), StandardCharsets.UTF_8));
		newUser = seed.getJSONObject("newUser");
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i);
			users.put(u.getString("id"), u);
			tokens.put((String) u.remove("token"), u.getString("id"));
		}
		a = seed.getJSONArray("groups");
		for (int i = 0; i < a.length(); i++) {
			groups.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		}
		a = seed.getJSONArray("members");
		for (int i = 0; i < a.length(); i++) {
			members.add(a.getString(i));
		}
		a = seed.getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			messages.add(a.getJSONObject(i));
		}
		JSONObject f = seed.getJSONObject("files");
		for (Iterator<String> it = f.keys(); it.hasNext();) {
			String name = it.next();
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(Integer.parseInt(f.getString(name), 16)));
			g.fillRect(0, 0, 48, 48);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			files.put(name, out.toByteArray());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** The last captcha "sent by SMS" to this phone. */
	public synchronized String captcha(String phone) {
		return captchas.get(phone);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("http.proxyPort", 18090);
		start(port);
		System.out.println("[backend] listening on 127.0.0.1:" + port);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		// Proxy requests carry absolute URIs: route on the path only, "//" and case folded; segments are decoded one by one.
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] answer;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			if ("portal.example".equals(ex.getRequestURI().getHost())) {
				type = "text/html; charset=utf-8";
				answer = ("<html><body><h3>portal</h3>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
			} else if (path.toLowerCase().startsWith("/upload/")) {
				answer = files.get(path.substring(8));
				type = "image/png";
				if (answer == null) {
					code = 404;
					answer = "no such file".getBytes();
				}
			} else {
				answer = route(path, fields(ex.getRequestHeaders().getFirst("Content-Type"), body)).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			answer = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	/** Form, JSON or multipart fields; an uploaded file is stored and its url put under "file". */
	private Map<String, String> fields(String type, byte[] body) throws Exception {
		Map<String, String> f = new HashMap<String, String>();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : s.split(Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) {
					continue;
				}
				String head = part.substring(0, h), name = attr(head, "name"), filename = attr(head, "filename");
				byte[] data = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (filename != null && data.length > 0) {
					String stored = "f" + (files.size() + 1) + (filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : "");
					files.put(stored, data);
					f.put("file", FILES + stored);
				} else if (filename == null) {
					f.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
		} else if (s.trim().startsWith("{")) {
			JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String k = it.next();
				f.put(k, json.getString(k));
			}
		} else {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return f;
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private JSONObject route(String path, Map<String, String> f) throws Exception {
		String[] seg = path.split("/");
		for (int i = 0; i < seg.length; i++) {
			seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), "UTF-8");
		}
		String p = path.toLowerCase();
		JSONObject me = users.get(tokens.get(f.get("access_token")));
		String uid = me == null ? null : me.getString("id");
		if (p.startsWith("/api/user/sendcaptcha/")) {
			String phone = seg[seg.length - 1];
			if (!phone.matches("1\\d{10}")) {
				return answer("0", "手机号格式不正确");
			}
			String c = String.format("%06d", new Random().nextInt(1000000));
			captchas.put(phone, c);
			System.out.println("[backend] SMS to " + phone + ": 验证码 " + c);
			return answer("1", "验证码已发送");
		}
		if (p.startsWith("/user/edituser/")) {
			JSONObject u = seg.length == 6 ? byTel(seg[3]) : null;
			String field = seg.length == 6 ? seg[4] : "";
			if (u == null) {
				return new JSONObject().put("bystatus", "faild").put("bymsg", "用户不存在");
			}
			if (!field.matches("realname|hospname|depname")) {
				return new JSONObject().put("bystatus", "faild").put("bymsg", "不能修改" + field);
			}
			u.put(field.equals("realname") ? "name" : field, seg[5]);
			return new JSONObject().put("bystatus", "success").put("bymsg", "更新成功");
		}
		switch (p) {
		case "/api/user/login": {
			JSONObject u = byTel(f.get("tel"));
			if (u == null || !u.getString("pwd").equals(f.get("pwd"))) {
				return answer("0", "手机号或密码错误");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, u.getString("id"));
			return new JSONObject().put("bystatus", "1").put("token", token).put("user_id", u.getString("id"))
					.put("realname", u.getString("name")).put("tel", u.getString("tel"))
					.put("hospname", u.getString("hospname")).put("depname", u.getString("depname"));
		}
		case "/api/user/registeraccountbyphone":
		case "/api/user/resetpasswordbyphone": {
			String tel = f.get("phone_no");
			JSONObject u = byTel(tel);
			if (tel == null || !String.valueOf(f.get("yzm")).equals(captchas.get(tel))) {
				return answer("0", "验证码错误");
			}
			if (p.contains("register")) {
				if (u != null) {
					return answer("0", "该手机号已注册");
				}
				String id = String.valueOf(1001 + users.size());
				users.put(id, new JSONObject(newUser.toString()).put("id", id).put("tel", tel).put("pwd", f.get("password")));
				return answer("1", "注册成功");
			}
			if (u == null) {
				return answer("0", "该手机号未注册");
			}
			u.put("pwd", f.get("password"));
			return answer("1", "密码重置成功");
		}
		case "/api/user/modifypassword": {
			JSONObject u = byTel(f.get("phone_no"));
			if (u == null || !u.getString("pwd").equals(f.get("old_password"))) {
				return answer("0", "旧密码错误");
			}
			u.put("pwd", f.get("new_password"));
			return answer("1", "密码修改成功");
		}
		case "/api/audioupload":
		case "/api/audioupload/post":
			return f.containsKey("file") ? answer("1", "上传成功").put("url", f.get("file")) : answer("0", "没有收到文件");
		}
		if (me == null) {
			// MeFragment's photo upload reads "Message".
			return answer("0", "登录已失效，请重新登录").put("Message", "登录已失效，请重新登录");
		}
		switch (p) {
		case "/api/user/getuserinfo": {
			JSONObject data = new JSONObject(me.toString());
			data.remove("pwd");
			return answer("1", "").put("data", data);
		}
		case "/api/user/updateuserinfo":
			if (f.containsKey("file")) {
				me.put("photo", f.get("file"));
				return new JSONObject().put("bystatus", "success").put("bymsg", "成功");
			}
			for (String k : new String[] { "name", "nick_name", "sex", "birthdate", "location" }) {
				if (f.containsKey(k)) {
					me.put(k, f.get(k));
				}
			}
			return answer("1", "修改成功");
		case "/api/upload/uploadphoto":
			if (!f.containsKey("file")) {
				return new JSONObject().put("bystatus", "0").put("Message", "没有收到图片");
			}
			// Only the avatar upload (MeFragment) names the user; a page's photo (GetPhotoActivity) stays just a file.
			if (f.containsKey("id")) {
				me.put("photo", f.get("file"));
			}
			return answer("1", "上传成功").put("url", f.get("file"));
		case "/api/group/grouplist":
		case "/api/group/allgrouplist": {
			JSONArray data = new JSONArray();
			for (JSONObject g : groups.values()) {
				boolean joined = members.contains(uid + "_" + g.getString("id"));
				if (p.endsWith("/allgrouplist")) {
					data.put(new JSONObject(g.toString()).put("hasJoin", joined ? "1" : "0"));
				} else if (joined) {
					data.put(new JSONObject(g.toString()).put("meap_user_id", uid).put("user_group_id", uid + "_" + g.getString("id"))
							.put("user_account_no", me.getString("tel")));
				}
			}
			return answer("1", "").put("data", data);
		}
		case "/api/group/joingroup": {
			String key = uid + "_" + f.get("group_id");
			if (!groups.containsKey(f.get("group_id"))) {
				return answer("0", "群组不存在");
			}
			if (!members.add(key)) {
				return answer("0", "您已加入该群组");
			}
			return answer("1", "加入成功");
		}
		case "/api/pushmessage/getmessagelist":
		case "/api/pushmessage/getmessagelistbygroupid": {
			// Each of the user's groups with its messages later than begin_time, newest first; groups with new messages first.
			String since = date(f.get("begin_time")), now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			List<JSONObject> data = new ArrayList<JSONObject>();
			for (JSONObject g : groups.values()) {
				String gid = g.getString("id");
				if (!members.contains(uid + "_" + gid) || (f.containsKey("group_id") && !gid.equals(f.get("group_id")))) {
					continue;
				}
				List<JSONObject> list = new ArrayList<JSONObject>();
				String last = "";
				for (JSONObject m : messages) {
					String d = m.getString("last_modify_date");
					if (m.getString("from_group").equals(gid)) {
						last = d.compareTo(last) > 0 ? d : last;
						if (d.compareTo(since) > 0) {
							list.add(new JSONObject(m.toString()).put("to_user", uid));
						}
					}
				}
				list.sort((x, y) -> y.optString("last_modify_date").compareTo(x.optString("last_modify_date")));
				data.add(new JSONObject().put("group_id", gid).put("group_pic", g.getString("group_pic")).put("group_name", g.getString("group_name"))
						.put("last_time", last).put("return_time", now).put("open_id", g.getString("meap_openid"))
						.put("messages", new JSONArray(list)));
			}
			data.sort((x, y) -> latest(y).compareTo(latest(x)));
			return answer("1", "").put("data", new JSONArray(data));
		}
		case "/api/feedback/add":
			if (f.get("content") == null || f.get("content").trim().isEmpty()) {
				return answer("0", "反馈内容不能为空");
			}
			feedback.add(uid + ": " + f.get("content"));
			return answer("1", "感谢您的反馈");
		}
		return answer("0", "没有这个接口: " + path);
	}

	private static JSONObject answer(String bystatus, String message) throws Exception {
		return new JSONObject().put("bystatus", bystatus).put("message", message);
	}

	private static String latest(JSONObject group) {
		return group.optJSONArray("messages").length() == 0 ? "" : group.optString("last_time");
	}

	private JSONObject byTel(String tel) throws Exception {
		for (JSONObject u : users.values()) {
			if (u.getString("tel").equals(tel)) {
				return u;
			}
		}
		return null;
	}

	/** "1970-07-17 10:00" and the like, completed to "yyyy-MM-dd HH:mm:ss" so dates compare as text. */
	private static String date(String t) {
		t = t == null ? "" : t.replace('T', ' ');
		return t.length() < 19 ? t + "0000-01-01 00:00:00".substring(t.length()) : t;
	}
}
