/*
 * Mutable pair of payment strings; both default to empty rather than null.
 */
package app.payment;

public final class PayParams {
    public String orderInfo = "";

    public String resultStatus = "";
}
