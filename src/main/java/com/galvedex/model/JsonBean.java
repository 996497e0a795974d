/*
 * Holds the rule flags and maximum length of one field, and checks a string value against them
 * with validate. validate tests the rules in a fixed order and returns the message of the first
 * rule broken. Messages come from a Spring MessageSource when one is given; otherwise the bare key
 * is returned.
 */
package com.galvedex.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.context.MessageSource;

/**
 * The validation rules of a configurable property, read from and written to its JSON validation
 * string: required, number, digit (integer), password, url, date and a maximum length.
 */
public class JsonBean {

    /** Property types of service descriptors and the rule each one turns on. */
    public enum Types {
        NUMBER("number"), INTEGER("integer"), PASSWORD("password"), URL("url"), DATE("date");

        private final String type;

        Types(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private static final String SUCCESS = "SUCCESS";

    private boolean required;

    private boolean number;

    private boolean digit;

    private boolean password;

    private boolean url;

    private boolean date;

    /**
     * Kept as text. validate applies it only when it is all digits, so null or a non-numeric value
     * means no length limit.
     */
    private String maxlen;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isNumber() {
        return number;
    }

    public void setNumber(boolean number) {
        this.number = number;
    }

    public boolean isDigit() {
        return digit;
    }

    public void setDigit(boolean digit) {
        this.digit = digit;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isUrl() {
        return url;
    }

    public void setUrl(boolean url) {
        this.url = url;
    }

    public boolean isDate() {
        return date;
    }

    public void setDate(boolean date) {
        this.date = date;
    }

    public String getMaxlen() {
        return maxlen;
    }

    public void setMaxlen(String maxlen) {
        this.maxlen = maxlen;
    }

    /**
     * Checks the value against every rule that is on. Returns "SUCCESS", or the message of the
     * first rule broken (key "js.errors.&lt;rule&gt;", argument the field name).
     */
    public String validate(String fieldName, String fieldValue, MessageSource messageSource) {
        boolean blank = StringUtils.isBlank(fieldValue);
        if (required && blank) {
            return message(messageSource, "required", fieldName);
        }
        // A blank value that is not required passes every other rule, including maxlen, since
        // there is nothing to check.
        if (blank) {
            return SUCCESS;
        }
        // NumberUtils.isNumber accepts Java number forms such as 1.5, -3, 1e3 and 0x1F.
        if (number && !NumberUtils.isNumber(fieldValue)) {
            return message(messageSource, "number", fieldName);
        }
        // StringUtils.isNumeric accepts only digit characters, so -5 and 1.5 fail here even though
        // they pass the number rule.
        if (digit && !StringUtils.isNumeric(fieldValue)) {
            return message(messageSource, "digit", fieldName);
        }
        if (url && !isUrl(fieldValue)) {
            return message(messageSource, "url", fieldName);
        }
        if (date && !isDate(fieldValue)) {
            return message(messageSource, "date", fieldName);
        }
        // Length is counted in chars: with maxlen 10, an 11-character value fails.
        if (NumberUtils.isDigits(maxlen) && fieldValue.length() > Integer.parseInt(maxlen)) {
            return message(messageSource, "maxlen", fieldName);
        }
        return SUCCESS;
    }

    private static boolean isUrl(String value) {
        try {
            new URL(value);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static boolean isDate(String value) {
        // A new format is created on each call because SimpleDateFormat is not thread-safe.
        // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
        // over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String message(MessageSource messageSource, String rule, String fieldName) {
        String key = "js.errors." + rule;
        // Without a message source the key itself, such as js.errors.required, is the result.
        if (messageSource == null) {
            return key;
        }
        // The key doubles as the default message when no text is found. The locale is the JVM
        // default, not the user's.
        return messageSource.getMessage(key, new Object[] { fieldName }, key, Locale.getDefault());
    }
}
