package com.galvedex.service;

import org.springframework.validation.BindingResult;

/**
 * Validates a bean and records the violations in a binding result.
 */
public interface BeanValidatorService {

    /**
     * Returns nothing. Callers read the outcome from result, for example with hasErrors().
     */
    void validate(Object bean, BindingResult result);
}
