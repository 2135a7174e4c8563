/*
 * Holds the login details given at construction: username, password, token, login role and an
 * authentication string. Only authentication can change afterward.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.PreferencesManager;

public class Credentials {
	private String username;
	private String password;
	private String token;
	private PreferencesManager.LoginRole loginRole;
	private String authentication;

	public Credentials(String username, String password, String token, PreferencesManager.LoginRole loginRole, String authentication) {
		this.username = username;
		this.password = password;
		this.token = token;
		this.loginRole = loginRole;
		this.authentication = authentication;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	public PreferencesManager.LoginRole getLoginRole(){
		return loginRole;
	}

	public String getAuthentication(){
		return authentication;
	}
	
	/**
	 * Stores Constants.TRUE or Constants.FALSE, the strings "true" and "false", whereas the
	 * constructor accepts any authentication string as given.
	 */
	public void setAuthentication(boolean isAuthenticate){
		if (isAuthenticate){
			authentication = Constants.TRUE;
		}
		else{
			authentication = Constants.FALSE;
		}
	}
}
