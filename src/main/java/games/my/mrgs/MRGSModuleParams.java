package games.my.mrgs;

/**
 * Settings of an optional module, given to MRGService.service in code.
 */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
