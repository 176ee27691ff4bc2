/*
 * Builds Retrofit REST clients that share one OkHttpClient, a Gson converter and a log that
 * discards output. The static makers produce clients that need no login: the auth client tags
 * every request with origin and agent headers, and the upload client has no interceptor. An
 * instance holds one authenticated adapter whose interceptor adds the auth token, origin and agent
 * headers to every call. makeClient creates service interfaces from that adapter, except
 * VenmoAuthClient, which gets its own adapter with redirects disabled.
 */
package com.brateria.net;

import android.content.Context;

import com.google.gson.Gson;
import com.brateria.DasherApplication;
import com.brateria.model.LoginResponse;
import com.brateria.persist.ServerUrlPersistence;
import com.brateria.util.ApplicationUtils;
import com.brateria.util.GsonUtils;
import com.brateria.util.TaggedLog;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class ClientFactory {

	/**
	 * Shared by every adapter from newBuilder, so its timeouts and connection pool apply to all
	 * clients except the one built in makeVenmoAuthClient.
	 */
	public static final OkHttpClient okHttpClient = new OkHttpClient();

	static {
		// setting a 15 sec connection timeout
		okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
	}

	private static final String HEADER_USER_AGENT = "User-Agent";
	private static final String HEADER_X_DASHER_AGENT = "X-Dasher-Agent";
	private static final TaggedLog apiLog = new TaggedLog("api-http");
	private static final RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.BASIC;

	private static final Gson gson = GsonUtils.uniqueInstance();

	private final RestAdapter restAdapter;
	private final RequestInterceptor apiInterceptor;
	private final String baseApiUrl;

	private static RestAdapter.Builder newBuilder() {
		return new RestAdapter.Builder()
			       .setConverter(new GsonConverter(gson))
			       .setClient(new OkClient(okHttpClient) {
				       // OkHttp 2.7 refuses a PUT or POST without a body, as Retrofit sends calls without @Body.
				       @Override public Response execute(Request request) throws IOException {
					       if (request.getBody() == null && ("PUT".equals(request.getMethod()) || "POST".equals(request.getMethod())))
						       request = new Request(request.getMethod(), request.getUrl(), request.getHeaders(), new TypedByteArray("text/plain", new byte[0]));
					       return super.execute(request);
				       }
			       })
			       .setLogLevel(logLevel)
			       .setLog(new RestAdapter.Log() {
				       @Override public void log(String s) {}
			       });
	}

	public static AuthClient makeAuthClient(final Context context) {
		final AuthRequestInterceptor interceptor = new AuthRequestInterceptor(context);

		// Uses the version 2.0 API URL with the interceptor that sends no auth token.
		final RestAdapter authRestAdapter = newBuilder().setEndpoint(ServerUrlPersistence.getApiUrl(context, "2.0"))
			                                    .setRequestInterceptor(interceptor).build();

		return authRestAdapter.create(AuthClient.class);
	}

	public static <T> T makeAWSClient(final Class<T> clazz, final Context context) {
		// No interceptor, so upload requests carry no auth token, origin or agent headers.
		final RestAdapter awsRestAdapter = newBuilder().setEndpoint(ServerUrlPersistence.getEnvStringRes("baseUrl.upload", context)).build();

		return awsRestAdapter.create(clazz);
	}

	public ClientFactory(final LoginResponse login, final Context context) {
		this(login.getAuthToken(), context);
	}

	public ClientFactory(final String authToken, final Context context) {
		this.apiInterceptor = new ApiRequestInterceptor(context, authToken);
		this.baseApiUrl = ServerUrlPersistence.getBaseApiUrl(context);

		// Built once per instance and reused for every makeClient call except VenmoAuthClient.
		this.restAdapter = newBuilder().setRequestInterceptor(apiInterceptor)
			                   .setEndpoint(ServerUrlPersistence.getApiUrl(context, "2.0"))
			                   .build();
	}

	public <T> T makeClient(final Class<T> clazz) {
		if (VenmoAuthClient.class.equals(clazz)) {
			//noinspection unchecked
			return (T) makeVenmoAuthClient();
		}

		return restAdapter.create(clazz);
	}

	private VenmoAuthClient makeVenmoAuthClient() {
		// A separate client, so disabling redirects leaves the shared one unchanged; the timeouts
		// repeat the shared values.
		final OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
		okHttpClient.setFollowRedirects(false);
		okHttpClient.setFollowSslRedirects(false);

		// Points at the base API URL rather than the version 2.0 URL, with the same authenticated
		// interceptor.
		final RestAdapter restAdapter = newBuilder().setRequestInterceptor(this.apiInterceptor)
					                            .setEndpoint(this.baseApiUrl)
						                        .setClient(new OkClient(okHttpClient))
					                            .build();
		return restAdapter.create(VenmoAuthClient.class);
	}

	private static final class AuthRequestInterceptor implements RequestInterceptor {

		private final String userAgent;
		private final String xDasherAgent;

		public AuthRequestInterceptor(final Context context) {
			this.userAgent = userAgent(context);
			this.xDasherAgent = ApplicationUtils.dasherAgent(context);
		}

		@Override public void intercept(final RequestFacade request) {
			request.addQueryParam("origin", AuthClient.ORIGIN);
			request.addHeader(HEADER_USER_AGENT, userAgent);
			request.addHeader(HEADER_X_DASHER_AGENT, xDasherAgent);
		}
	}

	private static class ApiRequestInterceptor implements RequestInterceptor {

		private final String authToken;
		private final String origin;
		private final String userAgent;
		private final String xDasherAgent;

		public ApiRequestInterceptor(final Context context, final String authToken) {
			this.authToken = authToken;
			this.origin = DasherApplication.app(context).origin();
			this.userAgent = userAgent(context);
			this.xDasherAgent = ApplicationUtils.dasherAgent(context);
		}

		@Override public void intercept(final RequestFacade request) {
			// As an encoded parameter, the token is inserted without further URL-encoding.
			request.addEncodedQueryParam("auth_token", authToken);
			request.addQueryParam("origin", origin);
			request.addHeader(HEADER_USER_AGENT, userAgent);
			request.addHeader(HEADER_X_DASHER_AGENT, xDasherAgent);
		}

	}

	private static String userAgent(final Context context) {
		final int version = ApplicationUtils.buildVersionCode(context);
		// Locale.US keeps ASCII digits, so version code 123 gives "Dasher/123".
		return String.format(Locale.US, "Dasher/%d", version);
	}

}
