package mobile.ReadFace.net;

/**
 * Non-200 replies also arrive through onCompleted; onError means no reply was received, or the
 * body of a 200 reply could not be read.
 */
public interface ApiListener {
    void onCompleted(String result);

    void onError(String errorMsg);
}
