/*
 * Receives error reports, briefly or with query and output details.
 */
package CyleLia;

public interface ErrorSink {
    void onError(int iteration, String which);

    void onErrorDetail(int iteration, String query, int output, String outputValue, boolean handled);

}
