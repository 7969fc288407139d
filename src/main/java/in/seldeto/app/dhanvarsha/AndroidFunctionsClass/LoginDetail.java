/*
 * Read-only pair of a mobile number and its saved password, built by getLogins from one logins
 * row.
 */
package in.seldeto.app.dhanvarsha.AndroidFunctionsClass;

public class LoginDetail {
    private String mobile;
    private String passwd;

    public LoginDetail(String mobile, String passwd) {
        this.mobile = mobile;
        this.passwd = passwd;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPasswd() {
        return passwd;
    }
}
