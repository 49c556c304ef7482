/*
 * Mutable carrier of login details: the constructor fills five fields, and each setter returns
 * this so changes can be chained on one instance.
 */
package com.velrovia.standby_vanilla.events;

/**
 * Login credentials. A null username means the stored credentials are used. origin (who asked) is
 * not kept.
 */
public class LoginEvent {
    private String _username;
    private String _password;
    /**
     * Kept apart from _password and passed through unchanged; nothing here derives one from the
     * other.
     */
    private String _originalPassword;
    private String _server;
    private String _location;

    /**
     * Every argument except origin lands in a field as given, with no checks for null or empty
     * values.
     */
    public LoginEvent(String username, String password, String originalPassword, String server, String location, String origin){
        this._username = username;
        this._password = password;
        this._originalPassword = originalPassword;
        this._server = server;
        this._location = location;
    }

    public String getUsername() {
        return _username;
    }

    /**
     * Setters change this instance in place rather than copying it, then return it for chaining.
     */
    public LoginEvent setUsername(String username) {
        this._username = username;
        return this;
    }

    public String getPassword() {
        return _password;
    }

    public LoginEvent setPassword(String password) {
        this._password = password;
        return this;
    }

    public String getOriginalPassword() {
        return _originalPassword;
    }

    public LoginEvent setOriginalPassword(String originalPassword) {
        this._originalPassword = originalPassword;
        return this;
    }

    public String getServer() {
        return _server;
    }

    public LoginEvent setServer(String server) {
        this._server = server;
        return this;
    }

    public LoginEvent setLocation(String location) {
        this._location = location;
        return this;
    }
}
