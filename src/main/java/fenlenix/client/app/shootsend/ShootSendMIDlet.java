/*
 * Starts the application by loading a strings resource for the device locale, falling back to
 * English, then creating the Controller and passing it the current screen. destroyApp asks that
 * controller to shut down.
 */
package fenlenix.client.app.shootsend;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Controller;
import unnamed.Strings;
import unnamed.Util;

public class ShootSendMIDlet extends MIDlet {
  private final String tag = "ShootSendMIDlet";

  public Controller controller;

  public ShootSendMIDlet() {
  }

  public void startApp() {
    Display display = Display.getDisplay(this);
    Displayable current = display.getCurrent();
    
    // No screen shown yet is treated as a first launch; a resume with a screen skips setup and
    // reuses the controller.
    if (current == null) {
      /* Determine if there is a strings- resource for the current locale */
      Util.setLogLevel(-2);
      String res;
      String loc = System.getProperty("microedition.locale");
      if (loc != null) {
        // Only the language part is kept, so "fr-FR" tries "/strings-fr".
        String loc2 = loc.substring(0, 2);
        if (!Strings.load("/strings-" + loc2)) {        // Use the default
          res = "/strings-en";
          Util.log(-2, tag, "startApp", "Cannot load " + res);
        } else {
          res = null;
        }
      } else {
        res = "/strings-en";
      }
      // If English is also missing, startApp returns before any controller exists.
      if (res != null && !Strings.load("/strings-en")) {
        Util.log(-3, tag, "startApp", "Cannot load /strings-en");
        return;
      }

      controller = new Controller(this);
    }
    controller.commandAction(null, current);
  }


  public void pauseApp() {
  }


  public void destroyApp(boolean unconditional) {
    if (controller != null) controller.shutdown();
  }
}
