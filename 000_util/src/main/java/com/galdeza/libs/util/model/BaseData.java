/*
 * Gson fills these fields by name from the reply JSON; a field missing from the reply stays null,
 * which AuthUtil treats as failure.
 */
package com.galdeza.libs.util.model;

/**
 * The fields every platform reply carries: errorCode "0" means success.
 */
public class BaseData {
    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
