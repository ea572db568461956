package a_vcard.android.syncml.pim.vcard;

/**
 * Stand-in for the a_vcard (android-vcard) library's VCardComposer, which no package registry serves: writes one
 * ContactStruct as a vCard, version 2.1 (1) or 3.0 (2). Types follow android.provider.Contacts: phones 0 custom,
 * 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager, 7 other; e-mail and postal 0 custom, 1 home, 2 work,
 * 3 other; organization 1 work, 2 other. Only the members the app calls.
 */
public class VCardComposer {

    private static final String[] PHONE = {null, "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER", "VOICE"};
    private static final String[] PLACE = {null, "HOME", "WORK", null};

    public String createVCard(ContactStruct struct, int vcardversion) {
        boolean v30 = vcardversion == 2;
        StringBuilder b = new StringBuilder("BEGIN:VCARD\r\nVERSION:").append(v30 ? "3.0" : "2.1").append("\r\n");
        String name = struct.name == null ? "" : struct.name;
        line(b, v30, "FN", null, name);
        line(b, v30, "N", null, escape(name, v30) + ";;;;");
        for (String[] p : struct.phones) {
            int type = Integer.parseInt(p[0]);
            String label = type > 0 && type < PHONE.length ? PHONE[type] : p[2] != null ? "X-" + p[2].replaceAll("[^A-Za-z0-9-]", "") : "VOICE";
            line(b, v30, "TEL", label + ("1".equals(p[3]) ? ",PREF" : ""), escape(p[1], v30));
        }
        for (String[] m : struct.methods) {
            int kind = Integer.parseInt(m[0]), type = Integer.parseInt(m[1]);
            String place = type > 0 && type < PLACE.length ? PLACE[type] : null;
            if (place == null && m[3] != null && !m[3].isEmpty()) place = "X-" + m[3].replaceAll("[^A-Za-z0-9-]", "");
            if (kind == ContactStruct.KIND_EMAIL) line(b, v30, "EMAIL", "INTERNET" + (place == null ? "" : "," + place), escape(m[2], v30));
            else if (kind == ContactStruct.KIND_POSTAL) line(b, v30, "ADR", place, ";;" + escape(m[2], v30) + ";;;;");
            else if (kind == ContactStruct.KIND_IM) line(b, v30, "X-IM", place, escape(m[2], v30));
            else if (kind == ContactStruct.KIND_ORGANIZATION) line(b, v30, "ORG", null, escape(m[2], v30));
        }
        if (struct.notes != null) for (String note : struct.notes) line(b, v30, "NOTE", null, escape(note, v30));
        return b.append("END:VCARD\r\n").toString();
    }

    private static void line(StringBuilder b, boolean v30, String property, String types, String value) {
        b.append(property);
        if (types != null) b.append(v30 ? ";TYPE=" + types : ";" + types.replace(",", ";"));
        b.append(':').append(value == null ? "" : value).append("\r\n");
    }

    /** vCard 3.0 escapes backslash, comma, semicolon and line breaks; 2.1 keeps the text, with line breaks as spaces. */
    private static String escape(String s, boolean v30) {
        if (s == null) return "";
        if (!v30) return s.replace("\r\n", " ").replace('\n', ' ');
        return s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
    }
}
