package com.jalrenia.amobile.data;

/**
 * The outcome of a background job: its value, whether it succeeded, and the string resource id
 * of a message for the user (0 when there is none).
 */
public class Result<T> {

    private final T result;
    private final boolean success;
    private final int messageId;

    public Result(T result, boolean success, int messageId) {
        this.result = result;
        this.success = success;
        this.messageId = messageId;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getMessageId() {
        return messageId;
    }
}
