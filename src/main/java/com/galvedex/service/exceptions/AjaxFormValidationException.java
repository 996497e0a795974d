package com.galvedex.service.exceptions;

import org.springframework.validation.BindingResult;

/**
 * A submitted form failed validation; carries the binding result with its errors.
 */
public class AjaxFormValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The reference is final, but the BindingResult it holds can still be changed.
     */
    private final BindingResult result;

    public AjaxFormValidationException(BindingResult result) {
        this.result = result;
    }

    public BindingResult getResult() {
        return result;
    }
}
