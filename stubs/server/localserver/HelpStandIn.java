package localserver;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the help center: help/faq_android.jsp lists the questions of the settings help.faq.N.question
 * (N = 1, 2, ...) as <item question=".." answer="link"/>, the link being the page /help/N_faq.html, which shows the
 * question and its help.faq.N.answer.
 */
final class HelpStandIn {

    private final StorageServer s;

    HelpStandIn(StorageServer s) {
        this.s = s;
    }

    void register() {
        s.routes.put("/help/faq_android.jsp", this::questions);
        s.routes.put("_faq.html", this::page);
    }

    void questions(StorageServer.Req r) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int n = 1; !s.setting("help.faq." + n + ".question").isEmpty(); n++)
            items.append(StorageServer.el("item", null, "question", s.setting("help.faq." + n + ".question"),
                    "answer", "https://" + r.host() + "/help/" + n + "_faq.html"));
        r.xml(StorageServer.el("faq", items.toString()));
    }

    void page(StorageServer.Req r) throws Exception {
        String n = r.path.substring(r.path.lastIndexOf('/') + 1, r.path.length() - "_faq.html".length());
        String question = s.setting("help.faq." + n + ".question");
        String body = question.isEmpty() ? "<p>No such page.</p>" : "<h3>" + StorageServer.esc(question) + "</h3><p>"
                + StorageServer.esc(s.setting("help.faq." + n + ".answer")) + "</p>";
        r.send(question.isEmpty() ? 404 : 200, "text/html; charset=UTF-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
