package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * A store that hears the server's answer to a BankCheckReceipt request: the answer's "response"
 * text, its "sq" (the sku) and the request as sent.
 */
interface OnPurchaseValidationListener {
    void requestSuccess(String serverResponse, String sq, MRGSMap sentRequest);

    void requestFail(int code, String message, String sq, MRGSMap sentRequest);
}
