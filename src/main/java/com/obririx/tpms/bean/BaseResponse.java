package com.obririx.tpms.bean;

/**
 * The envelope of the backend's answers; its data part is what the request asked for.
 */
public class BaseResponse<T> {
    /**
     * Has no setter; nothing in this class ever assigns it.
     */
    private T data;

    public T getData() {
        return data;
    }
}
