/*
 * Stand-in for the campus OAuth and API server (https://api.campus.example), for the tests and the
 * example only. It knows one client, keeps codes, tokens and parameter keys in memory, and listens
 * on 127.0.0.1:443 with the certificate in stubs/campus.p12.
 */
package campus;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CampusServer {
	private String clientId;
	private String clientSecret;
	private HttpsServer server;
	// code -> the client_id and redirect_uri it was issued for
	private Map<String, String> codes = new HashMap<String, String>();
	private Set<String> tokens = new HashSet<String>();
	// swap_key -> key and iv
	private Map<String, String[]> keys = new HashMap<String, String[]>();
	private Gson gson = new Gson();
	private SecureRandom random = new SecureRandom();
	
	public CampusServer(String clientId, String clientSecret){
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
	
	/**
	 * 127.0.0.1:443 에서 서버를 시작하는 메소드
	 */
	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream("stubs/campus.p12")){
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}
	
	/**
	 * 서버를 멈추는 메소드
	 */
	public void stop(){
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, Object> answer = new HashMap<String, Object>();
		String error = null;
		int status = 400;
		try{
			if(path.equals("/oauth/authorize")){
				// The sign-in page, with no login: a known client is sent back with a new code.
				String redirectUri = query.get("redirect_uri");
				if(!clientId.equals(query.get("client_id")) || redirectUri == null){
					error = "unknown client_id or no redirect_uri";
				}else{
					String code = randomText(20);
					codes.put(code, clientId + " " + redirectUri);
					exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
					exchange.sendResponseHeaders(302, -1);
					exchange.close();
					return;
				}
			}else if(path.equals("/oauth/token")){
				// A code is used up by the first try to exchange it.
				String issuedFor = codes.remove(String.valueOf(query.get("code")));
				if(issuedFor == null || !issuedFor.equals(query.get("client_id") + " " + query.get("redirect_uri"))){
					error = "code was not issued to this client_id and redirect_uri, or is already used";
				}else if(!clientSecret.equals(query.get("client_secret"))){
					error = "wrong client_secret";
				}else if(!"authorization_code".equals(query.get("grant_type"))){
					error = "grant_type must be authorization_code";
				}else{
					String token = randomText(32);
					tokens.add(token);
					answer.put("access_token", token);
					answer.put("token_type", "bearer");
					answer.put("scope", query.get("scope"));
				}
			}else if(path.equals("/oauth/expireToken")){
				boolean expired = clientId.equals(query.get("client_id")) && tokens.remove(query.get("token"));
				answer.put("app", Map.of("result", expired ? "success" : "fail"));
			}else if(path.equals("/oauth/get_param_enc_key")){
				Map<String, String> form = parse(body);
				if(!clientId.equals(form.get("client_id")) || form.get("swap_key") == null){
					error = "unknown client_id or no swap_key";
				}else{
					String[] keyAndIv = {randomText(16), randomText(16)};
					keys.put(form.get("swap_key"), keyAndIv);
					answer.put("body", Map.of("key", keyAndIv[0], "iv", keyAndIv[1]));
				}
			}else{
				// Any other path is an API: it answers with what it received.
				Headers headers = exchange.getRequestHeaders();
				Object params = null;
				if(!clientId.equals(headers.getFirst("client_id")) || !tokens.contains(headers.getFirst("access_token"))){
					status = 401;
					error = "unknown client_id or access_token";
				}else if(method.equals("GET") || method.equals("DELETE")){
					String[] keyAndIv = keys.remove(String.valueOf(headers.getFirst("swap_key")));
					if(keyAndIv == null || query.get("enc") == null){
						error = "no key for this swap_key, or no enc";
					}else{
						Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
						cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv[0].getBytes("UTF-8"), "AES"), new IvParameterSpec(keyAndIv[1].getBytes("UTF-8")));
						params = parse(new String(cipher.doFinal(HexFormat.of().parseHex(query.get("enc"))), "UTF-8"));
					}
				}else{
					params = gson.fromJson(body, Map.class);
				}
				answer.put("method", method);
				answer.put("path", path);
				answer.put("params", params);
			}
		}catch(Exception e){
			error = e.toString();
		}
		if(error != null){
			answer.clear();
			answer.put("error", status == 401 ? "invalid_token" : "invalid_request");
			answer.put("error_description", error);
		}
		byte[] bytes = gson.toJson(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(error == null ? 200 : status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
	
	private String randomText(int length){
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i++){
			sb.append(letters.charAt(random.nextInt(letters.length())));
		}
		return sb.toString();
	}
	
	private static Map<String, String> parse(String text) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if(text != null && !text.equals("")){
			for(String pair : text.split("&")){
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}
	
	/**
	 * 서버를 따로 시작하는 메소드
	 * @param args client_id 와 client_secret (없으면 campus-client, campus-secret)
	 */
	public static void main(String[] args) throws Exception {
		String id = args.length > 0 ? args[0] : "campus-client";
		String secret = args.length > 1 ? args[1] : "campus-secret";
		new CampusServer(id, secret).start();
		System.out.println("CampusServer on https://api.campus.example (127.0.0.1:443), client " + id + " / " + secret);
	}
}
