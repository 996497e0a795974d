package com.galvedex.persistence;

import com.galvedex.model.SentEmail;

import java.util.List;

/**
 * DAO interface definition for {@link SentEmail}. Every list is newest first.
 */
public interface SentEmailDAO extends GenericDAO<SentEmail> {

    /**
     * Every sent mail at once, with no paging, so the list grows with the mail log.
     */
    List<SentEmail> findAllSentEmail();

    List<SentEmail> findSentEmailBySubject(String subject);

    /**
     * The mails the address was one of the recipients of; a mail to several recipients records them
     * joined with ";".
     */
    List<SentEmail> findSentEmailByToEmailAddress(String toEmailAddress);
}
