package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

/**
 * The defaults: no file names of its own, so the bundled pages are shown, and no restrict page.
 */
public class COPPAParameters implements MRGSCOPPAParameters {

    public COPPAParameters() {
    }

    @Override
    public String getBirthdayFile() {
        return null;
    }

    @Override
    public String getEmailFile() {
        return null;
    }

    @Override
    public String getCheckFile() {
        return null;
    }

    @Override
    public String getRestrictFile() {
        return null;
    }

    @Override
    public boolean isRestrictEnabled() {
        return false;
    }
}
