package localserver;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the account service's web sign-in tokens and its upgrade (billing) pages: desktop/getToken
 * (answers "SUCCESS:" and a token), the upgrade-link page mobile.vendor-login.example/login, and the pages the app
 * opens in a browser with such a token (.../desktop/Auto?token=). The account stays unpaid: the pages say so and
 * offer no purchase, and no answer of this server ever changes the account's plan.
 */
final class BillingStandIn {

    private final StorageServer s;

    BillingStandIn(StorageServer s) {
        this.s = s;
    }

    void register() {
        s.routes.put("/desktop/getToken", this::token);
        s.routes.put("/desktop/Auto", this::page);
        s.routes.put("/login", this::upgradeLink);
    }

    String newToken() throws Exception {
        String token = s.newToken();
        s.account.setProperty("webtoken." + token, String.valueOf(System.currentTimeMillis()));
        s.persist();
        return token;
    }

    /** Plain text: "SUCCESS:<token>" (the app drops the first eight characters), or "ERROR:<reason>". */
    void token(StorageServer.Req r) throws Exception {
        String error = s.checkUser(r.p("uid"), r.p("pwd"));
        r.text(error.isEmpty() ? "SUCCESS:" + newToken() : "ERROR:" + error);
    }

    void upgradeLink(StorageServer.Req r) throws Exception {
        String error = s.checkUser(r.p("username"), r.p("password"));
        r.json(error.isEmpty() ? StorageServer.obj("error", "FALSE", "upgrade_url", "https://" + s.setting("host.location").replaceFirst("^[^.]*", "www5")
                + "/desktop/Auto?token=" + newToken()) : StorageServer.obj("error", "TRUE", "desc", error));
    }

    /** The page a token opens: the account and its plan, unpaid; no purchase can be made here. */
    void page(StorageServer.Req r) throws Exception {
        boolean known = s.account.containsKey("webtoken." + r.p("token"));
        String body = known ? "<h3>" + StorageServer.esc(s.setting("account.username")) + "</h3><p>Plan: " + s.plan()
                + " (unpaid).</p><p>Upgrades cannot be bought on this local server.</p>" : "<p>This link has expired.</p>";
        r.send(known ? 200 : 403, "text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
