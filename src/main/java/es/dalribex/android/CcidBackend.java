/*
 * Defines a card-reader backend that powers a card on to get its ATR, sets protocol parameters
 * from that ATR and returns the chosen protocol, exchanges APDUs, then powers off and closes.
 */
package es.dalribex.android;

public interface CcidBackend {
    void setLastAtrForRetry(byte[] atr);

    byte[] powerOn() throws Exception;

    byte[] transmit(byte[] apdu) throws Exception;

    int setParametersFromAtr(byte[] rawAtr) throws Exception;

    void powerOff() throws Exception;

    void close();

    String backendName();
}
