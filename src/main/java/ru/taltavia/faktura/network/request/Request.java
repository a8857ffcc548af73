/*
 * Base class for one network request: it holds the target URL, the HTTP method, a list of
 * name/value parameters and a bit field of extra actions and content type, and it can be sent
 * through a Parcel to the request service. Subclasses pick a constructor, append parameters, and
 * override preprocess, parse or parseIs to turn the response into a Bundle. RequestManager uses
 * Request as a map and cache key, so equals and hashCode decide which requests count as the same
 * one in progress. The static block loads the URL constants from app resources when the class
 * loads, so CoreApp must already have its context.
 */
package ru.taltavia.faktura.network.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.utils.CoreApp;

/**
 * Базовый класс для запроса. Хранит сам запрос, URI и тип запроса GET/POST
 */
public abstract class Request implements Parcelable {

	/**
	 * Each flag field holds only one of the two masked groups: content-type values use bits under
	 * CONTENT_MASK and action values use bits under ADD_ACTIONS_MASK; CONTENT_FILE is
	 * CONTENT_IMAGE | CONTENT_ZIP.
	 */
	public static final int NOT_REQUIRED = 0;
	public static final int REQUIRED = 1;

	public static final int CONTENT_FILE = 0x01100000;
	public static final int CONTENT_IMAGE = 0x00100000;
	public static final int CONTENT_ZIP = 0x01000000;
	public static final int UPLOAD_FILE = 0x10000000;
	protected static final String FILE_PATH = "file*path";
	public static final String BANK_ID = "bankId";
	protected static final String VERIFICATION_CODE_PARAMETER = "verificationCode";
	protected static final String REQ_ID = "reqId";
	public static final String WS_PROTOCOL_VERSION;
	protected static final String PROD_URL;
	protected static final String TEST_URL;
	public static final boolean START_WITH_TESTING_URL;
	//маска дополнительных действий
	private static final int ADD_ACTIONS_MASK = 0x00001111;
	//маска типа содержимого
	private static final int CONTENT_MASK = 0x11110000;
	/**
	 * Random tag sent as the REQ_ID parameter; equalsParameters skips it, so two otherwise
	 * identical requests still match.
	 */
	protected int reqId;
	/**
	 * Not written to the Parcel, so a copy rebuilt from a Parcel has a null listener.
	 */
	private RequestListener listener;
	private boolean isCacheDataEnabled;
	/**
	 * Битовые свойства: дополнительные действия и тип содержимого
	 */
	private int properties = 0;
	private NetworkConnection.Method method;
	/**
	 * Завершился ли запрос с ошибкой.
	 */
	private boolean returnWithError = false;
	/**
	 * Kept as a list, so appending the same name twice sends it twice.
	 */
	private ArrayList<Parameter> parameters = new ArrayList<>();
	private boolean appendSession;
	protected String confirmDialogMessage;
	private Bundle bundle;
	/**
	 * Static and shared by all requests; only constructors called after a change to it pick up the
	 * new base.
	 */
	protected static String baseUrl;
	protected String url;
	protected static final Random random = new Random();


	/**
	 * Keeps the URL as given, uses GET, and appends no session flag and no common parameters.
	 */
	protected Request(final String url) {
		this.url = url;
		method = NetworkConnection.Method.GET;
	}

	static {
		// Runs once at class load; START_WITH_TESTING_URL records the base from resources, while
		// isTestingUrl checks whatever setBaseUrl has set since.
		final Context appContext = CoreApp.getAppContext();
		WS_PROTOCOL_VERSION = appContext.getString(R.string.wsProtocolVersion);
		PROD_URL = appContext.getString(R.string.prodUrl);
		TEST_URL = appContext.getString(R.string.testUrl);
		setBaseUrl(appContext.getString(R.string.serviceUrl));

		START_WITH_TESTING_URL = TEST_URL.equals(Request.baseUrl);
	}

	@Deprecated
	protected Request(final String url, final NetworkConnection.Method method, @SuppressWarnings("UnusedParameters") final boolean useSertificate) {
		// Full URL is base + protocol version + relative path, fixed at construction; the
		// certificate flag is ignored.
		this.url = baseUrl + WS_PROTOCOL_VERSION + url;
		this.method = method;
		appendSession = true;
		generateCommonInfo();
	}

	protected Request(String url, NetworkConnection.Method method) {
		this.url = baseUrl + WS_PROTOCOL_VERSION + url;
		this.method = method;
		appendSession = true;

		generateCommonInfo();
	}

	/**
	 * Common parameters are already appended by this(url, method); only the URL prefix is swapped
	 * to PROD_URL.
	 */
	protected Request(boolean useSslPinning, String url, NetworkConnection.Method method) {
		this(url, method);

		if (useSslPinning)
			this.url = PROD_URL + WS_PROTOCOL_VERSION + url;
	}

	protected void generateCommonInfo() {

		// The app version is always sent; when getContentType returns UPLOAD_FILE, locale and
		// reqId are left out.
		appendParameter("appver", CoreApp.getVersionName());

		if (getContentType() == UPLOAD_FILE)
			return;

		appendParameter("locale", getLocale());

		// Gives an id from 0 to 99998, which is also what getRequestInProgressById matches on.
		reqId = random.nextInt(99999);
		appendParameter(REQ_ID, reqId);
	}

	protected static String getLocale() {
		return CoreApp.isRu() ? "ru" : "en";
	}

	public void setSure(boolean sure) {
		appendParameter("sure", String.valueOf(sure));
	}

	public void setVerificationCode(String code) {
		appendParameter(VERIFICATION_CODE_PARAMETER, code);
	}

	public void setCacheDataEnabled(boolean cache) {
		isCacheDataEnabled = cache;
	}

	public Request addListener(RequestListener listener) {
		this.listener = listener;
		return this;
	}

	@Nullable
	public RequestListener getListener() {
		return listener;
	}

	public int getReqId() {
		return reqId;
	}

	public String getConfirmDialogMessage() {
		return confirmDialogMessage;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle b) {
		bundle = b;
	}

	/**
	 * Empty or null names and values are dropped silently, and every typed overload below funnels
	 * into this one.
	 */
	public void appendParameter(@Nullable String name, @Nullable String value) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value))
			return;

		parameters.add(new Parameter(name, value));
	}

	public void appendParameter(String name, long value) {
		appendParameter(name, value + "");
	}

	public void appendParameter(String name, Long value) {
		if (value == null)
			return;

		appendParameter(name, value + "");
	}

	public void appendParameter(String name, Boolean value) {
		if (value == null)
			return;

		appendParameter(name, value + "");
	}

	public void appendParameter(String name, boolean value) {
		appendParameter(name, value + "");
	}

	public void appendParameter(String name, Double value) {
		if (value == null)
			return;

		appendParameter(name, value + "");
	}

	public void appendParameters(Map<String, String> map) {
		if (map == null || map.isEmpty())
			return;

		for (String key : map.keySet()) {
			appendParameter(key, map.get(key));
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@NonNull
	public String getUrl() {
		return url;
	}

	public NetworkConnection.Method getMethod() {
		return method;
	}

	public boolean appendSession() {
		return appendSession;
	}

	public boolean isCacheEnabled() {
		return isCacheDataEnabled;
	}

	public void setReturnWithError(boolean withError) {
		this.returnWithError = withError;
	}

	public boolean isReturnWithError() {
		return returnWithError;
	}


	/**
	 * Путь к файлу для загрузки или выгрузки.
	 *
	 * @return File path
	 */
	public String getFilePath() {
		return getParameterValue(FILE_PATH);
	}

	/**
	 * Получение параметра запроса.
	 *
	 * @param parameter Parameter name.
	 * @return Значение параметра или null если такого параметра нет.
	 */
	public String getParameterValue(String parameter) {
		for (Parameter param : parameters) {
			if (param.name.equals(parameter))
				return param.value;
		}
		return null;
	}

	public void setParametersFromNewRequest(@NonNull Request request) {
		// Takes the other request's list object itself, so later appends on either request show up
		// in both.
		parameters = request.parameters;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		Request.baseUrl = baseUrl;
	}

	public static boolean isSslValidationEnabled() {
		return PROD_URL.equals(Request.baseUrl);
	}

	public static boolean isTestingUrl() {
		return TEST_URL.equals(Request.baseUrl);
	}

	/**
	 * The two groups share one int; for example, with properties 0x10000001,
	 * addActions(0x00000011) keeps the content part 0x10000000 and gives 0x10000011.
	 */
	public int needAdditionalActions() {
		return properties & ADD_ACTIONS_MASK;
	}

	public int getContentType() {
		return properties & CONTENT_MASK;
	}

	public void addActions(int actions) {
		// The passed actions are not masked, so only action bits should be given here.
		properties = actions | (properties & CONTENT_MASK);
	}

	protected void setContentType(int contentType) {
		properties = contentType | (properties & ADD_ACTIONS_MASK);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Request) {
			Request other = (Request) o;
			// hashCode uses only the URL, which stays consistent because equal requests always
			// have equal URLs.
			return url.equals(other.url) && method == other.method && equalsParameters(other);
		}
		return false;
	}

	/**
	 * Lists are compared by size and one-way containment, using Parameter's equals; a request that
	 * ended with an error never equals a fresh one.
	 */
	protected boolean equalsParameters(Request other) {

		//разное количество параметров
		if (parameters.size() != other.parameters.size())
			return false;

		//разные события возвата
		if (returnWithError != other.returnWithError)
			return false;

		//id запроса не учитывается
		for (Parameter parameter : parameters) {

			if (REQ_ID.equals(parameter.name))
				continue;

			if (!other.parameters.contains(parameter))
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	public boolean hasParameters() {
		return !parameters.isEmpty();
	}

	public String parametersToString() throws IOException {

		if (parameters == null || parameters.isEmpty())
			return "";

		// Upload requests get a multipart body with one text part per parameter; all others get
		// name=value pairs with a trailing ampersand, for example a=1&b=2&.
		boolean isContentTypeFormData = getContentType() == UPLOAD_FILE;

		StringBuilder builder = new StringBuilder();

		for (Parameter parameter : parameters) {
			String name = URLEncoder.encode(parameter.name, "UTF-8");
			String value = URLEncoder.encode(parameter.value, "UTF-8");

			if (isContentTypeFormData) {

				if (FILE_PATH.equals(name))
					continue;

				builder.append("--******\r\n");
				builder.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
				builder.append("\r\n");
				builder.append("Content-Type: text/plain; charset=UTF-8\r\n");
				builder.append("\r\n");
				builder.append(value).append("\r\n");
			} else
				builder.append(name).append("=").append(value).append("&");
		}

		return builder.toString();
	}

	public boolean isContentTypeJson() {
		return false;
	}

	public static String[] getParametersValueByNames(@NonNull String url, String... item) {
		String[] values = new String[item.length];
		// The split also cuts on commas, so a value that contains a comma comes back cut short.
		String[] params = url.split("[&,?]");
		for (int i = 0; i < item.length; i++) {
			String name = item[i] + "=";
			for (String param : params) {
				if (param.startsWith(name)) {
					// Later matches overwrite earlier ones, and names not found stay null in the
					// result.
					values[i] = param.replace(name, "");
				}
			}
		}
		return values;
	}

	@Nullable
	public static String getParameterValueByName(@NonNull String url, @NonNull String name) {
		String[] params = url.split("[&,?]");
		String paramName = name + "=";
		for (String param : params) {
			if (param.startsWith(paramName)) {
				// replace drops every occurrence of "name=" in the piece, not only the leading
				// one; for "x?id=5&k=1" and name id, the result is "5".
				return param.replace(paramName, "");
			}
		}
		return null;
	}

	public static Map<String, String> getParametersFromString(@NonNull String url) {
		String[] params = url.split("[&,?]");
		Map<String, String> result = new ArrayMap<>(params.length);
		for (String param : params) {
			// Splits at the first equals sign and skips pieces with no value; "a?b=1&c=&d" gives
			// only {b=1}.
			int p = param.indexOf("=");
			if (p < 0 || p + 1 >= param.length()) continue;

			result.put(param.substring(0, p), param.substring(p + 1));
		}
		return result;
	}

	/**
	 * Предобработка перед отправлением основного запроса
	 */
	public Bundle preprocess() throws DataException, ConnectionException, CustomRequestException {
		// Default does no preprocessing; subclasses return a Bundle when they need it.
		return null;
	}


	/**
	 * Преобразование ответа от сервера в Bundle
	 */
	public Bundle parse(String response) throws JSONException, CustomRequestException, DataException {
		// Default gives no parsed data.
		return null;
	}

	/**
	 * Разобрать ответ, когда в результате приходит поток, а не данные
	 *
	 * @param stream response stream
	 * @return true если парсинг обработан, false иначе
	 */
	public boolean parseIs(InputStream stream, Bundle b)
			throws CustomRequestException {
		// Returning false tells the caller that the stream was not handled here.
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@CallSuper
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must match the reads in the Parcel constructor exactly, and
		// subclasses add their own fields after calling this.
		dest.writeInt(reqId);
		dest.writeInt(properties);
		dest.writeInt(appendSession ? 1 : 0);
		dest.writeString(url);
		dest.writeSerializable(method);
		dest.writeInt(isCacheDataEnabled ? 1 : 0);
		dest.writeInt(returnWithError ? 1 : 0);
		dest.writeString(confirmDialogMessage);
		dest.writeParcelable(bundle, flags);
		dest.writeTypedList(parameters);
	}

	/**
	 * Конструктор чтения из Parcel
	 *
	 * @param in Parcel
	 */
	protected Request(Parcel in) {
		reqId = in.readInt();
		properties = in.readInt();
		appendSession = in.readInt() == 1;
		url = in.readString();
		method = (NetworkConnection.Method) in.readSerializable();
		isCacheDataEnabled = in.readInt() == 1;
		returnWithError = in.readInt() == 1;
		confirmDialogMessage = in.readString();
		bundle = in.readParcelable(Bundle.class.getClassLoader());
		in.readTypedList(parameters, Parameter.CREATOR);
	}
}
