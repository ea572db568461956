package localserver;

import java.io.IOException;

import java.util.Map;

/**
 * Stand-in for the account service's sign-in, sign-up and forgot-password pages and its two-step verification
 * (EVSLogin.jsp, IBLiteEVSLogin.jsp, LiteEVSLogin.jsp, IBLiteEVSFreeSingup.jsp, *forgotpassword.jsp, twofa/v1/sendOTP).
 * It knows one account, the one in stub.properties; any other is refused in the format the app reads. With two-step
 * verification on (account.twostep, or the system property stub.twostep at the time of the sign-in) a sign-in without
 * a valid code answers is2FAEnabled and makes a new six-digit code, which it prints and keeps in
 * state/otp.properties under "twostep" in place of sending it by e-mail.
 */
final class SignInStandIn {

    private final StorageServer s;

    SignInStandIn(StorageServer s) {
        this.s = s;
    }

    void register() {
        s.routes.put("EVSLogin.jsp", this::signIn);
        s.routes.put("FreeSingup.jsp", this::signUp);
        s.routes.put("forgotpassword.jsp", this::forgotPassword);
        s.routes.put("/twofa/v1/sendOTP", this::sendCode);
    }

    boolean twoStep() {
        return Boolean.parseBoolean(s.setting("account.twostep")) || Boolean.getBoolean("stub.twostep");
    }

    /**
     * The system property stub.encryption, read at each sign-in and sign-up (as stub.twostep is): when set, the account's
     * encryption is first put in that state: "NOT SET", "default" or "private:<key>".
     */
    void encryptionSetting() throws IOException {
        String e = System.getProperty("stub.encryption");
        if (e == null) return;
        s.account.setProperty("configstatus", e.equals("NOT SET") ? "NOT SET" : "SET");
        s.account.setProperty("enctype", e.equals("NOT SET") ? "" : e.startsWith("private:") ? "private" : "default");
        s.account.setProperty("pvtkey", e.startsWith("private:") ? e.substring(8) : "");
        s.persist();
    }

    /**
     * Sign-in. The settings page's XML variant (upper-case USERNAME) answers a login element; the others answer JSON:
     * the account's details and devices, the two-step request, or res FAIL with desc.
     */
    void signIn(StorageServer.Req r) throws Exception {
        if (!r.p("USERNAME").isEmpty()) {
            String error = s.checkUser(r.p("USERNAME"), r.p("PASSWORD"));
            r.xml(StorageServer.el("login", null, "res", error.isEmpty() ? "SUCCESS" : "FAIL", "accounttype", "F",
                    "desc", error.isEmpty() ? "" : "invalid username or password"));
            return;
        }
        String user = r.p("username");
        if (!s.checkUser(user, r.p("password")).isEmpty()) {
            r.json(StorageServer.obj("res", "FAIL", "desc", "invalid username or password"));
            return;
        }
        encryptionSetting();
        if (twoStep()) {
            String code = s.codes.getProperty("twostep", "");
            boolean sent = r.p("verify_2fa").equals("true");
            if (sent && (code.isEmpty() || !code.equals(r.p("otp")))) {
                r.json(StorageServer.obj("res", "FAIL", "desc", "INVALID_OTP"));
                return;
            }
            if (sent && !user.equalsIgnoreCase(String.valueOf(s.decrypt(r.p("auth_token"))))) {
                r.json(StorageServer.obj("res", "FAIL", "desc", "AUTHENTICATION FAILED"));
                return;
            }
            if (!sent) {
                s.newCode("twostep");
                r.json(StorageServer.obj("res", "SUCCESS", "is2FAEnabled", "true", "2f_type", "1",
                        "user_location", s.setting("host.location"), "email", s.setting("account.email"), "phone", s.setting("account.phone")));
                return;
            }
            s.codes.remove("twostep");
            s.save(s.codes, "otp.properties");
        }
        s.addDevice(r.p("Identifier"), r.p("Name"), r.p("Type"), r.p("android_id"));
        r.json(account());
    }

    /** The account's details as the sign-in and sign-up pages give them. */
    Map<String, Object> account() throws Exception {
        long[] u = s.usage();
        String enc = s.account.getProperty("enctype");
        return StorageServer.obj("res", "SUCCESS", "configtype", enc, "configstatus", s.account.getProperty("configstatus"),
                "encstatus", enc, "acctype", "Evs", "accounttype", "F", "plantype", s.plan(), "servername", s.setting("host.webapi"),
                "username", s.setting("account.username"), "user_location", s.setting("host.location"), "firstname", "", "lastname", "",
                "emailid", s.setting("account.email"), "accountCreation_date", s.account.getProperty("created"),
                "totalquota", String.valueOf(s.quota()), "usedquota", String.valueOf(u[0]), "optionid", "0",
                "new_backup_approach_android", "1", "new_backup_approach_date", s.account.getProperty("created"), "enddate", "",
                "devices", s.devicesByFolder());
    }

    /**
     * Sign-up: no new account can be made here. Signing up with the server's own account (name and password) answers
     * as a fresh sign-up would, and sets the encryption it asks for when the account's is not set yet.
     */
    void signUp(StorageServer.Req r) throws Exception {
        if (!s.checkUser(r.p("username"), r.p("password")).isEmpty()) {
            r.json(StorageServer.obj("res", "FAIL", "desc", "New accounts cannot be created on this server"));
            return;
        }
        encryptionSetting();
        String type = r.p("encType");
        if (!"SET".equals(s.account.getProperty("configstatus")) && (type.equals("default") || type.equals("private"))) {
            s.account.setProperty("configstatus", "SET");
            s.account.setProperty("enctype", type);
            s.account.setProperty("pvtkey", type.equals("private") ? r.p("pvtkey") : "");
        }
        s.addDevice(r.p("Identifier"), r.p("Name"), r.p("Type"), "");
        r.json(account());
    }

    /** Forgot password: the answer is a SUCCESS element whose first attribute is the result; no mail is sent. */
    void forgotPassword(StorageServer.Req r) throws Exception {
        String user = r.p("username"), mail = r.p("emailid");
        boolean known = !user.isEmpty() ? user.equalsIgnoreCase(s.setting("account.username"))
                : !mail.isEmpty() && mail.equalsIgnoreCase(s.setting("account.email"));
        r.xml(StorageServer.el("SUCCESS", null, "res", known ? "SUCCESS" : "FAIL",
                "desc", known ? "Password reset instructions have been sent to " + s.setting("account.email") : "INVALID USER"));
    }

    /** sendOTP: username and password come encrypted (AesEncryptor with the NativeLib key); error 0 means sent. */
    void sendCode(StorageServer.Req r) throws Exception {
        String user = s.decrypt(r.p("username")), password = s.decrypt(r.p("password"));
        String error = user == null || password == null ? "AUTHENTICATION FAILED" : s.checkUser(user, password);
        if (!error.isEmpty()) {
            r.json(StorageServer.obj("message", error, "error", 1));
            return;
        }
        s.newCode("twostep");
        r.json(StorageServer.obj("message", "OTP sent to " + (r.p("twofatype").equals("email") ? s.setting("account.email")
                : s.setting("account.phone")), "error", 0));
    }
}
