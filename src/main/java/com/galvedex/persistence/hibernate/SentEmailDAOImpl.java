/*
 * Lists sent emails, either all of them or by subject or recipient address. Every list is ordered
 * by newest send date first, with id breaking ties, through the shared NEWEST_FIRST clause.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.SentEmail;
import com.galvedex.persistence.SentEmailDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("sentEmailDAO")
public class SentEmailDAOImpl extends GenericHibernateDAO<SentEmail> implements SentEmailDAO {

    private static final String NEWEST_FIRST = " order by e.sendDate desc, e.id desc";

    @Override
    public List<SentEmail> findAllSentEmail() {
        return findByQuery("from SentEmail e" + NEWEST_FIRST, null, null);
    }

    @Override
    public List<SentEmail> findSentEmailBySubject(String subject) {
        Map<String, Object> parameters = getConditionsTemplate();
        parameters.put("subject", subject);
        return findByQuery("from SentEmail e where e.subject = :subject" + NEWEST_FIRST, parameters, null);
    }

    @Override
    public List<SentEmail> findSentEmailByToEmailAddress(String toEmailAddress) {
        // A null address gives an empty list without querying.
        if (toEmailAddress == null) {
            return new ArrayList<SentEmail>();
        }
        Map<String, Object> parameters = getConditionsTemplate();
        parameters.put("address", toEmailAddress);
        // A list of recipients is stored as "a;b;", so ";" + list contains ";address;" when the
        // address is one of them. LIKE wildcards in the address are escaped with '!'.
        String escaped = toEmailAddress.replace("!", "!!").replace("%", "!%").replace("_", "!_");
        // Example: address a and stored list b;a; give ;b;a;, which contains ;a;, so the row
        // matches; an address a_b becomes a!_b, so _ matches only itself.
        parameters.put("listed", "%;" + escaped + ";%");
        // The equality test covers a single address stored without the trailing ';'.
        return findByQuery("from SentEmail e where e.toAddress = :address or concat(';', e.toAddress) like :listed escape '!'"
                + NEWEST_FIRST, parameters, null);
    }
}
