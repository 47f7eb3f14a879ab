package com.cdnbye.core.segment;

/**
 * Result of one segment download: a(errMsg) on failure, a(data, contentType) on success.
 */
public interface b_2 {

    /**
     * errMsg can be null when the underlying exception had no message.
     */
    void a(String errMsg);

    /**
     * contentType comes from the response, or the default when it has none.
     */
    void a(byte[] data, String contentType);
}
