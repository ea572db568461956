/*
 * Tests the contact restore screens with PimFixture: contacts are backed up with ContactBackup,
 * their raw contacts deleted, and ContactActivity opened from the browser's Contacts folder. The
 * first test opens a contact's detail, restores it with its photo, shares it as a vCard through
 * ShareChooserFragment and reads the vCard back, then picks an older version; the second checks
 * that recreating the activity closes the restore question and that a row picked while searching
 * is the one restored. pickFirstAndRestore holds the shared long-press and Restore steps and
 * versionRows the null-safe lookup of the versions list.
 */
package com.dordero.android.ibackup.activity.phone;

import static com.dordero.android.ibackup.pim.PimFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.ShareChooserFragment;
import app.calllog.ContactBackup;

import com.dordero.android.ibackup.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Job 2: the backed-up contacts from the file browser's Contacts folder: list, versions, detail, restore, vCard share. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @Test
    public void listsBackedUpContactsRestoresOneWithItsPhotoSharesItAsVCardAndListsAnOlderVersion() throws Exception {
        Application app = signedInPhone("contacts");
        // Only Ann is added with the flag set, and after her restore exactly one photo row is
        // expected; Bob joins only the second backup.
        addContact(app, "Ann", "Lee", "555-0100", true);
        new ContactBackup(app).startBackup(app);
        addContact(app, "Bob", "Stone", "555-0199", false);
        new ContactBackup(app).startBackup(app);
        // Deleting the raw contacts removes the phone's copies, so every count after the restore
        // comes from what was restored.
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);

        Intent open = openFromBrowser("Contacts");
        assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());
        ContactActivity screen = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
        ContactListFragment list = (ContactListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2));

        // Clicks the first row, which the next assertions expect to be Ann Lee.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The detail fragment sits under R.id.id_calendarlistfragment in the detail activity's
        // layout.
        ContactDetailFragment card = (ContactDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment);
        assertEquals("Ann Lee", ((TextView) card.getView().findViewById(R.id.textView1)).getText().toString());
        card.getView().findViewById(R.id.restoreButton).performClick();
        assertTrue(waitFor(() -> "Contacts restored".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // One contact and one phone row show that Ann alone was restored, with her number.
        assertEquals(1, count(app, ContactsContract.Contacts.CONTENT_URI));
        assertEquals(1, count(app, Uri.parse("content://com.android.contacts/data/phones")));
        try (android.database.Cursor photo = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                "mimetype = ?", new String[] { ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null)) {
            assertEquals(1, photo.getCount());
        }

        // the card's Share button: the chooser lists the phone's apps for text, a tap hands the vCard to the picked one
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        card.getView().findViewById(R.id.shareButton).performClick();
        assertTrue(waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareChooserFragment));
        ListView apps = ((ShareChooserFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(android.R.id.list);
        shadowOf(apps).performItemClick(0);
        // peek leaves the intent queued so the next line can take it with getNextStartedActivity.
        assertTrue(waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
        // The vCard arrives as an EXTRA_STREAM content Uri and is read back through the content
        // resolver.
        Uri vcf = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(vcf)) {
            String vcard = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(vcard, vcard.contains("Ann Lee") && vcard.contains("555-0100"));
        }

        list.getView().findViewById(R.id.id_version).performClick();
        // versionRows gives null until the dialog and its view exist, so the null check must come
        // before the count.
        assertTrue(waitFor(() -> versionRows(screen) != null && versionRows(screen).getAdapter().getCount() > 2));
        pickVersion(versionRows(screen), "1");
        assertTrue(waitFor(() -> {
            ContactListFragment older = (ContactListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment);
            // The pick is expected to replace the list fragment, so a new fragment (older != list)
            // with one row is awaited instead of reading the old one.
            return older != list && older.getView() != null
                    && ((ListView) older.getView().findViewById(R.id.mylist)).getAdapter().getCount() == 1;
        }));
    }

    @Test
    public void aRotationClosesTheRestoreQuestionAndAContactPickedInASearchIsTheOneRestored() throws Exception {
        Application app = signedInPhone("contactsearch");
        addContact(app, "Ann", "Lee", "555-0100", false);
        addContact(app, "Bob", "Stone", "555-0199", false);
        // A single backup holds both contacts, so the list shows two rows and a search can narrow
        // it to one.
        new ContactBackup(app).startBackup(app);
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);

        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class, openFromBrowser("Contacts")).setup();
        // With no search, the restore question is opened and left showing, then the activity is
        // recreated.
        pickFirstAndRestore(screen, null);
        screen.recreate();
        // The tagged dialog fragment must be gone after recreation, so the question does not come
        // back with the rotated screen.
        assertTrue(waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("dialog") == null));

        // screen.get() now returns the recreated activity, so the helper finds its new list
        // fragment.
        pickFirstAndRestore(screen, "Bob");
        // Confirms the restore with the dialog's first item.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertTrue(waitFor(() -> "Contacts restored".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        try (android.database.Cursor restored = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null)) {
            assertEquals(1, restored.getCount());
            restored.moveToFirst();
            // Only Bob, the one contact the search showed, is restored.
            assertEquals("Bob Stone", restored.getString(0));
        }
    }

    /** The list's first row (of those the search shows, when one is typed) picked with a long press, then Restore. */
    private static void pickFirstAndRestore(ActivityController<ContactActivity> screen, String search) throws Exception {
        // Looked up through screen.get() on each call so it reaches the current activity after
        // recreate().
        ContactListFragment list = (ContactListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        // Both contacts must be listed before filtering, so a count of 1 afterwards shows the
        // filter narrowed the list.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2));
        if (search != null) {
            shadowOf(screen.get()).clickMenuItem(R.id.menu_search);
            list.filterField_contact.setText(search);
            assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
        }
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        list.acCallback.onActionItemClicked(list.mode, new RoboMenuItem(R.id.id_menu_restore));
        // Returns with the restore question showing; the caller decides whether to confirm it.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    private static ListView versionRows(ContactActivity screen) {
        androidx.fragment.app.Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("dialog");
        // Null while the dialog is absent or has no view yet, which lets callers poll it inside
        // waitFor.
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(android.R.id.list);
    }
}
