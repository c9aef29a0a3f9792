package db;

/**
 * A required setting is not in the settings store.
 */
public final class MissingSettingException extends Exception {

    /**
     * Checked, so every caller reading a required setting must handle its absence.
     */
    public MissingSettingException(String message) {
        super(message);
    }
}
