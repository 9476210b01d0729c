/*
 * Wraps an OAuth-style service: it exchanges an authorization code for a token, expires a token,
 * and calls protected APIs. Every request goes through getContentForAll, which picks the HTTPS or
 * plain HTTP reader by URL and returns the response body as text. For GET and DELETE API calls,
 * api first fetches a key and IV into the shared key and iv fields, then AES-encrypts the query
 * string and sends it as the enc parameter. POST and PUT send the parameters as a JSON body
 * instead. Set the client id, secret, scope and redirect URL with the setters before calling token
 * or api.
 */
package kr.ac.lanririo.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Security;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** 
 * oauth요청과 response를 처리하는 클래스 
 */
public class OAuthClient {
	private String clientId;
	private String clientSecret;
	private String scope;
	private String redirectUrl;
	/**
	 * Filled by paramEncKey from the server's answer and read by encode right after it. Each GET
	 * or DELETE call to api overwrites both key and iv.
	 */
	private String key;
	private String iv;
	
	public final static String OAUTH_URL = "https://api.campus.example";
	
	public final static String OAUTH_AUTHORIZE_SUB_URL = "/oauth/authorize";
	/**
	 * The base URL and the authorize path joined by string concatenation at class load.
	 */
	public final static String OAUTH_AUTHORIZE_URL = OAUTH_URL + OAUTH_AUTHORIZE_SUB_URL;
	
	private Gson gson = new Gson();
	
	public void setClientId(String clientId){
		this.clientId = clientId;
	}
	
	public void setClientSecret(String clientSecret){
		this.clientSecret = clientSecret;
	}
	
	public void setScope(String scope){
		this.scope = scope;
	}
	
	public void setRedirectUrl(String url){
		this.redirectUrl = url;
	}
	
	public String getClientId(){
		return this.clientId;
	}
	
	public String getClientSecret(){
		return this.clientSecret;
	}
	
	public String getScope(){
		return this.scope;
	}
	
	public String getRedirectUrl(){
		return this.redirectUrl;
	}
	
	private String getContentForHttps(String urlString, String method, String param, String accessToken, String swapKey){
		// The "/oauth/" substring decides the request style. Token, expiry and key requests send a
		// form body with no client headers. Any other URL is treated as an API call: it gets a
		// JSON content type and the client_id, access_token and swap_key headers.
		boolean isOAuth = urlString.indexOf("/oauth/")!= -1;
		HttpsURLConnection conn = null;
		
		BufferedReader br = null;
		OutputStream os = null;
		StringBuffer sb = new StringBuffer();
		try{
			URL url = new URL(urlString);
			conn = (HttpsURLConnection)url.openConnection();
			
			conn.setRequestProperty("Content-Type", isOAuth?"application/x-www-form-urlencoded":"application/json");
			if(!isOAuth) {
				conn.setRequestProperty("client_id", clientId);
				conn.setRequestProperty("access_token", replaceNull(accessToken));
				conn.setRequestProperty("swap_key", swapKey);
			}
			
			conn.setDoInput(true);
			// Output is enabled for every method except GET and DELETE, but a body is written
			// below only for POST or PUT with a non-empty param.
			conn.setDoOutput( "GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method) ? false : true);
			conn.setRequestMethod(method.toUpperCase());
			
			if( ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) && (param != null && !param.equals("")) ){
				os = conn.getOutputStream();
				os.write(param.getBytes("UTF-8"));
				os.flush();
			}
			
			InputStream in = null;
			// On an HTTP error status the error body is read instead, so the caller receives the
			// server's error text rather than an exception. With no answer at all (the host can't be
			// reached) there is no error body, and the IOException is handled as any other below.
			try{
				in = conn.getInputStream();
			} catch(IOException ie) {
				in = conn.getErrorStream();
				if(in == null) throw ie;
			}
			
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			int iRead = -1;
			char[] charBuffer = new char[1024];
			// The body is read in 1024-char chunks until end of stream. A 2500-char body takes
			// three reads: 1024, 1024 and 452.
			while((iRead=br.read(charBuffer))!=-1){
				sb.append(charBuffer, 0, iRead);
			}
		}catch (IOException e) {
			// No exception reaches the caller. A failed request returns whatever text was read
			// before the failure, which is often an empty string.
			e.printStackTrace();
		} finally{
			if(conn != null){
				conn.disconnect();
			}
			if(br != null){
				try{br.close();} catch(IOException e){}
			}
			if(os != null){
				try{os.close();} catch(IOException e){}
			}
		}
		return sb.toString();
	}
	
	private String getContentForHttp(String urlString, String method, String param, String accessToken, String swapKey){
		boolean isOAuth = urlString.indexOf("/oauth/")!= -1;
		HttpURLConnection conn = null;
		BufferedReader br = null;
		OutputStream os = null;
		StringBuffer sb = new StringBuffer();
		try{
			URL url = new URL(urlString);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("Content-Type", isOAuth?"application/x-www-form-urlencoded":"application/json");
			if(!isOAuth) {
				conn.setRequestProperty("client_id", clientId);
				conn.setRequestProperty("access_token", replaceNull(accessToken));
				conn.setRequestProperty("swap_key", swapKey);
			}
			
			conn.setDoInput(true);
			conn.setDoOutput( "GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method) ? false : true);
			conn.setRequestMethod(method.toUpperCase());
			
			if( ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) && 
					(param != null && !param.equals("")) ){
				os = conn.getOutputStream();
				os.write(param.getBytes("UTF-8"));
				os.flush();
			}
			
			InputStream in = null;
			try{
				in = conn.getInputStream();
			} catch(IOException ie) {
				in = conn.getErrorStream();
				if(in == null) throw ie;
			}
			
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			int iRead = -1;
			char[] charBuffer = new char[1024];
			while((iRead = br.read(charBuffer))!=-1){
				sb.append(charBuffer, 0, iRead);
			}
		}catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(conn != null){
				conn.disconnect();
			}
			if(br != null){
				try{br.close();} catch(IOException e){}
			}
			if(os != null){
				try{os.close();} catch(IOException e){}
			}
		}
		return sb.toString();
	}
	
	private String getContentForAll(String urlString, String method, String param, String accessToken, String swapKey){
		if(urlString.indexOf("https://")!=-1) 
			return getContentForHttps(urlString, method, param, accessToken, swapKey);
		else
			return getContentForHttp(urlString, method, param, accessToken, swapKey);
	}
	
	/**
	 * token 받아오는 메소드 
	 */
	public String token(String code) throws Exception {
		String url = "https://api.campus.example/oauth/token?client_id={0}&client_secret={1}&code={2}&scope={3}&redirect_uri={4}&grant_type={5}";
		MessageFormat form = new MessageFormat(url);
		// urlEncode keeps null as null, and MessageFormat then writes the text "null" into the
		// query for that parameter. The grant type is a fixed literal and is not encoded.
		Object[] params = {urlEncode(clientId), urlEncode(clientSecret), urlEncode(code), urlEncode(scope), urlEncode(redirectUrl), "authorization_code"};
		url = form.format(params);
		String result = getContentForAll(url, "GET", null, null, null);
		
		// A plain substring test marks an error answer. The JSON is then parsed only to pull out
		// error_description, which becomes the message of the thrown RuntimeException. Any other
		// answer is returned as raw JSON text.
		if(result.contains("error_description")){
			Map<String,String> map = new HashMap<String,String>();
			map = (new Gson()).fromJson(result, map.getClass());
			String errorDescription = map.get("error_description");
			throw new RuntimeException(errorDescription);
		}
		
		return result;		
	}
	
	/**
	 * 엑세스 토큰을 만료시키는 메소드
	 * @return boolean 성공적으로 토큰이 오프라인시킨 경우 true. 나머지는 false
	 */
	public boolean expireToken(String accessToken) throws Exception {
		String url = "https://api.campus.example/oauth/expireToken?client_id={0}&token={1}";
		MessageFormat form = new MessageFormat(url);
		Object[] params = {urlEncode(clientId), urlEncode(accessToken)};
		url = form.format(params);
		
		String cont = getContentForAll(url, "GET", null, null, null);
		// The response is expected to have an "app" object holding "result". If either is missing,
		// as in an error answer, false is returned.
		HashMap map = (new Gson()).fromJson(cont, HashMap.class);
		Map app = (Map) map.get("app");
		String result = app==null ? null : (String)app.get("result");
		// The comparison ignores case, so "SUCCESS" also counts as success.
		if("success".equalsIgnoreCase(result)) return true;
		return false;
	}
	
	/**
	 * 파라미터 암호화용 키를 받아오는 함수
	 * @param swapKey 현재 시간을 밀리초 형식으로 표시한 문자열
	 */
	private void paramEncKey(String swapKey) throws Exception{
		String url = "https://api.campus.example/oauth/get_param_enc_key";
		String queryString = "client_id={0}&swap_key={1}";
		MessageFormat form = new MessageFormat(queryString);
		// Unlike in token, these values are placed in the form body without URL encoding.
		Object[] params = {clientId, swapKey};
		queryString = form.format(params);
		String resultString =  getContentForAll(url, "POST", queryString, null, null);
		HashMap resultMap = (new Gson()).fromJson(resultString, HashMap.class);
		// The answer must hold a "body" object with string "key" and "iv" entries. These become
		// the AES key and IV for the next encode call.
		Map body = (Map)resultMap.get("body");
		this.key = (String)body.get("key");
		this.iv = (String)body.get("iv");
	}
	
	/**
	 * API 호출 함수
	 * @param accessToken 액세스 토큰
	 * @param method 해당 api용 method
	 * @param url 해당 api로 가는 url
	 * @param oParams 해당 api로 넘어가는 파라미터 객체
	 * @return String 해당 api가 반환하는 값
	 */
	public String api(String accessToken, String method, String url, Object oParams) throws Exception {
		String param = gson.toJson(oParams);
		// The current time in milliseconds serves as the swap key. The same value goes to
		// paramEncKey and to the swap_key header of the API request.
		String swapKey = String.valueOf(System.currentTimeMillis());
		String queryString = "";
		
		if(method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("DELETE")){
			param = param==null?"":param;
			
			String keyAndVal = "";

			// The GET/DELETE parameters are taken back out of the JSON form of oParams, so oParams
			// must serialize to a flat JSON object. Numbers and booleans are sent as their JSON text;
			// a nested object makes getAsString in the loop fail.
			HashMap<String, JsonElement> map = (new Gson()).fromJson(param, new TypeToken<HashMap<String, JsonElement>>(){}.getType());
			// When oParams is null, Gson serializes it as "null", which parses back to a null map.
			// keyAndVal then stays empty, and the empty string is still encrypted.
			if(map!=null){
				for(Map.Entry<String, JsonElement> entry :map.entrySet()){
					if(!keyAndVal.equals("")) keyAndVal += "&";
					// Values are URL-encoded before encryption, and HashMap order decides the pair
					// order. For example, {"a":1,"b":"x y"} becomes "a=1&b=x+y" or "b=x+y&a=1".
					keyAndVal += entry.getKey()+"="+URLEncoder.encode(entry.getValue().getAsString(), "UTF-8"); 
				}
			}
			
			// Must run before encode, because it fills the key and iv fields that encode reads.
			paramEncKey(swapKey);
			
			String encodedString = encode(key, iv, keyAndVal);
		    
			queryString = "?enc="+encodedString;
		}
		
		String realURL = url+queryString;
		// For GET or DELETE, param is passed along but never written, so only the encrypted query
		// carries the data. For POST or PUT, queryString stays empty and the JSON param is the
		// request body.
		return getContentForAll(realURL, method, param, accessToken, swapKey);
	}
	
	private String encode(String paramKey, String paramIv, String paramInput) throws Exception{
		// Registering again has no effect once the BouncyCastle provider is installed.
		Security.addProvider(new BouncyCastleProvider());
        // The UTF-8 bytes of the key string form the AES key, so they must be 16, 24 or 32 bytes
        // long. The IV must be 16 bytes for CBC.
        SecretKeySpec secretKeySpec = new SecretKeySpec(paramKey.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(paramIv.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] cipherText = cipher.doFinal(paramInput.getBytes("UTF-8"));
        // PKCS5 padding rounds the plaintext up to whole 16-byte blocks, shown as uppercase hex. A
        // 9-byte input pads to one block and yields 32 hex characters.
        return DatatypeConverter.printHexBinary(cipherText);
	}
	
	/**
	 * null을 예외처리
	 * @return 넘어온 값이 null이면 그냥 빈 문자열을 반환
	 */
	public static String replaceNull(String value) {
		return value==null?"":value;
	}
	
	private static String urlEncode(String value) throws UnsupportedEncodingException {
		// Null passes through unchanged instead of being encoded. Callers must accept a null
		// result.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}
}
