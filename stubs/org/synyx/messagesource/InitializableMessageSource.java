/*
 * Stand-in for the message source of the synyx messagesource library as this project uses it: the
 * published org.synyx:messagesource:0.7 has no setCustomApplicationResourceBaseName, which the
 * bootstrap calls. This class takes the library's place on the classpath and reads its messages
 * through the library's own MessageProvider; messages of the custom base name override the others.
 */
package org.synyx.messagesource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.AbstractMessageSource;
import org.synyx.messagesource.util.LocaleUtils;

public class InitializableMessageSource extends AbstractMessageSource implements InitializingBean {

    private MessageProvider messageProvider;
    private List<String> basenames = new ArrayList<String>();
    private String customBasename;
    private Locale defaultLocale;
    /** The messages of each base name, the custom base name first. */
    private final Map<String, Messages> messages = new LinkedHashMap<String, Messages>();

    /** Loads every base name again from the message provider. */
    public synchronized void initialize() {
        messages.clear();
        List<String> names = new ArrayList<String>(basenames);
        if (names.isEmpty()) {
            names.addAll(messageProvider.getAvailableBaseNames());
        }
        if (customBasename != null) {
            names.remove(customBasename);
            names.add(0, customBasename);
        }
        for (String name : names) {
            messages.put(name, messageProvider.getMessages(name));
        }
    }

    @Override
    protected synchronized MessageFormat resolveCode(String code, Locale locale) {
        for (Locale step : LocaleUtils.getPath(locale, defaultLocale)) {
            for (Messages found : messages.values()) {
                if (found != null && found.hasMessage(step, code)) {
                    return createMessageFormat(found.getMessage(step, code), locale);
                }
            }
        }
        return null;
    }

    /** The base name whose messages win over the same code in any other base name. */
    public void setCustomApplicationResourceBaseName(String customBasename) {
        this.customBasename = customBasename;
        initialize();
    }

    public void setMessageProvider(MessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public void setBasenames(List<String> basenames) {
        this.basenames = basenames;
    }

    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    @Override
    public void afterPropertiesSet() {
        initialize();
    }
}
