/*
 * Declares one lookup that turns a message code, arguments and locale into text.
 */
package com.galvedex.service;

import java.util.Locale;

/**
 * Resolves localized messages.
 */
public interface MessageService {

    String getMessage(String code, String[] args, Locale locale);
}
