package localserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the push-notification broadcast service (pns/broadcast). action=push with a JSON payLoad (UID, TOPIC,
 * id, path) posts the payload to its TOPIC; action=subscribe (payLoad with UID and TOPIC) waits up to 30 seconds for
 * the next payload posted to that TOPIC by another UID and answers it as it was posted, or answers {} on time-out.
 * Nothing is kept beyond the running process.
 */
final class PushStandIn {

    /** A handler that runs outside the server's lock (a subscriber waits for a push). */
    interface Unlocked extends StorageServer.Handler {
    }

    private final StorageServer s;
    private final List<String[]> posted = new ArrayList<>();   // {TOPIC, UID, payload}

    PushStandIn(StorageServer s) {
        this.s = s;
    }

    void register() {
        s.routes.put("/pns/broadcast", (Unlocked) this::broadcast);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    void broadcast(StorageServer.Req r) throws Exception {
        String payload = r.p("payLoad"), topic = field(payload, "TOPIC"), uid = field(payload, "UID");
        if (topic.isEmpty()) {
            r.text("ERROR:TOPIC missing");
            return;
        }
        synchronized (posted) {
            if (r.p("action").equals("push")) {
                posted.add(new String[] {topic, uid, payload});
                posted.notifyAll();
                r.text("SUCCESS");
                return;
            }
            int seen = posted.size();
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (int i = seen; i < posted.size(); i++) {
                    String[] p = posted.get(i);
                    if (p[0].equals(topic) && !p[1].equals(uid)) {
                        r.text(p[2]);
                        return;
                    }
                }
                seen = posted.size();
                posted.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        r.text("{}");
    }
}
