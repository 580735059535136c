import javax.microedition.lcdui.TextField;

/**
 * A text field of a portal page's form, sent as name=value when the form is submitted.
 */
public final class FormField extends TextField {
    private final String name;

    /**
     * Input is limited to 256 characters of any kind. The name is the form key sent with the
     * value.
     */
    public FormField(String label, String name, String value) {
        super(label, value, 256, TextField.ANY);
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final String getValue() {
        return getString();
    }
}
