/*
 * Tests OAuthClient against a CampusServer that is started once for the whole class and set up
 * with the same client id and secret that setUp gives the client before each test. code() fetches
 * a fresh code for each use and accessToken() turns one into a token. The tests cover the token
 * exchange, API calls by GET and POST, token expiry, the errors the client throws, and null, typed
 * and unreachable inputs.
 */
package kr.ac.lanririo.service;

import static org.junit.jupiter.api.Assertions.*;

import campus.CampusServer;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class OAuthClientTest {
	static final String REDIRECT_URL = "http://localhost:8080/callback";
	static final String API_URL = OAuthClient.OAUTH_URL + "/api/students";
	static CampusServer server = new CampusServer("test-client", "test-secret");
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own client, filled in
	 * by setUp.
	 */
	OAuthClient client = new OAuthClient();
	Gson gson = new Gson();
	
	@BeforeAll
	static void start() throws Exception {
		server.start();
	}
	
	@AfterAll
	static void stop(){
		server.stop();
	}
	
	@BeforeEach
	void setUp(){
		client.setClientId("test-client");
		client.setClientSecret("test-secret");
		client.setScope("read");
		client.setRedirectUrl(REDIRECT_URL);
	}
	
	// The browser's part of the sign-in: the authorize page sends it back to the redirect URL with a code.
	String code() throws Exception {
		URL url = new URL(OAuthClient.OAUTH_AUTHORIZE_URL + "?client_id=test-client&scope=read&response_type=code&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		// Protects the substring below, which takes everything after the first "code=".
		assertTrue(location.startsWith(REDIRECT_URL + "?code="), location);
		return location.substring(location.indexOf("code=") + 5);
	}
	
	String accessToken() throws Exception {
		return (String)gson.fromJson(client.token(code()), Map.class).get("access_token");
	}
	
	@Test
	void tokenTurnsTheCodeIntoAToken() throws Exception {
		Map token = gson.fromJson(client.token(code()), Map.class);
		assertEquals("bearer", token.get("token_type"));
		assertEquals("read", token.get("scope"));
		assertNotNull(token.get("access_token"));
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"GET", "POST"})
	void apiSendsTheParams(String method) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "홍길동");
		params.put("year", "2026");
		// The API path echoes what it received, so equal params show the client carried them
		// intact by either method.
		Map answer = gson.fromJson(client.api(accessToken(), method, API_URL, params), Map.class);
		assertEquals(method, answer.get("method"));
		assertEquals("/api/students", answer.get("path"));
		assertEquals(params, answer.get("params"));
	}
	
	@Test
	void expireTokenEndsTheToken() throws Exception {
		assertTrue(client.expireToken(accessToken()));
	}
	
	@Test
	void tokenThrowsTheServersDescription() throws Exception {
		String code = code();
		client.token(code);
		// A code is used up by its first exchange, so a second try must throw, with the server's
		// error description as the message.
		RuntimeException used = assertThrows(RuntimeException.class, () -> client.token(code));
		assertTrue(used.getMessage().contains("already used"), used.getMessage());
		client.setClientSecret("wrong");
		// A fresh code is needed because the old one is used up; with only the secret wrong, the
		// secret check is the one that fails.
		RuntimeException secret = assertThrows(RuntimeException.class, () -> client.token(code()));
		assertEquals("wrong client_secret", secret.getMessage());
	}
	
	@Test
	void anExpiredTokenIsRefused() throws Exception {
		String accessToken = accessToken();
		client.expireToken(accessToken);
		// Expiring the same token twice gives false the second time, and the API then answers with
		// an invalid_token error instead of an echo.
		assertFalse(client.expireToken(accessToken));
		Map answer = gson.fromJson(client.api(accessToken, "GET", API_URL, new HashMap<String, String>()), Map.class);
		assertEquals("invalid_token", answer.get("error"));
	}
	
	@Test
	void apiGetWithNullParamsSendsAnEmptyText() throws Exception {
		Map answer = gson.fromJson(client.api(accessToken(), "GET", API_URL, null), Map.class);
		// Null params must reach the server as an empty map rather than cause an error.
		assertEquals(new HashMap<String, String>(), answer.get("params"));
	}
	
	@Test
	void apiGetSendsNumbersAndBooleansAsText() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("year", 2026);
		params.put("graduated", false);
		Map answer = gson.fromJson(client.api(accessToken(), "GET", API_URL, params), Map.class);
		// The echoed params come back as strings, so 2026 and false must be sent as their text
		// forms.
		assertEquals(Map.of("year", "2026", "graduated", "false"), answer.get("params"));
	}
	
	@Test
	void apiToAnUnreachableHostGivesAnEmptyText() throws Exception {
		// Port 1 is not expected to answer, and the client must return an empty string instead of
		// throwing.
		assertEquals("", client.api(accessToken(), "GET", "https://api.campus.example:1/api/students", null));
	}
}
