package inet.db.tdav;

/** An English word of the dictionary and its Vietnamese meaning. */
public class Tdav {
    private String meaning;

    /**
     * Only the meaning is kept; the word is the query key.
     */
    public Tdav(String meaning) {
        this.meaning = meaning;
    }

    public String getMeaning() {
        return meaning;
    }
}
