/*
 * Runs a web application's OAuth flow from start to end with OAuthClient. It sets the client's id,
 * secret, scope and redirect URL, then acts as the browser by reading a code from the authorize
 * redirect. It trades that code for a token and calls the students API with GET and POST. Last, it
 * expires the token and calls once more to show the refused request.
 */
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.ac.lanririo.service.OAuthClient;

/**
 * 웹 애플리케이션이 OAuthClient를 쓰는 예제 (stubs/의 서버를 대상으로, README 참고)
 */
public class Example {
	public static void main(String[] args) throws Exception {
		OAuthClient client = new OAuthClient();
		client.setClientId("campus-client");
		client.setClientSecret("campus-secret");
		client.setScope("read");
		client.setRedirectUrl("http://localhost:8080/callback");
		
		// The browser's part: the sign-in page sends it back to the redirect URL with a code.
		URL authorize = new URL(OAuthClient.OAUTH_AUTHORIZE_URL + "?client_id=" + client.getClientId() + "&scope=" + client.getScope()
				+ "&response_type=code&redirect_uri=" + URLEncoder.encode(client.getRedirectUrl(), "UTF-8"));
		// The URL is built from the client's getters, so the setters above must run first.
		HttpURLConnection conn = (HttpURLConnection)authorize.openConnection();
		// Redirects are not followed, so the 302 stays visible and its Location header, which
		// holds the code, can be read; asking for the header sends the request.
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		// Takes everything after the first "code=" (5 characters, hence the +5), so the code must
		// be the last part of the redirect URL.
		String code = location.substring(location.indexOf("code=") + 5);
		
		String token = client.token(code);
		System.out.println("token: " + token);
		// Only access_token from the JSON answer is needed for the calls below.
		String accessToken = (String)new Gson().fromJson(token, Map.class).get("access_token");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "홍길동");
		params.put("year", "2026");
		String url = OAuthClient.OAUTH_URL + "/api/students";
		System.out.println("GET: " + client.api(accessToken, "GET", url, params));
		System.out.println("POST: " + client.api(accessToken, "POST", url, params));
		System.out.println("expireToken: " + client.expireToken(accessToken));
		System.out.println("GET with the expired token: " + client.api(accessToken, "GET", url, params));
	}
}
