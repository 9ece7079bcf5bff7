/* Stand-in for the UHF reader module's SDK: result of a reader call; code 0 means success. */
package com.calvevia.hcpda.uhf.entity;

public class UHFReaderResult<T> {

    private final int resultCode;
    private final String message;
    private final T data;

    public UHFReaderResult(int resultCode, String message, T data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
