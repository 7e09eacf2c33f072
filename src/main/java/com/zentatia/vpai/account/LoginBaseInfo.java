package com.zentatia.vpai.account;

/**
 * The account that the app server's login answer gives ("base_info"), with the session id that
 * LoginHelper adds before it saves it. Field names are the answer's JSON keys.
 */
public class LoginBaseInfo {
    private String uid;
    private String name;
    private String phone;
    private String head;
    private String session_id;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /** the avatar's URL */
    public String getHead() {
        return head;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }
}
