package CyleLia;

/**
 * onErrorDetail extends onError with query, output and handled details.
 */
public interface ErrorSink {
    void onError(int iteration, String which);

    void onErrorDetail(int in_param, String query, int out_param, String out_value, boolean handled);

}
