package unnamed;

/**
 * Holds a name with an id kind and value.
 */
public class Identification {

    private String name;
    private String idKind;
    private String idValue;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the idKind
     */
    public String getIdKind() {
        return idKind;
    }

    /**
     * @param idKind the idKind to set
     */
    public void setIdKind(String idKind) {
        this.idKind = idKind;
    }

    /**
     * @return the idValue
     */
    public String getIdValue() {
        return idValue;
    }

    /**
     * @param idValue the idValue to set
     */
    public void setIdValue(String idValue) {
        this.idValue = idValue;
    }

    /**
     * Resets all three fields to empty strings, not null, so the getters return non-null values
     * afterwards.
     */
    public void clear() {
        this.setName("");
        this.setIdKind("");
        this.setIdValue("");
    }

    @Override
    public String toString() {
        return "Identification [name=" + name + ", idKind=" + idKind
                + ", idValue=" + idValue + "]";
    }


}
