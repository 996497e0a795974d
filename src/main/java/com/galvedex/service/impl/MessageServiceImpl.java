package com.galvedex.service.impl;

import com.galvedex.service.MessageService;

import java.util.Locale;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Resolves messages through the portal's message source.
 */
@Service("messageService")
public class MessageServiceImpl implements MessageService {

    @Resource(name = "messageSource")
    private MessageSource messageSource;

    /**
     * A null locale means the default locale; an unknown code throws NoSuchMessageException.
     */
    @Override
    public String getMessage(String code, String[] args, Locale locale) {
        // args fill the {0}, {1} placeholders of the message pattern, in order.
        return messageSource.getMessage(code, args, locale);
    }
}
