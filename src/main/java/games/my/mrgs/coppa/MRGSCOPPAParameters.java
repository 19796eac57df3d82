package games.my.mrgs.coppa;

/**
 * Pages and options of the COPPA dialog. Empty file names mean the bundled pages in assets/coppa.
 */
public interface MRGSCOPPAParameters {

    String getBirthdayFile();

    String getEmailFile();

    String getCheckFile();

    String getRestrictFile();

    boolean isRestrictEnabled();
}
