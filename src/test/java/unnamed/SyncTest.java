package unnamed;

import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class SyncTest {

    @Test
    public void badCredentialsClearTheNicknameAndTheNextCommandAsksToRegister() throws Exception {
        Phone p = Phone.registered("sam", "pw");
        Phone.restartRelay(); // forgets sam
        p.until("Status: \\[-2\\] bad credentials");
        assertNull(p.session().getNickname());
        p.press("New message");
        p.press("Cancel");
        p.until("RegistrationForm");
        p.exit();
    }

    @Test
    public void versionMismatchShowsTheVersionAlert() throws Exception {
        Phone p = new Phone("tom");
        p.until("Welcome");
        p.session().getProperties().put("ver", "1");
        p.press("OK");
        p.register("tom", "pw", "pw");
        p.until(Strings.lookup("view.nickname.regsucc"));
        p.untilHoldingRelay("MainView");
        p.until("alert: " + Strings.lookup("midlet.err.version"));
        p.exit();
    }
}
