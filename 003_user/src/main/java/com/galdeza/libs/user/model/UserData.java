/*
 * Adds the returned user, read through getData, to ErrorMessage's status fields.
 */
package com.galdeza.libs.user.model;

/**
 * A reply that carries a user: the login calls and readUserById.
 */
public class UserData extends ErrorMessage {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }
}
