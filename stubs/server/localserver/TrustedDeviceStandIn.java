package localserver;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account service's trusted-device check (newibackup/login/trusted/check/ip, send/otp, verify/otp).
 * The request is JSON whose username and password are encrypted as app.verification.AesEncryptor does (decrypted with
 * the NativeLib key of stub.properties). send/otp makes a six-digit code, prints it and keeps it in
 * state/otp.properties under "trusted" in place of mailing it; verify/otp with that code makes this device trusted,
 * which check/ip then reports.
 */
final class TrustedDeviceStandIn {

    private final StorageServer s;

    TrustedDeviceStandIn(StorageServer s) {
        this.s = s;
    }

    void register() {
        s.routes.put("/trusted/check/ip", this::checkIp);
        s.routes.put("/trusted/send/otp", this::sendCode);
        s.routes.put("/trusted/verify/otp", this::verify);
    }

    /** A string field of the JSON body, unescaped; "" when absent. */
    static String field(StorageServer.Req r, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(new String(r.body, StandardCharsets.UTF_8));
        if (!m.find()) return "";
        StringBuilder b = new StringBuilder();
        String v = m.group(1);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c != '\\' || i + 1 == v.length()) {
                b.append(c);
                continue;
            }
            char e = v.charAt(++i);
            if (e == 'u' && i + 4 < v.length()) {
                b.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
                i += 4;
            } else b.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
        }
        return b.toString();
    }

    /** "" when the encrypted credentials are the account's, else the error text. */
    String check(StorageServer.Req r) {
        String user = s.decrypt(field(r, "username")), password = s.decrypt(field(r, "password"));
        return user == null || password == null ? "AUTHENTICATION FAILED" : s.checkUser(user, password);
    }

    String ip(StorageServer.Req r) {
        return r.ex.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * check/ip answers from the account's trust. The system property stub.trusted, read at each check (as stub.encryption
     * is at a sign-in): when set, the account's trust is first put in that state ("true" or "false").
     */
    void checkIp(StorageServer.Req r) throws Exception {
        String error = check(r), trusted = System.getProperty("stub.trusted");
        if (error.isEmpty() && trusted != null) {
            s.account.setProperty("trusted", trusted);
            s.persist();
        }
        Object desc = StorageServer.obj("ip", ip(r), "is_trusted", String.valueOf(Boolean.parseBoolean(s.account.getProperty("trusted"))));
        r.json(error.isEmpty() ? StorageServer.obj("message", "SUCCESS", "desc", desc) : StorageServer.obj("message", "ERROR", "desc", StorageServer.obj("error", error)));
    }

    void sendCode(StorageServer.Req r) throws Exception {
        String error = check(r);
        if (!error.isEmpty()) {
            r.json(StorageServer.obj("message", "ERROR", "desc", error));
            return;
        }
        s.newCode("trusted");
        r.json(StorageServer.obj("message", "SUCCESS", "email", s.setting("account.email")));
    }

    void verify(StorageServer.Req r) throws Exception {
        String error = check(r), code = s.codes.getProperty("trusted", "");
        if (error.isEmpty() && (code.isEmpty() || !code.equals(field(r, "otp").trim()))) error = "Failed to verify OTP";
        if (!error.isEmpty()) {
            r.json(StorageServer.obj("message", "ERROR", "desc", error));
            return;
        }
        s.codes.remove("trusted");
        s.save(s.codes, "otp.properties");
        s.account.setProperty("trusted", "true");
        s.persist();
        r.json(StorageServer.obj("message", "SUCCESS", "desc", "OTP verified successfully"));
    }
}
