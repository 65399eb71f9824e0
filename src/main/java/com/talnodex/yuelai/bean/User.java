/*
 * Mutable Serializable record of the signed-in user: ids, token, membership level, icon, login
 * flag and name, each with a getter and setter.
 */
package com.talnodex.yuelai.bean;

import java.io.Serializable;

/**
 * 登录用户。
 */
public class User implements Serializable {
    /**
     * id and uid are separate ints; neither is derived from the other here.
     */
    private int id;
    private int uid;
    private String token = "";
    /**
     * A new User has vip 0, so it counts as a regular member until set to 1.
     */
    private int vip;//0普通 1VIP
    private String icon = "";
    /**
     * login starts false, so a fresh instance reads as logged out until setLogin(true).
     */
    private boolean login;
    private String username = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public int getVip() { return vip; }
    public void setVip(int vip) { this.vip = vip; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean isLogin() { return login; }
    public void setLogin(boolean login) { this.login = login; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    @Override
    public String toString() {
        // Lists every field, token and username included, with the strings quoted.
        return "User(" + "id=" + id
                + ", uid=" + uid
                + ", token='" + token + "'"
                + ", vip=" + vip
                + ", icon='" + icon + "'"
                + ", login=" + login
                + ", username='" + username + "')";
    }
}
