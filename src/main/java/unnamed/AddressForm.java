/*
 * A form for entering a contact. An exclusive choice of e-mail, skype or relay sets the URI
 * prefix, and both getters prepend that prefix to the name field or the address field.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddressForm extends Form
{
    private TextField name;
    private TextField address;
    private ChoiceGroup choice = new ChoiceGroup("", Choice.EXCLUSIVE);

    public AddressForm()
    {
        this("", "");
    }


    public AddressForm(String nameDflt, String addrDflt)
    {
        super("Enter Address");

        choice.append("e-mail", null);
        choice.append("skype", null);
        choice.append("relay", null);

        // The name field accepts up to 15 characters and the address field up to 128.
        name = new TextField("Name:", null, 15, TextField.ANY);
        name.setString(nameDflt);
        address = new TextField("Address:", null, 128, TextField.ANY);
        address.setString(addrDflt);

        append(choice);
        append(name);
        append(address);
    }


    private String selectedPrefix()
    {
        int sel = choice.getSelectedIndex();

        // Index 0 maps to "mailto:", index 1 to "skype:" and any other index to "relay:". With
        // skype selected and address "x", getAddressUri returns "skype:x".
        return sel == 0 ? "mailto:" : (sel == 1 ? "skype:" : "relay:");
    }


    public String getNameUri()
    {
        return selectedPrefix() + name.getString();
    }


    public String getAddressUri()
    {
        return selectedPrefix() + address.getString();
    }
}
