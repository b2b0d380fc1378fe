/*
 * Stand-in for the broadcaster's web service: the answer to each method the app sends, worked
 * out from the data file (see ServiceStub).
 */
package tv5stub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operations of the stand-in web service (see {@link ServiceStub}), answered from the data
 * file: its day offsets count from today, and the on-air row follows the clock. Members, tokens,
 * ratings and view counts change in memory only.
 */
final class Service {
	static final int LIST_PAGE = 4, SEARCH_PAGE = 5;
	/** getSchedule's result keys, Sunday first, as the app's arr_day_eng. */
	static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH);

	private record Slot(LocalDate date, String time, String end, String title, String onAir) {
		JSONObject json() throws JSONException {
			return new JSONObject().put("date", date.toString()).put("time", time).put("title", title).put("onAir_enable", onAir);
		}
	}

	private final JSONObject data, channels, radio;
	private final JSONArray members, categories;
	private final Map<String, JSONObject> programmes = new LinkedHashMap<>(), clips = new LinkedHashMap<>(), specials = new LinkedHashMap<>();
	private final Map<String, Map<String, Double>> votes = new HashMap<>(); // item id -> account id -> stars
	private final Map<String, String> tokens = new HashMap<>(); // live token -> account id
	private Map<String, String> req; // the request being answered
	private String base;

	Service(String json) throws JSONException {
		data = new JSONObject(json);
		channels = data.getJSONObject("channels");
		radio = data.getJSONObject("radio");
		members = data.getJSONArray("members");
		categories = data.getJSONArray("categories");
		for (JSONObject o : objects(data.getJSONArray("programmes"))) programmes.put(o.getString("id"), o);
		for (JSONObject o : objects(data.getJSONArray("specials"))) specials.put(o.getString("id"), o);
		for (JSONObject o : objects(radio.getJSONArray("clips"))) clips.put(o.getString("id"), o);
	}

	/** Answers one request's form fields; relative paths are resolved against {@code base}, "http://host:port". */
	synchronized String answer(Map<String, String> request, String base) throws JSONException {
		this.req = request;
		this.base = base;
		String m = arg("method");
		if (m.matches("getTVOnline|getTVRetrospect|getListBackwards2|getSchedule") && !channels.has(arg("channel_id"))) {
			return reply("400", "Unknown channel: " + arg("channel_id"), null).toString();
		}
		JSONObject r = switch (m) {
			case "getHome" -> home();
			case "getTVOnline" -> tvOnline();
			case "getTVRetrospect" -> retrospect();
			case "getCategory" -> category();
			case "getListBackwards2" -> listBackwards();
			case "getWatchingVideo" -> watchingVideo();
			case "getSchedule" -> schedule();
			case "getWatchingSpecial" -> watchingSpecial();
			case "getRadioOnline" -> radioOnline();
			case "getRadioList" -> radioList();
			case "getSearch" -> search();
			case "autoComplete" -> autoComplete();
			case "getLogin" -> login();
			case "setRegister" -> register();
			case "setLogout" -> logout();
			case "setForgotPassword" -> forgotPassword();
			case "setRating" -> rating();
			case "setCountViews" -> countViews();
			default -> reply("400", "Unknown method: " + m, null);
		};
		// These two callers parse the body without undoing Volley's ISO-8859-1 decoding.
		return m.equals("getLogin") || m.equals("setForgotPassword") ? ascii(r.toString()) : r.toString();
	}

	// ---------- TV ----------

	private JSONObject home() throws JSONException {
		JSONObject banner = data.getJSONObject("banner");
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject s : specials.values()) list.add(new JSONObject().put("special_id", s.getString("id")).put("title", s.getString("title")));
		return reply("000", "", new JSONObject().put("banner_img", abs(banner.getString("img")))
				.put("banner_url", abs(banner.getString("url"))).put("special_list", numbered(list)));
	}

	private JSONObject tvOnline() throws JSONException {
		JSONObject c = channels.getJSONObject(arg("channel_id"));
		LocalDate today = LocalDate.now();
		List<Slot> slots = slots(c, today);
		Slot on = slots.stream().filter(s -> s.onAir().equals("1")).findFirst().orElse(null);
		JSONObject player = new JSONObject().put("dateTVProgrammes", today.format(SHOWN))
				.put("timeTVProgrammes", on == null ? c.getString("name") : on.time() + " - " + on.end() + " " + on.title())
				.put("stream_url", abs(c.optString("live"))).put("streamHD_url", abs(c.optString("liveHD")))
				.put("thumbnail_logo", abs(c.optString("logo")));
		JSONObject result = new JSONObject().put("videoPlayer", player).put("channel_list", channelList(arg("channel_id"), null, null))
				.put("schedule", new JSONObject().put("today", rows(slots, today, "There is no programme schedule for " + c.getString("name") + ".")));
		boolean live = !c.optString("live").isEmpty() || !c.optString("liveHD").isEmpty();
		return live ? reply("000", "", result) : reply("300", c.optString("offAir", c.getString("name") + " is off the air."), result);
	}

	private JSONObject retrospect() throws JSONException {
		String ch = arg("channel_id");
		JSONObject c = channels.getJSONObject(ch);
		LocalDate d = date(arg("dateRetrospect"));
		long back = ChronoUnit.DAYS.between(d, LocalDate.now());
		int keep = c.optInt("retroDays", -1);
		List<JSONObject> list = new ArrayList<>();
		String message = "";
		if (keep < 0) {
			message = "Programmes of " + c.getString("name") + " are not recorded.";
		} else if (back < 0 || back > keep) {
			message = "Recordings are kept for " + keep + " days: there is none for " + d.format(SHOWN) + ".";
		} else {
			for (Slot s : slots(c, d)) {
				if (s.onAir().equals("2")) { // only what has ended is recorded
					list.add(new JSONObject().put("title", s.time() + " - " + s.end() + " " + s.title())
							.put("stream_url", abs(fill(c.optString("retro"), ch, d, s.time())))
							.put("streamHD_url", abs(fill(c.optString("retroHD"), ch, d, s.time()))));
				}
			}
			if (list.isEmpty()) message = "Nothing has been recorded yet for " + d.format(SHOWN) + ".";
		}
		return reply("000", message, new JSONObject().put("dateRetrospect", d.format(SHOWN))
				.put("retrospect_list", numbered(list)).put("channel_list", channelList(ch, null, null)));
	}

	private JSONObject category() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : objects(categories)) list.add(new JSONObject().put("categoryID", c.getString("id")).put("categoryName", c.getString("name")));
		return reply("000", "", new JSONObject().put("category", numbered(list)));
	}

	private JSONObject listBackwards() throws JSONException {
		List<JSONObject> all = programmes(arg("channel_id"), arg("listBackwards_id")), page = new ArrayList<>();
		int from = LIST_PAGE * (int) number(arg("page"));
		if (all.isEmpty()) return reply("000", "There are no programmes in this category yet.", new JSONObject());
		if (from < 0 || from >= all.size()) return reply("000", "No more programmes.", new JSONObject());
		for (JSONObject v : all.subList(from, Math.min(from + LIST_PAGE, all.size()))) page.add(summary(v));
		return reply("000", "", numbered(page));
	}

	private JSONObject watchingVideo() throws JSONException {
		String id = arg("video_id");
		JSONObject v = programmes.get(id);
		if (v == null) return reply("300", "This programme is no longer available.", null);
		JSONObject c = channels.getJSONObject(v.getString("ch")), ad = v.optJSONObject("advert");
		String time = v.getString("time");
		JSONObject player = new JSONObject().put("title", v.getString("title")).put("detail", v.getString("detail"))
				.put("dateTVProgrammes", LocalDate.now().plusDays(v.optInt("day")).format(SHOWN))
				.put("timeTVProgrammes", time + " - " + LocalTime.parse(time).plusMinutes(minutes(v.getString("dur"))))
				.put("stream_url", abs(fill(c.optString("vod"), id, null, "")))
				.put("streamHD_url", abs(fill(c.optString("vodHD"), id, null, "")))
				.put("thumbnail_logo", abs(c.optString("logo"))).put("watch_view_count", v.getString("views"))
				.put("rating", stars(average(v))).put("rating_Me", mine(id, member()))
				.put("url_share", abs("share/video/" + id))
				.put("advertise_url", ad == null ? "" : abs(ad.getString("url")))
				.put("skip_enable", ad != null && ad.optBoolean("skip") ? "1" : "0")
				.put("skip_count", ad == null ? "0" : ad.optString("after", "0"));
		return reply("000", "", new JSONObject().put("videoPlayer", player)
				.put("channel_list", channelList(v.getString("ch"), v.getString("cat"), id)));
	}

	private JSONObject schedule() throws JSONException {
		JSONObject c = channels.getJSONObject(arg("channel_id"));
		if (!c.has("schedule")) return reply("999", "There is no programme schedule for " + c.getString("name") + ".", null);
		LocalDate d = date(arg("dateSchedule")), sunday = d.minusDays(d.getDayOfWeek().getValue() % 7);
		JSONObject result = new JSONObject();
		boolean any = false;
		for (int i = 0; i < 7; i++) {
			LocalDate day = sunday.plusDays(i);
			List<Slot> slots = slots(c, day);
			any |= !slots.isEmpty();
			result.put(DAYS[i], rows(slots, day, "No schedule has been published for " + day.format(SHOWN) + "."));
		}
		return any ? reply("000", "", result) : reply("999", "No schedule has been published for the week of " + sunday.format(SHOWN) + ".", null);
	}

	private JSONObject watchingSpecial() throws JSONException {
		JSONObject s = specials.get(arg("special_id"));
		boolean on = s != null && !s.has("unavailable");
		JSONObject result = new JSONObject()
				.put("specialPlayer", new JSONObject().put("title", s == null ? "" : s.getString("title"))
						.put("stream_url", on ? abs(s.getString("stream")) : ""))
				.put("channel_list", channelList(s == null ? "tv5" : s.optString("ch", "tv5"), null, null));
		if (s == null) return reply("300", "This special programme does not exist.", result);
		return on ? reply("000", "", result) : reply("300", s.getString("unavailable"), result);
	}

	// ---------- Radio ----------

	private JSONObject radioOnline() throws JSONException {
		JSONObject live = radio.getJSONObject("live"), out = new JSONObject();
		for (Iterator<String> keys = live.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject r = live.getJSONObject(key);
			out.put(key, new JSONObject().put("title", r.getString("title")).put("url", abs(r.getString("url"))));
		}
		return reply("000", "", new JSONObject().put("live_url", out));
	}

	private JSONObject radioList() throws JSONException {
		LocalDate d = date(arg("dateRadio"));
		String account = member();
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject r : clips.values()) {
			if (!LocalDate.now().plusDays(r.optInt("day")).equals(d)) continue;
			String id = r.getString("id");
			list.add(new JSONObject().put("radio_id", id).put("title", r.getString("title"))
					.put("url", abs(fill(radio.getString("clip"), id, null, ""))).put("url_share", abs("share/radio/" + id))
					.put("watch_view_count", r.getString("views")).put("rating", stars(average(r))).put("rating_Me", mine(id, account)));
		}
		return reply("000", list.isEmpty() ? "There are no radio clips for " + d.format(SHOWN) + "." : "",
				new JSONObject().put("channel_list", numbered(list)));
	}

	// ---------- Search ----------

	/** Programmes whose title holds the text, ignoring case, by video_id. */
	private List<JSONObject> matching(String text) {
		String q = text.toLowerCase(Locale.ROOT);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject v : programmes.values()) if (!q.isEmpty() && v.optString("title").toLowerCase(Locale.ROOT).contains(q)) out.add(v);
		out.sort(Comparator.comparingDouble(v -> number(v.optString("id"))));
		return out;
	}

	private JSONObject search() throws JSONException {
		List<JSONObject> all = matching(arg("strSearch")), page = new ArrayList<>();
		if (all.isEmpty()) return reply("000", "No programme matches \"" + arg("strSearch") + "\".", new JSONObject());
		double after = number(arg("video_id")); // the last one the app holds; "0" on the first page
		for (JSONObject v : all) if (page.size() < SEARCH_PAGE && number(v.getString("id")) > after) page.add(summary(v));
		return page.isEmpty() ? reply("000", "No more results.", new JSONObject()) : reply("000", "", numbered(page));
	}

	private JSONObject autoComplete() throws JSONException {
		Set<String> titles = new LinkedHashSet<>();
		for (JSONObject v : matching(arg("strSearch"))) titles.add(v.getString("title"));
		List<JSONObject> list = new ArrayList<>();
		for (String t : titles) if (list.size() < 10) list.add(new JSONObject().put("text", t));
		return reply("000", "", null).put("list", numbered(list));
	}

	// ---------- Members ----------

	private JSONObject login() throws JSONException {
		JSONObject m = find("username", arg("username"));
		if (m == null || !m.getString("password").equals(req.getOrDefault("password", ""))) {
			return reply("300", "Wrong username or password.", new JSONObject());
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, m.getString("account_id"));
		return reply("100", "Welcome, " + m.getString("name") + ".", new JSONObject().put("account_id", m.getString("account_id"))
				.put("username", m.getString("username")).put("email", m.getString("email"))
				.put("name", m.getString("name")).put("token_id", token));
	}

	private JSONObject register() throws JSONException {
		String user = arg("username"), password = req.getOrDefault("password", ""), email = arg("email");
		if (user.isEmpty() || password.isEmpty() || email.isEmpty()) return reply("300", "Please fill in a username, a password and an email.", null);
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply("300", "The email " + email + " is not valid.", null);
		if (find("username", user) != null) return reply("300", "The username " + user + " is already taken.", null);
		if (find("email", email) != null) return reply("300", "The email " + email + " is already registered.", null);
		long next = 1;
		for (JSONObject m : objects(members)) next = Math.max(next, (long) number(m.getString("account_id")) + 1);
		members.put(new JSONObject().put("account_id", String.valueOf(next)).put("username", user)
				.put("password", password).put("email", email).put("name", user));
		return reply("200", "Welcome, " + user + ". You can log in now.", new JSONObject().put("account_id", String.valueOf(next)));
	}

	private JSONObject logout() throws JSONException {
		// The app takes only "300" as the answer to a logout.
		boolean live = tokens.remove(arg("token_id")) != null;
		return reply("300", live ? "You have logged out." : "Your session had already ended. You are logged out.", null);
	}

	private JSONObject forgotPassword() throws JSONException {
		JSONObject m = find("email", arg("email"));
		return m == null ? reply("300", "No member is registered with the email " + arg("email") + ".", null)
				: reply("100", "A reminder of your password has been sent to " + m.getString("email") + ".", null);
	}

	// ---------- Ratings and views ----------

	private JSONObject rating() throws JSONException {
		String account = member(), id = arg("type_id");
		JSONObject item = programmes.containsKey(id) ? programmes.get(id) : clips.get(id);
		double stars = number(arg("rating"));
		if (account == null) return reply("300", "Please log in to rate.", null);
		if (item == null) return reply("300", "This cannot be rated.", null);
		if (!(stars > 0 && stars <= 5)) return reply("300", "A rating is from half a star to 5 stars.", null);
		votes.computeIfAbsent(id, k -> new HashMap<>()).put(account, stars);
		// The app's rating callers show the message only with "300".
		return reply("300", "Thank you for rating.", new JSONObject().put("rating", stars(average(item))).put("rating_Me", mine(id, account)));
	}

	private JSONObject countViews() throws JSONException {
		String id = arg("type_id");
		JSONObject item = programmes.containsKey(id) ? programmes.get(id) : clips.containsKey(id) ? clips.get(id) : specials.get(id);
		if (item == null) return reply("300", "Unknown item: " + id, null);
		item.put("views", item.getInt("views") + 1);
		return reply("000", "", new JSONObject().put("watch_view_count", item.getString("views")));
	}

	// ---------- Helpers ----------

	/** A channel's schedule rows on a date; none when its schedule does not cover the date. */
	private List<Slot> slots(JSONObject channel, LocalDate d) throws JSONException {
		List<Slot> out = new ArrayList<>();
		JSONObject s = channel.optJSONObject("schedule");
		LocalDate today = LocalDate.now();
		long offset = ChronoUnit.DAYS.between(today, d);
		if (s == null || offset < s.getInt("from") || offset > s.getInt("to")) return out;
		JSONObject days = s.getJSONObject("days");
		String day = DAYS[d.getDayOfWeek().getValue() % 7];
		JSONArray t = days.getJSONArray(days.has(day) ? day : "default");
		int now = LocalTime.now().toSecondOfDay() / 60;
		for (int i = 0; i < t.length(); i++) {
			String time = t.getJSONArray(i).getString(0);
			int start = clock(time), end = i + 1 < t.length() ? clock(t.getJSONArray(i + 1).getString(0)) : 24 * 60;
			String onAir = d.isBefore(today) ? "2" : d.isAfter(today) ? "0" : now >= end ? "2" : now >= start ? "1" : "0";
			out.add(new Slot(d, time, String.format("%02d:%02d", end / 60, end % 60), t.getJSONArray(i).getString(1), onAir));
		}
		return out;
	}

	/** Schedule rows as the app reads them; with none, one "-1" row whose title the app shows. */
	private static JSONObject rows(List<Slot> slots, LocalDate d, String none) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (Slot s : slots) list.add(s.json());
		if (list.isEmpty()) list.add(new Slot(d, "", "", none, "-1").json());
		return numbered(list);
	}

	/** A channel's programmes of one category, latest first. */
	private List<JSONObject> programmes(String ch, String cat) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject v : programmes.values()) if (v.optString("ch").equals(ch) && v.optString("cat").equals(cat)) out.add(v);
		out.sort(Comparator.comparingInt(v -> -v.optInt("day")));
		return out;
	}

	/** A channel's categories with their programmes: category {@code first} leads, video {@code except} is left out. */
	private JSONObject channelList(String ch, String first, String except) throws JSONException {
		List<JSONObject> cats = objects(categories), list = new ArrayList<>();
		cats.sort(Comparator.comparing(c -> !c.optString("id").equals(first)));
		for (JSONObject c : cats) {
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject v : programmes(ch, c.getString("id"))) if (!v.getString("id").equals(except)) items.add(summary(v));
			if (!items.isEmpty() || c.getString("id").equals(first)) list.add(new JSONObject().put("title", c.getString("name")).put("result", numbered(items)));
		}
		return numbered(list);
	}

	private JSONObject summary(JSONObject v) throws JSONException {
		String img = v.optString("thumb");
		for (JSONObject c : objects(categories)) if (img.isEmpty() && c.getString("id").equals(v.getString("cat"))) img = c.getString("img");
		return new JSONObject().put("video_id", v.getString("id")).put("title", v.getString("title"))
				.put("detail", v.getString("detail")).put("duration", v.getString("dur")).put("thumbnail_img", abs(img))
				.put("watch_view_count", v.getString("views")).put("rating", stars(average(v)));
	}

	/** The data's average over its votes, with the members' ratings added. */
	private double average(JSONObject item) {
		int n = item.optInt("votes");
		double sum = item.optDouble("rating", 0) * n;
		for (double s : votes.getOrDefault(item.optString("id"), Map.of()).values()) {
			sum += s;
			n++;
		}
		return n == 0 ? 0 : sum / n;
	}

	private String mine(String id, String account) {
		Double s = account == null ? null : votes.getOrDefault(id, Map.of()).get(account);
		return s == null ? "0" : stars(s);
	}

	/** The account of a live token_id, when account_id is absent or agrees with it. */
	private String member() {
		String account = tokens.get(arg("token_id"));
		return account != null && (arg("account_id").isEmpty() || arg("account_id").equals(account)) ? account : null;
	}

	private JSONObject find(String field, String value) throws JSONException {
		for (JSONObject m : objects(members)) if (!value.isEmpty() && m.getString(field).equalsIgnoreCase(value)) return m;
		return null;
	}

	private static JSONObject reply(String status, String message, JSONObject result) throws JSONException {
		JSONObject r = new JSONObject().put("status", new JSONObject().put("status", status).put("message", message));
		return result == null ? r : r.put("result", result);
	}

	/** A list keyed "0", "1", ..., as every list of the app's is. */
	private static JSONObject numbered(List<JSONObject> list) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < list.size(); i++) o.put(String.valueOf(i), list.get(i));
		return o;
	}

	private static List<JSONObject> objects(JSONArray a) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	private String abs(String path) {
		return path.isEmpty() || path.matches("https?:.*") ? path : base + "/" + path;
	}

	private static String fill(String template, String id, LocalDate d, String time) {
		return template.replace("{id}", id).replace("{date}", d == null ? "" : d.format(DateTimeFormatter.BASIC_ISO_DATE))
				.replace("{time}", time.replace(":", ""));
	}

	private String arg(String key) {
		return req.getOrDefault(key, "").trim();
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The local date of epoch seconds; today when missing or bad. */
	private static LocalDate date(String epochSeconds) {
		try {
			return Instant.ofEpochSecond(Long.parseLong(epochSeconds)).atZone(ZoneId.systemDefault()).toLocalDate();
		} catch (RuntimeException e) {
			return LocalDate.now();
		}
	}

	/** Minutes after midnight of "HH:mm". */
	private static int clock(String hhmm) {
		return LocalTime.parse(hhmm).toSecondOfDay() / 60;
	}

	/** Whole minutes, rounded up, of a duration "m:ss" or "h:mm:ss". */
	private static int minutes(String duration) {
		int seconds = 0;
		for (String part : duration.split(":")) seconds = seconds * 60 + Integer.parseInt(part);
		return (seconds + 59) / 60;
	}

	private static String stars(double d) {
		return String.format(Locale.ROOT, "%.1f", d);
	}

	/** JSON with every non-ASCII character escaped. */
	private static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}
}
