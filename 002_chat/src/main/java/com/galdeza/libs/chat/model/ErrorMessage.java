package com.galdeza.libs.chat.model;

import com.galdeza.libs.util.model.BaseData;

/**
 * The room check's reply: errorCode and errorMessage.
 */
public class ErrorMessage extends BaseData {
}
