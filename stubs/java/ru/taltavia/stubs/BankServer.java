/*
 * BankServer: a stand-in for the bank's server, for running and testing the app. It is not the
 * bank's server. Plain HTTP on 127.0.0.1 (port 8090 by default, the port of the app's serviceUrl)
 * under /faktura/v1/json/..., speaking the app's protocol: form parameters in, the session as the
 * JSESSIONID cookie, answers as {"response": {"result": code, "message": text, "object": data}}.
 * Its data is seeded from the file named by -Dbankstub.data if set, else from the class-path
 * resource bank-data.json (stubs/data/), else from stubs/data/bank-data.json under the working
 * directory, and kept in memory; every answer is computed from that data and from what was sent.
 * The one-time confirmation code is the seed's settings.otp.
 * Run: java -cp <gson.jar>:<classes> ru.taltavia.stubs.BankServer [port]
 */
package ru.taltavia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BankServer {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
	private static final Pattern COOKIE = Pattern.compile("JSESSIONID=([^;\\s]+)");
	private static final String PREFIX = "/faktura/v1/json/";

	private final HttpServer http;
	private final JsonObject seed, settings, currencies, forms;
	private final Map<String, JsonObject> users = new HashMap<>(), devices = new HashMap<>();
	private final Map<Long, JsonObject> orgs = new LinkedHashMap<>(), banks = new LinkedHashMap<>(),
			accounts = new LinkedHashMap<>(), payments = new LinkedHashMap<>();
	private final List<JsonObject> motions = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Long> pending = new HashMap<>();

	private static final class Session {
		String id, login, instanceId;
		long last;
		boolean passwordOnly;
	}

	/** An answer with a non-zero result; code 404 is sent as HTTP 404. */
	@SuppressWarnings("serial")
	private static final class Fail extends RuntimeException {
		final int code;
		final JsonElement object;

		Fail(int code, String message, JsonElement object) {
			super(message);
			this.code = code;
			this.object = object;
		}
	}

	private static Fail fail(int code, String message) {
		return new Fail(code, message, null);
	}

	/** One request: its path after json/, its parameters (all values of a name, in order) and session cookie. */
	private static final class Call {
		String path, cookie;
		final Map<String, List<String>> params = new LinkedHashMap<>();

		String get(String name) {
			List<String> v = params.get(name);
			String s = v == null ? null : v.get(v.size() - 1);
			return s == null || s.trim().isEmpty() ? null : s;
		}

		String req(String name) {
			String s = get(name);
			if (s == null) throw fail(-100, "Не задан параметр " + name);
			return s;
		}

		long num(String name) {
			try {
				return Long.parseLong(req(name));
			} catch (NumberFormatException e) {
				throw fail(-100, "Неверный параметр " + name);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		BankServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Bank stand-in: http://127.0.0.1:" + server.http.getAddress().getPort() + "/faktura/ (user "
				+ server.seed.getAsJsonArray("users").get(0).getAsJsonObject().get("login").getAsString()
				+ ", code " + server.settings.get("otp").getAsString() + ")");
	}

	public static BankServer start(int port) throws IOException {
		return new BankServer(port, loadSeed());
	}

	public void stop() {
		http.stop(0);
	}

	private static JsonObject loadSeed() throws IOException {
		String path = System.getProperty("bankstub.data");
		InputStream in = path == null ? BankServer.class.getClassLoader().getResourceAsStream("bank-data.json") : null;
		byte[] data = in != null ? readAll(in) : Files.readAllBytes(Paths.get(path != null ? path : "stubs/data/bank-data.json"));
		return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private BankServer(int port, JsonObject seed) throws IOException {
		this.seed = seed;
		settings = seed.getAsJsonObject("settings");
		currencies = seed.getAsJsonObject("currencies");
		forms = seed.getAsJsonObject("forms");
		for (JsonObject u : objs(seed.get("users"))) users.put(u.get("login").getAsString().toLowerCase(), u);
		for (JsonObject d : objs(seed.get("devices"))) devices.put(d.get("instanceId").getAsString(), d);
		for (JsonObject o : objs(seed.get("organizations"))) orgs.put(o.get("id").getAsLong(), o);
		for (JsonObject b : objs(seed.get("banks"))) banks.put(b.get("id").getAsLong(), b);
		for (JsonObject a : objs(seed.get("accounts"))) accounts.put(a.get("id").getAsLong(), a);
		for (JsonObject m : objs(seed.get("motions"))) {
			m.addProperty("d", LocalDate.now().plusDays(m.get("day").getAsLong()).toEpochDay());
			motions.add(m);
		}
		for (JsonObject p : objs(seed.get("payments"))) {
			JsonObject pay = build(p.get("type").getAsString(), p.getAsJsonObject("fields"), null);
			JsonArray history = p.getAsJsonArray("history");
			pay.addProperty("id", p.get("id").getAsLong());
			pay.addProperty("number", p.get("number").getAsString());
			pay.addProperty("d", LocalDate.now().plusDays(history.get(0).getAsJsonArray().get(1).getAsLong()).toEpochDay());
			pay.add("states", new JsonArray());
			for (int i = 0; i < history.size(); i++) {
				JsonArray h = history.get(i).getAsJsonArray();
				LocalDateTime at = LocalDate.now().plusDays(h.get(1).getAsLong()).atTime(10, 0).plusMinutes(7 * i);
				push(pay, h.get(0).getAsString(), at, h.size() > 2 ? h.get(2).getAsString() : null, null);
			}
			payments.put(pay.get("id").getAsLong(), pay);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PREFIX, this::handle);
		http.start();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		JsonObject response = new JsonObject();
		int status = 200;
		try {
			Call c = new Call();
			c.path = ex.getRequestURI().getPath().substring(PREFIX.length());
			parse(ex.getRequestURI().getRawQuery(), c);
			// Form parameters also when the request's Content-Type says JSON: Request.parametersToString writes them so.
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim(), c);
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			Matcher m = COOKIE.matcher(cookies == null ? "" : String.join(";", cookies));
			c.cookie = m.find() ? m.group(1) : null;
			JsonElement object = dispatch(c);
			response.addProperty("result", 0);
			if (object != null) response.add("object", object);
		} catch (Fail f) {
			status = f.code == 404 ? 404 : 200;
			response.addProperty("result", f.code);
			response.addProperty("message", f.getMessage());
			if (f.object != null) response.add("object", f.object);
		} catch (RuntimeException e) {
			e.printStackTrace();
			response.addProperty("result", -1);
			response.addProperty("message", "Ошибка стенда: " + e);
		}
		JsonObject root = new JsonObject();
		root.add("response", response);
		byte[] out = root.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void parse(String form, Call c) {
		if (form == null) return;
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) c.params.computeIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), k -> new ArrayList<>())
					.add(i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	// ---- dispatch ----

	private JsonElement dispatch(Call c) {
		switch (c.path) {
			case "login": return login(c);
			case "loginByPin": return loginByPin(c);
			case "deletePin": device(c.get("instanceId"), null).remove("pin"); return new JsonObject();
			case "getRates": return rates(c);
		}
		Session s = session(c);
		JsonObject u = users.get(s.login);
		if (s.passwordOnly && !c.path.equals("changePassword")) throw fail(3, "Сначала смените пароль");
		switch (c.path) {
			case "setPin": {
				if (!c.req("pin").matches("\\d{4,8}")) throw fail(-100, "PIN-код должен состоять из цифр");
				JsonObject d = device(s.instanceId, s.login);
				d.addProperty("pin", c.req("pin"));
				d.addProperty("fails", 0);
				return new JsonObject();
			}
			case "verifyPin":
				checkPin(device(c.get("instanceId") != null ? c.get("instanceId") : s.instanceId, s.login), c.req("pin"));
				return new JsonObject();
			case "changePassword": return changePassword(c, s, u);
			case "proxy/changeNotificationEmail": return changeNotification(c, u);
			case "getTotalAmount": return totals(c, u);
			case "getAccounts": {
				JsonArray list = new JsonArray();
				for (JsonObject a : accountsOf(org(c, u, "clientId"), c.get("bankId"))) list.add(account(a));
				return obj("accounts", list);
			}
			case "getAccount": return account(accountOf(org(c, u, "clientId"), c.num("accountId")));
			case "getMotions": return motions(c, u);
			case "getDepositsList": {
				JsonObject org = org(c, u, "clientId");
				JsonArray list = new JsonArray();
				for (JsonObject d : objs(seed.get("deposits")))
					if (d.get("orgId").equals(org.get("id")) && (c.get("bankId") == null || d.get("bankId").getAsString().equals(c.get("bankId")))
							&& (c.get("status") == null || d.get("closed").getAsBoolean() == "CLOSED".equalsIgnoreCase(c.get("status"))))
						list.add(deposit(d));
				return obj("deposits", list);
			}
			case "getDeposit":
				for (JsonObject d : objs(seed.get("deposits")))
					if (d.get("id").getAsLong() == c.num("depositId") && orgIds(u).contains(d.get("orgId").getAsLong())) return deposit(d);
				throw fail(-101, "Депозит не найден");
			case "getPayments": return paymentsList(c, u);
			case "getPaymentHistory": return obj("states", payment(u, c.num("docId")).get("states"));
			case "confirmPayment": {
				JsonObject p = payment(u, c.num("docId"));
				sign(p, u, true);
				warnDuplicate(c, p);
				if (state(p).equals("READY")) confirm(c, "sign " + s.id + " " + id(p), "для подписи документа №" + str(p, "number")
						+ " на сумму " + str(p, "amount") + " " + str(currency(accounts.get(p.get("accountId").getAsLong())), "code"));
				sign(p, u, false);
				return new JsonObject();
			}
			case "groupConfirmPayments": return groupConfirm(c, s, u);
			case "revokePayment": {
				JsonObject p = payment(u, c.num("paymentId"));
				if (!state(p).equals("IN_PROCESS")) throw fail(-101, "Отозвать можно только документ, отправленный в банк");
				if (c.get("reason") == null) throw fail(-101, "Укажите причину отзыва");
				push(p, "REVOKE_SENT", LocalDateTime.now(), c.req("reason"), u.get("userName"));
				return new JsonObject();
			}
			case "deletePayment": {
				JsonObject p = payment(u, c.num("paymentId"));
				if (!deletable(p)) throw fail(-101, "Документ в статусе «" + stateName(state(p)) + "» удалить нельзя");
				payments.remove(id(p));
				return new JsonObject();
			}
			case "searchContragents": case "searchProviders": case "searchBanks": return search(c);
		}
		if (c.path.startsWith("paymentForm/")) return form(c, u, c.path.substring("paymentForm/".length()));
		for (Map.Entry<String, JsonElement> e : forms.entrySet())
			if (c.path.equals(str(e.getValue().getAsJsonObject(), "url"))) return transfer(c, s, u, e.getKey());
		throw fail(404, "Нет такого адреса: " + c.path);
	}

	// ---- login, session, PIN, password ----

	private JsonElement login(Call c) {
		JsonObject u = users.get(c.req("login").toLowerCase());
		if (u == null || !str(u, "password").equals(c.get("password"))) throw fail(-101, "Неверный логин или пароль");
		String instanceId = c.get("instanceId");
		if (instanceId != null) {
			JsonObject d = devices.get(instanceId);
			if (d == null || !str(d, "login").equalsIgnoreCase(str(u, "login")))
				throw fail(-99, "Устройство не зарегистрировано");
		} else {
			confirm(c, "login " + str(u, "login"), "для входа с нового устройства");
			instanceId = UUID.randomUUID().toString();
			devices.put(instanceId, obj("instanceId", instanceId, "login", str(u, "login")));
		}
		return enter(u, instanceId);
	}

	private JsonElement loginByPin(Call c) {
		JsonObject d = device(c.req("instanceId"), c.get("login"));
		if (!d.has("pin")) throw fail(-99, "PIN-код на этом устройстве не задан");
		checkPin(d, c.req("pin"));
		return enter(users.get(str(d, "login").toLowerCase()), str(d, "instanceId"));
	}

	private JsonElement enter(JsonObject u, String instanceId) {
		Session s = new Session();
		s.id = UUID.randomUUID().toString().replace("-", "");
		s.login = str(u, "login").toLowerCase();
		s.instanceId = instanceId;
		s.last = System.currentTimeMillis();
		s.passwordOnly = u.get("mustChangePassword").getAsBoolean();
		sessions.put(s.id, s);
		JsonObject session = obj("sessionId", s.id, "instanceId", instanceId, "timeout", settings.get("sessionTimeout"));
		if (s.passwordOnly) throw new Fail(9, "Срок действия пароля истёк. Смените пароль", session);
		JsonArray orgList = new JsonArray(), bankList = new JsonArray();
		Set<Long> bankIds = new HashSet<>();
		for (long orgId : orgIds(u)) {
			orgList.add(orgs.get(orgId));
			for (JsonElement b : orgs.get(orgId).getAsJsonArray("banks"))
				if (bankIds.add(b.getAsLong())) bankList.add(banks.get(b.getAsLong()));
		}
		return obj("session", session, "organizations", orgList, "banks", bankList, "user",
				obj("userName", u.get("userName"), "absClientId", u.get("absClientId"), "corpRightsList", u.get("corpRightsList")));
	}

	private Session session(Call c) {
		Session s = c.cookie == null ? null : sessions.get(c.cookie);
		if (s == null) throw fail(3, "Требуется вход в приложение");
		long now = System.currentTimeMillis();
		if (now - s.last > settings.get("sessionTimeout").getAsLong() * 1000) {
			sessions.remove(s.id);
			throw fail(3, "Сессия истекла");
		}
		s.last = now;
		return s;
	}

	private JsonObject device(String instanceId, String login) {
		JsonObject d = instanceId == null ? null : devices.get(instanceId);
		if (d == null || login != null && !str(d, "login").equalsIgnoreCase(login)) throw fail(-99, "Устройство не зарегистрировано");
		return d;
	}

	private void checkPin(JsonObject d, String pin) {
		if (!d.has("pin")) throw fail(-99, "PIN-код на этом устройстве не задан");
		if (str(d, "pin").equals(pin)) {
			d.addProperty("fails", 0);
			return;
		}
		int fails = (d.has("fails") ? d.get("fails").getAsInt() : 0) + 1, max = settings.get("pinAttempts").getAsInt();
		d.addProperty("fails", fails);
		if (fails < max) throw fail(-101, "Неверный PIN-код. Осталось попыток: " + (max - fails));
		d.remove("pin");
		throw fail(-98, "PIN-код введён неверно " + max + " раза и сброшен. Войдите по логину и паролю");
	}

	private JsonElement changePassword(Call c, Session s, JsonObject u) {
		String fresh = c.req("newPassword");
		if (!str(u, "password").equals(c.get("oldPassword"))) throw fail(-101, "Неверный текущий пароль");
		if (!fresh.equals(c.get("newPassword2"))) throw fail(-101, "Новый пароль и его повтор не совпадают");
		if (fresh.equals(str(u, "password"))) throw fail(-101, "Новый пароль совпадает с текущим");
		if (fresh.length() < 6) throw fail(-101, "Пароль должен быть не короче 6 символов");
		u.addProperty("password", fresh);
		u.addProperty("mustChangePassword", false);
		sessions.remove(s.id);
		return enter(u, s.instanceId);
	}

	/** Without a code: remembers that one was asked for and answers 1 (confirm). With one: checks it. */
	private void confirm(Call c, String key, String what) {
		String code = c.get("verificationCode"), otp = settings.get("otp").getAsString();
		long now = System.currentTimeMillis();
		if (code == null) {
			long expires = now + settings.get("otpTtl").getAsLong() * 1000;
			pending.put(key, expires);
			throw new Fail(1, "Введите код подтверждения " + what + ". Код на стенде: " + otp,
					obj("expirationTime", expires, "retryDelay", settings.get("otpRetry")));
		}
		Long expires = pending.get(key);
		if (expires == null || expires < now) throw fail(-101, "Срок действия кода истёк. Запросите новый код");
		if (!code.equals(otp)) throw fail(-101, "Неверный код подтверждения");
		pending.remove(key);
	}

	private JsonElement changeNotification(Call c, JsonObject u) {
		JsonObject bank = banks.get(c.num("bankId"));
		JsonObject poll = bank == null ? null : bank.getAsJsonObject("settings").getAsJsonObject("bankEmailPoll");
		if (poll == null) throw fail(-101, "Банк не собирает адреса для уведомлений");
		boolean reject = "true".equals(c.get("reject"));
		if (reject && !poll.get("rejectAllowed").getAsBoolean()) throw fail(-101, "Отказаться от уведомлений нельзя");
		if (!reject && !c.req("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(-101, "Неверный адрес почты");
		List<String> orgList = c.params.containsKey("orgIdList") ? c.params.get("orgIdList") : new ArrayList<String>();
		for (String id : orgList) {
			if (!orgIds(u).contains(Long.parseLong(id))) throw fail(-101, "Организация недоступна");
			orgs.get(Long.parseLong(id)).addProperty("notificationEmail", reject ? null : c.get("email"));
			poll.getAsJsonArray("organizations").remove(new JsonPrimitive(Long.parseLong(id)));
		}
		return new JsonObject();
	}

	// ---- organisations, accounts, motions, deposits, rates ----

	private static Set<Long> orgIds(JsonObject u) {
		Set<Long> ids = new HashSet<>();
		for (JsonElement e : u.getAsJsonArray("organizations")) ids.add(e.getAsLong());
		return ids;
	}

	private JsonObject org(Call c, JsonObject u, String param) {
		long id = c.num(param);
		if (!orgIds(u).contains(id)) throw fail(-101, "Организация недоступна");
		String bank = c.get("bankId");
		if (bank != null && !orgs.get(id).getAsJsonArray("banks").contains(new JsonPrimitive(Long.parseLong(bank))))
			throw fail(-101, "Организация не обслуживается в этом банке");
		return orgs.get(id);
	}

	private List<JsonObject> accountsOf(JsonObject org, String bankId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject a : accounts.values())
			if (a.get("orgId").equals(org.get("id")) && (bankId == null || str(a, "bankId").equals(bankId))) list.add(a);
		return list;
	}

	private JsonObject accountOf(JsonObject org, long id) {
		JsonObject a = accounts.get(id);
		if (a == null || !a.get("orgId").equals(org.get("id"))) throw fail(-101, "Счёт не найден");
		return a;
	}

	private JsonObject currency(JsonObject account) {
		return currencies.getAsJsonObject(str(account, "currency"));
	}

	private BigDecimal saldo(JsonObject a) {
		BigDecimal sum = a.get("opening").getAsBigDecimal();
		for (JsonObject m : motions)
			if (m.get("accountId").equals(a.get("id"))) sum = m.get("debit").getAsBoolean() ? sum.subtract(amount(m)) : sum.add(amount(m));
		return money(sum);
	}

	/** Sum of the account's payments whose state is one of the given. */
	private BigDecimal paid(JsonObject a, JsonObject except, String... states) {
		BigDecimal sum = BigDecimal.ZERO;
		for (JsonObject p : payments.values())
			if (p != except && p.get("accountId").equals(a.get("id")) && Arrays.asList(states).contains(state(p))) sum = sum.add(amount(p));
		return money(sum);
	}

	private JsonObject account(JsonObject a) {
		JsonObject j = a.deepCopy();
		BigDecimal saldo = saldo(a), prepared = paid(a, null, "READY", "SIGNED"), sent = paid(a, null, "IN_PROCESS", "REVOKE_SENT"),
				received = BigDecimal.ZERO;
		for (JsonObject m : motions)
			if (m.get("accountId").equals(a.get("id")) && !m.get("debit").getAsBoolean() && m.get("d").getAsLong() == LocalDate.now().toEpochDay())
				received = received.add(amount(m));
		j.add("currency", currency(a));
		j.addProperty("saldo", saldo);
		j.addProperty("preparedSum", prepared);
		j.addProperty("sentSum", sent);
		j.addProperty("receivedSum", money(received));
		j.addProperty("plannedBalance", saldo.subtract(prepared).subtract(sent));
		j.addProperty("cardSum", paid(a, null, "TO_CARD"));
		return j;
	}

	private JsonElement totals(Call c, JsonObject u) {
		Map<String, BigDecimal> sums = new LinkedHashMap<>();
		for (JsonObject a : accountsOf(org(c, u, "clientId"), c.get("bankId")))
			if (!a.has("closeDate")) sums.merge(str(a, "currency"), saldo(a), BigDecimal::add);
		JsonArray list = new JsonArray();
		for (Map.Entry<String, BigDecimal> e : sums.entrySet()) list.add(obj("amount", e.getValue(), "currency", currencies.get(e.getKey())));
		return obj("totalAmounts", list);
	}

	private JsonObject own(JsonObject a) {
		JsonObject org = orgs.get(a.get("orgId").getAsLong());
		return obj("account", a.get("number"), "name", org.get("name"), "inn", org.get("inn"), "kpp", org.get("kpp"),
				"bank", banks.get(a.get("bankId").getAsLong()).get("name"));
	}

	/** A counterparty of the seed; utility null means either kind. */
	private JsonObject contragent(String id, Boolean utility) {
		for (JsonObject k : objs(seed.get("contragents")))
			if (str(k, "id").equals(id) && (utility == null || k.has("utility") == utility)) return k;
		throw fail(-101, "Получатель не найден");
	}

	private JsonObject bankByBic(String bic) {
		for (JsonObject b : objs(seed.get("bankDirectory"))) if (str(b, "bic").equals(bic)) return b;
		throw fail(-101, "Банк получателя не найден");
	}

	private JsonObject clientAccount(JsonObject k) {
		return obj("account", k.get("account"), "name", k.get("name"), "inn", k.get("inn"), "kpp", k.get("kpp"),
				"bank", bankByBic(str(k, "bic")).get("name"));
	}

	private JsonElement motions(Call c, JsonObject u) {
		List<JsonObject> own = accountsOf(org(c, u, "clientId"), c.get("bankId")), list = new ArrayList<>();
		String type = c.get("type") == null ? "ALL" : c.get("type");
		for (JsonObject m : motions) {
			boolean mine = false;
			for (JsonObject a : own) mine |= a.get("id").equals(m.get("accountId"));
			if (mine && (c.get("accountId") == null || str(m, "accountId").equals(c.get("accountId")))
					&& (type.equals("ALL") || m.get("debit").getAsBoolean() == type.equals("OUTCOMING"))
					&& inFilter(c, m.get("d").getAsLong(), amount(m))) list.add(m);
		}
		list.sort(NEWEST_FIRST);
		JsonArray out = new JsonArray(), totals = new JsonArray();
		Set<Long> days = new HashSet<>();
		for (JsonObject m : page(list, c)) {
			JsonObject a = accounts.get(m.get("accountId").getAsLong()), other = clientAccount(contragent(str(m, "contragent"), null));
			boolean debit = m.get("debit").getAsBoolean();
			BigDecimal rate = str(a, "currency").equals("RUB") ? BigDecimal.ONE : seed.getAsJsonObject("cbRates").get(str(a, "currency")).getAsBigDecimal();
			// A write-off comes with a negative turnover, which the app shows as it is.
			BigDecimal signed = debit ? amount(m).negate() : amount(m);
			out.add(obj("id", m.get("id"), "number", m.get("number"), "docName", "Платёжное поручение", "currency", currency(a),
					"date", day(m), "operDate", day(m), "purpose", m.get("purpose"), "payer", debit ? own(a) : other,
					"payee", debit ? other : own(a), "turnover", signed, "turnoverNat", money(signed.multiply(rate)), "debit", debit));
			if (days.add(m.get("d").getAsLong())) {
				Map<String, BigDecimal[]> byCurrency = new LinkedHashMap<>();
				for (JsonObject n : list)
					if (n.get("d").equals(m.get("d"))) {
						BigDecimal[] dc = byCurrency.computeIfAbsent(str(accounts.get(n.get("accountId").getAsLong()), "currency"),
								k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
						dc[n.get("debit").getAsBoolean() ? 0 : 1] = dc[n.get("debit").getAsBoolean() ? 0 : 1].add(amount(n));
					}
				for (Map.Entry<String, BigDecimal[]> e : byCurrency.entrySet())
					totals.add(obj("date", day(m), "currency", currencies.get(e.getKey()), "debit", money(e.getValue()[0]), "credit", money(e.getValue()[1])));
			}
		}
		return obj("motions", out, "turnoverTotals", totals);
	}

	private JsonObject deposit(JsonObject d) {
		JsonObject j = d.deepCopy();
		LocalDate open = LocalDate.parse(str(d, "openDate"), DAY), today = LocalDate.now();
		long months = Math.max(0, ChronoUnit.MONTHS.between(open, today));
		LocalDate last = open.plusMonths(months), next = open.plusMonths(months + 1);
		for (JsonObject da : objs(j.get("depositAccountsList"))) {
			BigDecimal monthly = da.get("interestRate").getAsBigDecimal().divide(new BigDecimal(1200), 10, RoundingMode.HALF_UP);
			BigDecimal current = da.get("amount").getAsBigDecimal().multiply(BigDecimal.ONE.add(monthly).pow((int) months));
			da.add("currency", currencies.get(str(da, "currency")));
			da.addProperty("currentAmount", money(current));
			da.addProperty("interestPaid", money(current.subtract(da.get("amount").getAsBigDecimal())));
			da.addProperty("nextInterestAmount", money(current.multiply(monthly)));
			da.addProperty("availableWithdrawalAmount", money(current.subtract(da.get("minimumBalance").getAsBigDecimal()).max(BigDecimal.ZERO)));
		}
		j.addProperty("lastInterestPayDate", months > 0 ? last.format(DAY) : null);
		j.addProperty("nextInterestPayDate", next.format(DAY));
		return j;
	}

	private JsonElement rates(Call c) {
		if (c.get("currency") != null && !"rub".equalsIgnoreCase(c.get("currency"))) throw fail(-100, "Курсы есть только к рублю");
		JsonObject bank = null;
		if (c.get("bic") != null) {
			for (JsonObject b : banks.values()) if (str(b, "bic").equals(c.get("bic"))) bank = b;
			if (bank == null) throw fail(-101, "Банк не найден");
		}
		JsonArray list = new JsonArray();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("cbRates").entrySet()) {
			BigDecimal cb = e.getValue().getAsBigDecimal();
			JsonArray values = new JsonArray();
			for (JsonObject m : bank == null ? new ArrayList<JsonObject>() : objs(bank.get("rateMargins"))) {
				BigDecimal margin = m.get("margin").getAsBigDecimal();
				values.add(obj("name", m.get("cashless").getAsBoolean() ? "Безналичный" : "Наличный", "currency", e.getKey(),
						"cashless", m.get("cashless"), "loBoundValue", m.get("loBoundValue"), "hiBoundValue", m.get("hiBoundValue"),
						"buy", cb.multiply(BigDecimal.ONE.subtract(margin)).setScale(4, RoundingMode.HALF_UP),
						"sale", cb.multiply(BigDecimal.ONE.add(margin)).setScale(4, RoundingMode.HALF_UP)));
			}
			list.add(obj("currency", currencies.get("RUB"), "code", e.getKey(), "cb", cb, "values", bank == null ? null : values));
		}
		return obj("rates", list);
	}

	private JsonElement search(Call c) {
		String q = c.get("input") == null ? "" : c.get("input").toLowerCase();
		JsonArray items = new JsonArray();
		if (c.path.equals("searchBanks")) {
			for (JsonObject b : objs(seed.get("bankDirectory")))
				if (str(b, "name").toLowerCase().contains(q) || str(b, "bic").startsWith(q))
					items.add(obj("id", b.get("bic"), "name", str(b, "name") + "\nБИК " + str(b, "bic")));
		} else {
			for (JsonObject k : objs(seed.get("contragents")))
				if (k.has("utility") == c.path.equals("searchProviders") && (str(k, "name").toLowerCase().contains(q) || str(k, "inn").startsWith(q)))
					items.add(obj("id", k.get("id"), "name", item(k).get("name")));
		}
		return obj("items", items);
	}

	private static JsonObject item(JsonObject contragent) {
		return obj("id", contragent.get("id"), "name", str(contragent, "name") + "\n" + str(contragent, "account"));
	}

	// ---- payments ----

	private static String state(JsonObject p) {
		return str(p.getAsJsonArray("states").get(0).getAsJsonObject(), "code");
	}

	private String stateName(String code) {
		return str(seed.getAsJsonObject("stateNames"), code);
	}

	private static boolean deletable(JsonObject p) {
		return state(p).equals("READY") || state(p).equals("SIGNED") || state(p).equals("RETURNED");
	}

	private void push(JsonObject p, String code, LocalDateTime at, String notes, JsonElement userName) {
		JsonArray states = new JsonArray();
		states.add(obj("code", code, "name", stateName(code), "date", at.format(TIME), "notes", notes, "userName", userName));
		states.addAll(p.getAsJsonArray("states"));
		p.add("states", states);
	}

	private JsonObject payment(JsonObject u, long id) {
		JsonObject p = payments.get(id);
		if (p == null || !orgIds(u).contains(accounts.get(p.get("accountId").getAsLong()).get("orgId").getAsLong()))
			throw fail(-101, "Документ не найден");
		return p;
	}

	private JsonObject paymentJson(JsonObject p) {
		JsonObject a = accounts.get(p.get("accountId").getAsLong()), rights = a.getAsJsonObject("settings");
		String state = state(p);
		boolean forward = rights.get("forwardingAllowed").getAsBoolean(), sign = rights.get("signingAllowed").getAsBoolean();
		int process = state.equals("READY") ? (forward ? 1 : sign ? 0 : 2) : state.equals("SIGNED") && forward ? 1 : 2;
		return obj("id", p.get("id"), "number", p.get("number"), "docName", "Платёжное поручение", "currency", currency(a),
				"date", day(p), "purpose", p.get("purpose"), "payer", own(a), "payee", p.get("payee"), "amount", amount(p),
				"state", p.getAsJsonArray("states").get(0), "paymentType", p.get("type"), "processCode", process,
				"deletionAllowed", deletable(p), "copyingAllowed", true, "editingAllowed", state.equals("READY"),
				"revocationAllowed", state.equals("IN_PROCESS"));
	}

	private JsonElement paymentsList(Call c, JsonObject u) {
		List<JsonObject> own = accountsOf(org(c, u, "clientId"), c.get("bankId")), list = new ArrayList<>();
		JsonArray group = c.get("stateGroup") == null ? null : seed.getAsJsonObject("stateGroups").getAsJsonArray(c.get("stateGroup"));
		if (c.get("stateGroup") != null && group == null) throw fail(-100, "Неизвестная группа " + c.get("stateGroup"));
		for (JsonObject p : payments.values()) {
			boolean mine = false;
			for (JsonObject a : own) mine |= a.get("id").equals(p.get("accountId"));
			if (mine && (group == null || group.contains(new JsonPrimitive(state(p))))
					&& (c.get("accountId") == null || str(p, "accountId").equals(c.get("accountId")))
					&& inFilter(c, p.get("d").getAsLong(), amount(p))) list.add(p);
		}
		list.sort(NEWEST_FIRST);
		JsonArray out = new JsonArray();
		for (JsonObject p : page(list, c)) out.add(paymentJson(p));
		return obj("payments", out);
	}

	/** Signs the payment (and sends it where the account allows); with check, only tells whether it could. */
	private void sign(JsonObject p, JsonObject u, boolean check) {
		JsonObject a = accounts.get(p.get("accountId").getAsLong()), rights = a.getAsJsonObject("settings");
		boolean forward = rights.get("forwardingAllowed").getAsBoolean(), ready = state(p).equals("READY");
		if (ready && !forward && !rights.get("signingAllowed").getAsBoolean() || !ready && !(state(p).equals("SIGNED") && forward))
			throw fail(-101, "Документ №" + str(p, "number") + " в статусе «" + stateName(state(p)) + "» подписать или отправить нельзя");
		if (a.has("closeDate")) throw fail(-101, "Счёт " + str(a, "number") + " закрыт");
		BigDecimal free = saldo(a).subtract(paid(a, p, "SIGNED", "IN_PROCESS", "REVOKE_SENT"));
		if (ready && amount(p).compareTo(free) > 0) throw fail(-101, "Недостаточно средств на счёте " + str(a, "number") + " для документа №" + str(p, "number"));
		if (check) return;
		if (ready) push(p, "SIGNED", LocalDateTime.now(), null, u.get("userName"));
		if (forward) push(p, "IN_PROCESS", LocalDateTime.now(), null, u.get("userName"));
	}

	/** Unless sent with sure=true: warning (code 5) when a payment of the same sum from the same account to the same payee went on. */
	private void warnDuplicate(Call c, JsonObject p) {
		if ("true".equals(c.get("sure"))) return;
		for (JsonObject o : payments.values())
			if (o != p && o.get("accountId").equals(p.get("accountId")) && amount(o).equals(amount(p))
					&& str(o.getAsJsonObject("payee"), "account").equals(str(p.getAsJsonObject("payee"), "account"))
					&& Arrays.asList("SIGNED", "TO_CONTROL", "IN_PROCESS", "TO_CARD", "PROCESSED").contains(state(o))) {
				JsonArray buttons = new JsonArray(), warnings = new JsonArray();
				buttons.add(obj("type", "PROCEED", "title", "CONTINUE"));
				buttons.add(obj("type", "CANCEL", "title", "REFUSE"));
				warnings.add(obj("code", -101, "buttons", buttons, "message", "Похоже на повтор: платёж №" + str(o, "number") + " от " + day(o)
						+ " на ту же сумму тому же получателю уже в статусе «" + stateName(state(o)) + "». Продолжить?"));
				throw new Fail(5, "Проверьте платёж", obj("warnings", warnings));
			}
	}

	private JsonElement groupConfirm(Call c, Session s, JsonObject u) {
		List<String> ids = c.params.containsKey("docIdList") ? c.params.get("docIdList") : new ArrayList<String>();
		if (ids.isEmpty()) throw fail(-100, "Не выбраны документы");
		String key = "group " + s.id + " " + ids;
		if (c.get("verificationCode") == null) {
			JsonArray checked = signAll(ids, u, true);
			for (JsonElement e : checked)
				if (e.getAsJsonObject().getAsJsonObject("resultObject").get("result").getAsInt() != 0) return obj("payments", checked);
			confirm(c, key, "для подписи документов");
		}
		confirm(c, key, "");
		return obj("payments", signAll(ids, u, false));
	}

	private JsonArray signAll(List<String> ids, JsonObject u, boolean check) {
		JsonArray out = new JsonArray();
		for (String id : ids) {
			JsonObject result = obj("result", 0);
			try {
				sign(payment(u, Long.parseLong(id)), u, check);
			} catch (Fail f) {
				result = obj("result", f.code, "message", f.getMessage());
			}
			out.add(obj("id", Long.parseLong(id), "resultObject", result));
		}
		return out;
	}

	/** A payment from the form fields: the payer's account, the payee, the amount and purpose, checked. */
	private JsonObject build(String type, JsonObject f, JsonObject u) {
		JsonObject a = accounts.get(number(f, "payerAccountId"));
		if (a == null || a.has("closeDate") || u != null && !orgIds(u).contains(a.get("orgId").getAsLong()))
			throw fail(-101, "Выберите счёт списания");
		BigDecimal sum = f.has("sum") ? parseMoney(str(f, "sum")) : null;
		if (sum == null || sum.signum() <= 0) throw fail(-101, "Укажите сумму платежа");
		if (!f.has("purpose") || str(f, "purpose").trim().isEmpty()) throw fail(-101, "Укажите назначение платежа");
		JsonObject payee;
		if (type.equals("TRANSFER_OWN_INSIDE_BANK")) {
			JsonObject b = accounts.get(number(f, "payeeAccountId"));
			if (b == null || b == a || b.has("closeDate") || !b.get("orgId").equals(a.get("orgId")) || !str(b, "currency").equals(str(a, "currency")))
				throw fail(-101, "Выберите другой счёт зачисления в той же валюте");
			payee = own(b);
		} else if (f.has("payeeId")) {
			JsonObject k = contragent(idOf(str(f, "payeeId")), type.equals("HOUSE_AND_UTILITY"));
			f.addProperty("payeeId", item(k).toString());
			payee = clientAccount(k);
		} else {
			String inn = f.has("payeeInn") ? str(f, "payeeInn") : null, account = f.has("payeeAccount") ? str(f, "payeeAccount") : "";
			if (!f.has("payee") || type.equals("TRANSFER_ORG") && (inn == null || !inn.matches("\\d{10}|\\d{12}")))
				throw fail(-101, "Укажите получателя и его ИНН из 10 или 12 цифр");
			if (!account.matches("\\d{20}")) throw fail(-101, "Счёт получателя состоит из 20 цифр");
			JsonObject bank = bankByBic(idOf(f.has("payeeBankId") ? str(f, "payeeBankId") : ""));
			f.addProperty("payeeBankId", obj("id", bank.get("bic"), "name", str(bank, "name") + "\nБИК " + str(bank, "bic")).toString());
			payee = obj("account", account, "name", f.get("payee"), "inn", inn, "kpp", f.get("payeeKpp"), "bank", bank.get("name"));
		}
		return obj("type", type, "accountId", a.get("id"), "amount", money(sum), "purpose", f.get("purpose"), "payee", payee, "fields", f);
	}

	private JsonElement transfer(Call c, Session s, JsonObject u, String type) {
		JsonObject f = new JsonObject();
		for (Map.Entry<String, List<String>> e : c.params.entrySet())
			if (!e.getKey().matches("appver|locale|reqId|paymentId|saveRequest|verificationCode|sure") && c.get(e.getKey()) != null)
				f.addProperty(e.getKey(), c.get(e.getKey()));
		JsonObject p = build(type, f, u), old = c.get("paymentId") == null ? null : payment(u, c.num("paymentId"));
		if (old != null && !state(old).equals("READY")) throw fail(-101, "Изменить можно только подготовленный документ");
		long id = old != null ? id(old) : payments.isEmpty() ? 1 : Collections.max(payments.keySet()) + 1;
		p.addProperty("id", id);
		p.addProperty("number", old != null ? str(old, "number") : String.valueOf(id));
		p.addProperty("d", old != null ? old.get("d").getAsLong() : LocalDate.now().toEpochDay());
		p.add("states", old != null ? old.get("states") : new JsonArray());
		if (old == null) push(p, "READY", LocalDateTime.now(), null, u.get("userName"));
		boolean save = "true".equals(c.get("saveRequest"));
		if (!save) {
			sign(p, u, true);
			confirm(c, "transfer " + s.id, "для подписи платежа на сумму " + money(amount(p)) + " " + str(currency(accounts.get(p.get("accountId").getAsLong())), "code"));
		}
		payments.put(id, p);
		if (!save) sign(p, u, false);
		return obj("id", id, "number", p.get("number"));
	}

	/** The form of a payment type, or of a stored payment for copying or editing, filled with the values sent or stored. */
	private JsonElement form(Call c, JsonObject u, String what) {
		JsonObject values = new JsonObject(), org;
		String type = null;
		boolean newMode = "true".equals(c.get("newContragentMode")), stored = what.matches("\\d+");
		if (stored) {
			JsonObject p = payment(u, Long.parseLong(what));
			type = str(p, "type");
			values = p.getAsJsonObject("fields");
			newMode = !values.has("payeeId") && values.has("payee");
			org = orgs.get(accounts.get(p.get("accountId").getAsLong()).get("orgId").getAsLong());
		} else {
			for (Map.Entry<String, JsonElement> e : forms.entrySet()) if (what.equals(str(e.getValue().getAsJsonObject(), "url"))) type = e.getKey();
			if (type == null) throw fail(404, "Нет формы " + what);
			for (String key : c.params.keySet()) if (c.get(key) != null) values.addProperty(key, c.get(key));
			org = org(c, u, "curOrgId");
		}
		JsonArray fields = new JsonArray();
		boolean vatForm = false;
		for (JsonObject t : objs(forms.getAsJsonObject(type).get("fields"))) vatForm |= t.has("requestKey") && str(t, "requestKey").equals("vat");
		for (JsonObject t : objs(forms.getAsJsonObject(type).get("fields"))) {
			if (t.has("mode") && str(t, "mode").equals("new") != newMode) continue;
			JsonObject field = t.deepCopy();
			String key = t.has("requestKey") ? str(t, "requestKey") : "";
			if (str(t, "type").equals("ACCOUNT_SELECT")) {
				JsonArray list = new JsonArray();
				for (JsonObject a : accountsOf(org, c.get("bankId")))
					if (!a.has("closeDate") && str(a, "currency").equals("RUB")) list.add(obj("id", a.get("id").getAsString(), "name", a.get("name")));
				field.add("values", list);
			}
			if (values.has(key)) field.add("defaultValue", values.get(key));
			if (key.equals("purpose") && vatForm && !stored) {
				String vat = values.has("vat") ? str(values, "vat") : "20", purpose = str(field, "defaultValue");
				BigDecimal sum = values.has("sum") ? parseMoney(str(values, "sum")) : null;
				purpose = purpose.replaceAll("\\.? ?(В т\\.ч\\. НДС|НДС не облагается).*$", "");
				purpose += vat.equals("0") ? ". НДС не облагается" : sum == null ? "" : ". В т.ч. НДС " + vat + "% - "
						+ money(sum.multiply(new BigDecimal(vat)).divide(new BigDecimal(vat).add(new BigDecimal(100)), 2, RoundingMode.HALF_UP));
				field.addProperty("defaultValue", purpose);
			}
			fields.add(field);
		}
		return obj("paymentType", type, "fields", fields);
	}

	// ---- small helpers ----

	private static final Comparator<JsonObject> NEWEST_FIRST = (x, y) -> x.get("d").getAsLong() != y.get("d").getAsLong()
			? Long.compare(y.get("d").getAsLong(), x.get("d").getAsLong()) : Long.compare(y.get("id").getAsLong(), x.get("id").getAsLong());

	private static List<JsonObject> page(List<JsonObject> sorted, Call c) {
		int from = 0, count = c.get("count") == null ? 50 : Integer.parseInt(c.get("count"));
		if (c.get("lastId") != null)
			for (int i = 0; i < sorted.size(); i++) if (str(sorted.get(i), "id").equals(c.get("lastId"))) from = i + 1;
		return sorted.subList(Math.min(from, sorted.size()), Math.min(from + count, sorted.size()));
	}

	private static boolean inFilter(Call c, long day, BigDecimal amount) {
		BigDecimal min = parseMoney(c.get("minAmount")), max = parseMoney(c.get("maxAmount"));
		Long from = epochDay(c.get("dateFrom")), to = epochDay(c.get("dateTo"));
		return (min == null || amount.compareTo(min) >= 0) && (max == null || amount.compareTo(max) <= 0)
				&& (from == null || day >= from) && (to == null || day <= to);
	}

	private static Long epochDay(String date) {
		return date == null ? null : LocalDate.parse(date.substring(0, 10), DAY).toEpochDay();
	}

	private static String day(JsonObject o) {
		return LocalDate.ofEpochDay(o.get("d").getAsLong()).format(DAY);
	}

	private static BigDecimal parseMoney(String s) {
		try {
			return s == null ? null : new BigDecimal(s.replace(" ", "").replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static BigDecimal money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal amount(JsonObject o) {
		return money(o.get("amount").getAsBigDecimal());
	}

	private static long id(JsonObject o) {
		return o.get("id").getAsLong();
	}

	private static long number(JsonObject o, String key) {
		try {
			return o.has(key) ? Long.parseLong(str(o, key)) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A search field's value is {"id": .., "name": ..} as sent by the app, or a bare id. */
	private static String idOf(String value) {
		return value.startsWith("{") ? JsonParser.parseString(value).getAsJsonObject().get("id").getAsString() : value;
	}

	private static String str(JsonObject o, String key) {
		return o.get(key).getAsString();
	}

	private static List<JsonObject> objs(JsonElement array) {
		List<JsonObject> list = new ArrayList<>();
		if (array != null) for (JsonElement e : array.getAsJsonArray()) list.add(e.getAsJsonObject());
		return list;
	}

	/** An object from name/value pairs; null values are left out. */
	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			String k = (String) pairs[i];
			if (v == null || v instanceof JsonElement && ((JsonElement) v).isJsonNull()) continue;
			if (v instanceof JsonElement) o.add(k, (JsonElement) v);
			else if (v instanceof Number) o.addProperty(k, (Number) v);
			else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
			else o.addProperty(k, v.toString());
		}
		return o;
	}
}
