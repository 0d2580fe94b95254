/*
 * Sign-in part of the engine stand-in (see CoreEngine): a plain stand-in for the engine's
 * provisioning and sign-in service, which cannot be had here. It accepts the accounts listed in
 * stubs/accounts.properties and guest accounts ("__guest__..." with the password GuestCallActivity
 * derives); anything else fails. After a sign-in it registers the SIP endpoint, asks for the user
 * settings and completes initialization, as the engine does.
 */
package com.mellera.enginestub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends EnginePart {

	static final String ACCOUNTS_FILE = "stubs/accounts.properties";
	private static final String GUEST_PREFIX = "__guest__";
	private static final String GUEST_PASSWORD_SALT = "GUEST_PASSWORD_SALT";

	private boolean signedIn_ = false;

	SignIn(CoreEngine engine) {
		super(engine);
	}

	@Override
	boolean answer(String name, JSONObject params, JSONObject result) throws JSONException {
		if (!name.equals("performAuthentication")) {
			return false;
		}
		String username = params.optString("username", "");
		String password = params.optString("password", "");
		String server = params.optString("server", "").trim();
		if (username.length() == 0) {
			result.put("error", "WrongParameter").put("paramName", "username");
			return true;
		}
		if (params.has("server") && (server.length() == 0 || server.contains(" "))) {
			result.put("error", "WrongParameter").put("paramName", "server");
			return true;
		}

		String failure = null;
		boolean serverRequired = false;
		if (username.startsWith(GUEST_PREFIX)) {
			if (!password.equals(md5(username + GUEST_PASSWORD_SALT))) {
				failure = "invalidCredentials";
			}
		} else {
			String account = loadAccounts().getProperty(username);
			int at = (account != null) ? account.lastIndexOf('@') : -1;
			if (account == null || !password.equals(at < 0 ? account : account.substring(0, at))) {
				failure = "invalidCredentials";
			} else if (at >= 0) {
				serverRequired = true;
				if (!account.substring(at + 1).equalsIgnoreCase(server)) {
					failure = "serverConnectionFailure";
				}
			}
		}

		if (failure != null) {
			JSONObject details = new JSONObject().put("notification", failure);
			if (serverRequired) {
				details.put("isServerRequired", true);
			}
			engine_.sendEvent("authenticationNotification", details);
			return true;
		}

		String domain = (server.length() > 0) ? server : params.optString("realm", "");
		engine_.getCoreSettings().put("sip_alias", username + "@" + domain).put("sip_displayName", "");
		engine_.sendEvent("authenticationNotification", new JSONObject().put("notification", "authenticationSuccessful"));
		signedIn_ = true;
		registerEndpoint();
		engine_.sendEvent("applicationNotification", new JSONObject().put("notification", "requestUserSettings"));
		engine_.sendEvent("applicationNotification", new JSONObject().put("notification", "initCompleted"));
		return true;
	}

	/**
	 * Registers the SIP endpoint of the signed-in user (again); nothing before a sign-in.
	 */
	void registerEndpoint() throws JSONException {
		if (signedIn_) {
			engine_.sendEvent("endpointNotification", new JSONObject().put("type", "STATUS_REGISTERING").put("endpointType", "sip"));
			engine_.sendEvent("endpointNotification", new JSONObject().put("type", "STATUS_REGISTERED").put("endpointType", "sip"));
		}
	}

	private static Properties loadAccounts() {
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream(ACCOUNTS_FILE)) {
			accounts.load(in);
		} catch (IOException e) {
			// No accounts file: no account signs in.
		}
		return accounts;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
