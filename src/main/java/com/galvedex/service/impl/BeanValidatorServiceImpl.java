package com.galvedex.service.impl;

import com.galvedex.model.Customizable;
import com.galvedex.service.BeanValidatorService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates beans against the constraints of the validation config in force (see
 * CustomizationResourceService.getValidationConfig). The config is XML:
 * <pre>
 * &lt;validation-constraints&gt;
 *   &lt;bean class="com.galvedex.model.User"&gt;
 *     &lt;field name="email" required="true" maxlen="255" email="true"/&gt;
 *   &lt;/bean&gt;
 * &lt;/validation-constraints&gt;
 * </pre>
 * A bean element applies to its class and subclasses. A field names a property of the entity or,
 * failing that, one of its custom fields. Field rules: required, minlen, maxlen, mask (a regular
 * expression the whole value must match), email, number, digit, url. Each field reports its first
 * broken rule as a FieldError with code "js.errors.&lt;rule&gt;" and the field name, plus the limit
 * for minlen and maxlen, as arguments.
 */
@Service("beanValidatorService")
public class BeanValidatorServiceImpl implements BeanValidatorService {

    private static final Logger logger = Logger.getLogger(BeanValidatorServiceImpl.class);

    @Autowired
    private CustomizationResourceService customizationResourceService;

    /**
     * The access proxies (com.pelvaro.cpbm.access) are validated through the entity they wrap.
     * The config is read on every call, so a config replaced by a bundle takes effect at once.
     */
    @Override
    public void validate(Object bean, BindingResult result) {
        Object target = unwrap(bean);
        // A null bean, or a proxy that wraps nothing, records no errors.
        if (target == null) {
            return;
        }
        List<Element> fields = findFieldRules(target.getClass());
        // With no matching bean element, the bean wrapper is never built.
        if (fields.isEmpty()) {
            return;
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(target);
        for (Element field : fields) {
            String name = field.getAttribute("name");
            String value = readValue(target, wrapper, name);
            String[] broken = check(field, value);
            if (broken != null) {
                String code = "js.errors." + broken[0];
                // Rules with a limit pass it as a second argument. For example, maxlen 255 on
                // email gives the args {"email", "255"} and the default message "email: maxlen".
                Object[] args = broken[1] == null ? new Object[] { name } : new Object[] { name, broken[1] };
                result.addError(new FieldError(result.getObjectName(), name, value, false,
                        result.resolveMessageCodes(code, name), args, name + ": " + broken[0]));
            }
        }
    }

    private static Object unwrap(Object bean) {
        if (bean instanceof com.pelvaro.cpbm.access.User) {
            return ((com.pelvaro.cpbm.access.User) bean).getObject();
        }
        if (bean instanceof com.pelvaro.cpbm.access.Subscription) {
            return ((com.pelvaro.cpbm.access.Subscription) bean).getObject();
        }
        if (bean instanceof com.pelvaro.cpbm.access.Tenant) {
            return ((com.pelvaro.cpbm.access.Tenant) bean).getObject();
        }
        return bean;
    }

    /** The field elements of every bean element naming the class or one of its superclasses. */
    private List<Element> findFieldRules(Class<?> beanClass) {
        List<Element> fields = new ArrayList<Element>();
        Document config = readConfig();
        if (config == null) {
            return fields;
        }
        NodeList beans = config.getElementsByTagName("bean");
        for (int i = 0; i < beans.getLength(); i++) {
            Element beanElement = (Element) beans.item(i);
            String className = beanElement.getAttribute("class");
            // This walks only up the superclass chain, so a bean element for a class also covers
            // its subclasses, but never an interface the class implements.
            for (Class<?> type = beanClass; type != null; type = type.getSuperclass()) {
                if (type.getName().equals(className)) {
                    NodeList fieldNodes = beanElement.getElementsByTagName("field");
                    for (int j = 0; j < fieldNodes.getLength(); j++) {
                        fields.add((Element) fieldNodes.item(j));
                    }
                    // Several bean elements may match the same class, for example one for the
                    // class and one for its superclass. Each adds its fields, so the same field
                    // can be checked, and reported, more than once.
                    break;
                }
            }
        }
        return fields;
    }

    /** Null when there is no config or it cannot be parsed (logged); then nothing is checked. */
    private Document readConfig() {
        InputStream in = customizationResourceService.getValidationConfig();
        if (in == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            logger.error("Cannot read the validation constraints", e);
            return null;
        } finally {
            // The stream is closed whether parsing worked or not. A failure to close is only
            // logged.
            try {
                in.close();
            } catch (IOException e) {
                logger.debug("Error while closing the validation constraints", e);
            }
        }
    }

    /** The entity's property when it has one, else its custom field; null when neither is set. */
    private static String readValue(Object target, BeanWrapper wrapper, String name) {
        Object value = null;
        // A readable bean property wins over a custom field of the same name.
        if (wrapper.isReadableProperty(name)) {
            value = wrapper.getPropertyValue(name);
        } else if (target instanceof Customizable) {
            Map<String, String> customFields = ((Customizable) target).getCustomFieldMap();
            value = customFields == null ? null : customFields.get(name);
        }
        return value == null ? null : value.toString();
    }

    /** The first broken rule as {rule, limit or null}, or null when the value passes. */
    private static String[] check(Element field, String value) {
        // A blank value (null, empty or whitespace) skips every other rule and fails only when
        // required.
        if (StringUtils.isBlank(value)) {
            return "true".equals(field.getAttribute("required")) ? new String[] { "required", null } : null;
        }
        String minlen = field.getAttribute("minlen");
        // A missing attribute reads as empty and leaves the rule off. A limit made of digits but
        // beyond int range makes parseInt throw.
        if (NumberUtils.isDigits(minlen) && !GenericValidator.minLength(value, Integer.parseInt(minlen))) {
            return new String[] { "minlen", minlen };
        }
        String maxlen = field.getAttribute("maxlen");
        if (NumberUtils.isDigits(maxlen) && !GenericValidator.maxLength(value, Integer.parseInt(maxlen))) {
            return new String[] { "maxlen", maxlen };
        }
        // The rules run in this fixed order and stop at the first failure. A value that is both
        // too long and not an email reports only maxlen.
        String mask = field.getAttribute("mask");
        if (mask.length() > 0 && !GenericValidator.matchRegexp(value, mask)) {
            return new String[] { "mask", null };
        }
        if ("true".equals(field.getAttribute("email")) && !GenericValidator.isEmail(value)) {
            return new String[] { "email", null };
        }
        // number accepts signs and decimals, such as "-3" or "1.5". digit below accepts only the
        // characters 0-9, so "-3" fails there.
        if ("true".equals(field.getAttribute("number")) && !NumberUtils.isNumber(value)) {
            return new String[] { "number", null };
        }
        if ("true".equals(field.getAttribute("digit")) && !StringUtils.isNumeric(value)) {
            return new String[] { "digit", null };
        }
        if ("true".equals(field.getAttribute("url")) && !GenericValidator.isUrl(value)) {
            return new String[] { "url", null };
        }
        return null;
    }
}
