package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the a_vcard (android-vcard) library's ContactStruct, which no package registry serves: one contact's
 * name, notes, phone numbers and contact methods, as app.model.VcardExporter fills it for VCardComposer. Only the members
 * the app calls.
 */
public class ContactStruct {

    /** Contact-method kinds, as android.provider.Contacts numbers them. */
    static final int KIND_EMAIL = 1, KIND_POSTAL = 2, KIND_IM = 3, KIND_ORGANIZATION = 4;

    public String name;
    public List<String> notes;

    /** {type, data, label, primary ("1"/"0")} for each phone number, and {kind, type, data, label, primary} for each method. */
    final List<String[]> phones = new ArrayList<>();
    final List<String[]> methods = new ArrayList<>();

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        phones.add(new String[] {String.valueOf(type), data, label, isPrimary ? "1" : "0"});
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        methods.add(new String[] {String.valueOf(kind), String.valueOf(type), data, label, isPrimary ? "1" : "0"});
    }
}
