package beltador;

/**
 * Plain text holder; id has no setter, so only code in this package sets it, through the field.
 */
public class DeviceLabel {

    String id;
    String label;
    String prefix;
    String suffix;
    String title;

    public String getId(){
        return id;
    }
    public String getLabel() {
        return label;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getTitle() {
        return title;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

}
