/*
 * Collects a nickname, password, confirmation and first and last name, keeping the typed values as
 * a draft in the session properties under the v-reg-* keys and saving them through
 * session.saveProperties, so an unfinished form is refilled when shown again. Submitting validates
 * the fields, saves the draft, shows a progress form and runs session.register on a new thread
 * through run. A failure is reported in an alert that returns to this form; a success clears the
 * draft, pauses, and hands the submit command to the outer listener, which also receives cancel.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Implements a user interface for the registration.
 */

public class RegistrationForm extends Form implements CommandListener, Runnable {

    /**
     * Localized text by key; every label, title and message on this form is read from here.
     */
    private Hashtable resources;

    private TextField nicknameField,
    passwordField,
    confirmField,
    firstNameField,
    lastNameField;

    /**
     * Written both on the UI thread in startRegistration and on the registration thread in run.
     */
    private StringItem statusItem = new StringItem("", ""); // used in the progressForm

    /**
     * Outer listener: receives cancel immediately, and the submit command only after a successful
     * registration.
     */
    private CommandListener commandListener;
    private Command cancelCommand, submitCommand;
    private MIDlet midlet;
    private ClientConnection session;
    private Form progressForm;

    public RegistrationForm(ClientConnection session, CommandListener listener,
    MIDlet midlet,
    Command cancelcmd, Command submitcmd,
    Hashtable resources) {
        super((String)resources.get("reg.title"));
        this.session = session;
        this.commandListener = listener;
        this.midlet = midlet;
        this.cancelCommand = cancelcmd;
        this.submitCommand = submitcmd;
        this.resources = resources;

        nicknameField = new TextField("*"+resources.get("reg.nickname"),      "",32, TextField.ANY);
        passwordField = new TextField("*"+resources.get("reg.pw"),            "",32, TextField.PASSWORD);
        confirmField =  new TextField("*"+resources.get("reg.vpw"),           "",32, TextField.PASSWORD);
        firstNameField= new TextField((String) resources.get("reg.first"), "",32, TextField.ANY);
        lastNameField = new TextField((String) resources.get("reg.last"),  "",32, TextField.ANY);
        progressForm = new Form((String) resources.get("reg.title"));

        addCommand(cancelCommand);
        // This form handles its own commands, so submit is validated here and never reaches the
        // outer listener directly.
        setCommandListener(this);
        loadFields();
    }


    /**
     * First looks for a copy of our previously entered data in the phone's
     * persistent storage.
     * Filled with that data if any available, if not with built-in default
     * nickname and password from the MIDlet's JAD properties.
     */
    private void loadFields() {
        // get "v-nickname" and "v-password" properties from the JAD
        String propNickname =  midlet.getAppProperty("v-nickname");
        Object cachedName  = session.getProperties().get("v-reg-nn"); // user's fill uncompleted earlier form?
        // A draft is seeded from the JAD only when none is cached; the password falls back to the
        // nickname, so v-nickname=bob with no v-password gives bob as both password and
        // confirmation.
        if ( cachedName == null && propNickname != null ) {
            String passwd = midlet.getAppProperty("v-password");
            if ( passwd == null ) passwd = propNickname;
            Hashtable properties = session.getProperties();
            cachedName = propNickname;
            properties.put("v-reg-nn", propNickname);
            properties.put("v-reg-pw",  passwd);
            properties.put("v-reg-pwv", passwd);
            properties.put("v-reg-fn", "");
            properties.put("v-reg-ln", "");
            // If the seeded draft cannot be saved, the fields and the submit command are never
            // added, leaving only cancel under the error alert.
            if ( !saveSettings() ) return;
        }
        // add the form fields
        append(nicknameField); append(passwordField); append(confirmField); append(firstNameField); append(lastNameField);
        addCommand(submitCommand);
        progressForm.append(statusItem); // progress bar
        // Every field has a stored value here: MicroEmulator's TextField.setString(null) throws
        // instead of leaving the field empty.
        if (cachedName != null) {          // if there is prev.cached info - fill the form fields
            Hashtable properties = session.getProperties();
            nicknameField.setString((String)cachedName);
            passwordField.setString((String) properties.get("v-reg-pw"));
            confirmField.setString((String) properties.get("v-reg-pwv"));
            firstNameField.setString((String) properties.get("v-reg-fn"));
            lastNameField.setString((String) properties.get("v-reg-ln"));
        }
    }

    /** Show just the progress form during registration */
    private void startRegistration() {
        statusItem.setText(resources.get("reg.registering").toString());
        Display.getDisplay(midlet).setCurrent(progressForm);
        new Thread(this).start();
    }

    // The "submit" command validates and stores the fields, other commands go to the listener
    public void commandAction(Command c, Displayable d) {
        // Checks run in order: nickname not blank, confirmation equal to password, password not
        // blank; each value passing its check is put into the properties before the next check,
        // but nothing is persisted until saveSettings below.
        if ( c == submitCommand ) { // if user clicked "Register" button
            Hashtable properties =  session.getProperties();
            if ( nicknameField.getString().trim().length() == 0) {
                showError((String) resources.get("reg.emptynn"));
                return;
            }
            properties.put("v-reg-nn", nicknameField.getString().trim());

            // The comparison is on the untrimmed strings, so "abc " and "abc" count as a mismatch
            // even though both would be stored as "abc".
            if (!confirmField.getString().equals(passwordField.getString()) ) {
                showError((String) resources.get("reg.pwnover"));
                // Both password fields are emptied on a mismatch so the user retypes them
                // together.
                confirmField.setString("");
                passwordField.setString("");
                return;
            }
            properties.put("v-reg-pwv", confirmField.getString().trim());

            if ( passwordField.getString().trim().length() == 0 ) {
                showError((String) resources.get("reg.emptypw"));
                return;
            }
            properties.put("v-reg-pw",  passwordField.getString().trim());

            properties.put("v-reg-fn", firstNameField.getString());
            properties.put("v-reg-ln",  lastNameField.getString());
            if ( !saveSettings() ) return;
            // Reached only when the draft was saved, so a later failure still leaves the input
            // available.
            startRegistration();
        } else { // cancel button - exit the form
            commandListener.commandAction(c, this);
        }
    }

    /**
     * Runs on the thread started by startRegistration, so the blocking register call does not hold
     * the UI thread.
     */
    public void run() { // I am the "Registering..." progress bar shown after user clicked "Register" button
        String error = null;
        Hashtable properties =  session.getProperties();
        try {
            // This class never stores v-reg-em, so the last argument is whatever the session
            // properties already hold, possibly null.
            session.register((String)properties.get("v-reg-nn"),
            (String) properties.get("v-reg-pw"),
            (String) properties.get("v-reg-fn"),
            (String) properties.get("v-reg-ln"),
            (String) properties.get("v-reg-em"));
        } catch ( Exception e ) {
            error = e.getMessage();
            // Some exceptions carry no message; the class name keeps the later substring search
            // from failing on null.
            if ( error == null ) error = e.getClass().getName();
            // Codes are matched by substring in order -1 to -5 and the first match wins, so a
            // message containing "-12" takes the -1 text; a message with none of them is shown
            // unchanged.
            if ( error.indexOf(Integer.toString(-1)) != -1  ) {
                error  = (String)resources.get("reg.error.internal");
            } else if ( error.indexOf(Integer.toString(-2)) != -1  ) {
                error  = (String)resources.get("reg.error.password.mismatch");
            } else if ( error.indexOf(Integer.toString(-3)) != -1  ) {
                error  = (String)resources.get("reg.error.malformed.password");
            } else if ( error.indexOf(Integer.toString(-4)) != -1  ) {
                error  = (String)resources.get("reg.error.malformed.nickname");
            } else if ( error.indexOf(Integer.toString(-5)) != -1  ) {
                error  = (String)resources.get("reg.error.wrong.version");
            }
            // The alert returns to this form rather than the progress form, so the user can
            // correct the fields and submit again.
            showError((String) resources.get("reg.regfailed") + ": " + error);
            return;
        }
        statusItem.setText((String) resources.get("reg.regsucc"));
        // The draft is removed only after success; failed attempts keep it for the next visit.
        clearStoredFields();
        // Keeps the success text on the progress form for two seconds before control goes back.
        Util.sleep(2000);
        // go back to the main menu
        commandListener.commandAction(submitCommand, this);
    }

    private void clearStoredFields() {
        Hashtable p = session.getProperties();
        p.remove("v-reg-nn"); p.remove("v-reg-pw"); p.remove("v-reg-pwv"); p.remove("v-reg-fn"); p.remove("v-reg-ln");
        saveSettings();
    }

    /**
     * Returns false after showing an alert, and callers then stop their current step.
     */
    private boolean saveSettings() {
        try {
            session.saveProperties();
        } catch ( AppException e ) {
            showError("cannot save: " + e.getMessage());
            return false;
        }
        return true;
    }

    private void showError(String error) {

        Alert alert = new Alert((String) resources.get("reg.error"), error, null, AlertType.ERROR);
        // The alert stays until dismissed, after which setCurrent shows this form.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, this);
    }

}
