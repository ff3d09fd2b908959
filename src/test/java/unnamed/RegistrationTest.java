/*
 * Covers registration. A successful one reaches the main view with empty boxes and stores a
 * password hash, and the next start skips the form. The form rejects bad input locally, a JAD
 * nickname fills it, and relay errors show their texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class RegistrationTest {

    @Test
    public void registeringReachesTheMainViewAndTheNextStartGoesStraightThere() throws Exception {
        Phone p = Phone.registered("alice", "pw1");
        String screen = p.screen();
        assertTrue(screen, screen.contains("Fenlenix:alice") && screen.contains("Inbox: 0") && screen.contains("Outbox: 0"));
        // The session keeps Util.hash of the password as a decimal string under v-password, not
        // the password itself.
        assertEquals("" + Util.hash("pw1"), p.session().getProperties().get("v-password"));
        p.exit();
        p = new Phone("alice");
        p.until("MainView");
        p.exit();
    }

    @Test
    public void theFormChecksNicknameAndPasswordsBeforeRegistering() throws Exception {
        Phone p = new Phone("quentin");
        p.until("Welcome");
        p.press("OK");
        // A blank nickname, differing passwords and empty passwords each raise their own alert,
        // and none of them sets a nickname.
        p.register(" ", "a", "a");
        p.until("alert: " + Strings.lookup("view.nickname.emptynn"));
        p.press("OK");
        p.register("quentin", "a", "b");
        p.until("alert: " + Strings.lookup("view.nickname.pwnover"));
        p.press("OK");
        p.register("quentin", "", "");
        p.until("alert: " + Strings.lookup("view.nickname.emptypw"));
        assertNull(p.session().getNickname());
        p.exit();
    }

    @Test
    public void theJadsNicknameAndPasswordFillTheFormAndRegister() throws Exception {
        Phone.useRms("vera");
        // The emulator's JAD attributes are reached through its private jad field; the finally
        // block removes v-nickname so later tests do not inherit it.
        java.lang.reflect.Field field = org.microemu.app.Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        java.util.jar.Attributes jad = ((java.util.jar.Manifest) field.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
        jad.putValue("v-nickname", "vera");
        try {
            Phone p = new Phone("vera");
            p.until("Welcome");
            p.press("OK");
            p.until("Nickname.* vera\n");
            p.press("OK");
            p.until("Status: connected");
            p.exit();
        } finally {
            jad.remove(new java.util.jar.Attributes.Name("v-nickname"));
        }
    }

    @Test
    public void registryErrorsShowTheirMessages() throws Exception {
        Phone.registered("rita", "pw1").exit();
        Phone p = new Phone("rita-again");
        p.until("Welcome");
        p.press("OK");
        // rita exists with pw1, so another password gives the mismatch text, and a nickname with a
        // space gives the malformed one.
        p.registerAtRelay("rita", "other");
        p.until(Strings.lookup("view.nickname.error.password.mismatch"));
        p.press("OK");
        p.registerAtRelay("bad nick", "pw");
        p.until(Strings.lookup("view.nickname.error.malformed.nickname"));
        assertNull(p.session().getNickname());
        p.exit();
    }
}
