package com.galdeza.libs.user.model;

import com.galdeza.libs.util.model.BaseData;

/**
 * The user service's reply: errorCode "0" means success.
 */
public class ErrorMessage extends BaseData {
}
