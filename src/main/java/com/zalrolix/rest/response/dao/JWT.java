/*
 * Holds the decoded claims of a JSON Web Token: the standard registered claims plus member and
 * identifier fields.
 */
package com.zalrolix.rest.response.dao;

public class JWT {
    public String sub;
    public String iss;
    public String aud;
    public long exp;
    public long nbf;
    public long iat;
    public int brch_id;
    public int member_id;
    public String member_login_type;
    public int std_id;
    public String member_name;
}
