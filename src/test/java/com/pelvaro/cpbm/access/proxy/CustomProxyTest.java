package com.pelvaro.cpbm.access.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.CustomPropertyInitializerService;
import com.galvedex.model.CustomField;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The access proxies that subscription updates and validation go through: the entity's own
 * methods are served, and custom fields stored by CustomFieldService come back as strings under
 * the "cf" prefix of custom.properties, for entities in and out of the session.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class CustomProxyTest {

    /** Accessors as a customized access interface would declare them. */
    public interface Accessors {
        String getUuid();

        String getCfRegion();

        String getCfTier();

        String getCfMissing();

        void setCfTier(Object tier);

        String getRegion();
    }

    @Autowired
    private CustomPropertyInitializerService customPropertyInitializerService;

    @Autowired
    private CustomFieldService customFieldService;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Before
    public void initialize() {
        customPropertyInitializerService.initialize();
    }

    private static Object call(Object proxy, String name, Object... args) throws Throwable {
        Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] { Object.class };
        return Proxy.getInvocationHandler(proxy).invoke(proxy, Accessors.class.getMethod(name, types),
                args.length == 0 ? null : args);
    }

    @Test
    public void detachedTenantServesItsStoredFieldsUnderThePrefix() {
        new TransactionTemplate(transactionManager).execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                Tenant tenant = new Tenant();
                tenant.setName("custom-proxy-tenant");
                sessionFactory.getCurrentSession().save(tenant);
                Map<String, String> fields = new HashMap<String, String>();
                fields.put("cfRegion", "north");
                fields.put("cfTier", "gold");
                fields.put("region", "unprefixed");
                customFieldService.detectAndSaveChangesInCustomField(fields, tenant);
                // a changed value is updated, a new name added, a missing one kept
                fields.clear();
                fields.put("cfRegion", "south");
                customFieldService.detectAndSaveChangesInCustomField(fields, tenant);
                sessionFactory.getCurrentSession().flush();
                sessionFactory.getCurrentSession().evict(tenant);
                try {
                    Object proxy = CustomProxy.newInstance(tenant);
                    assertSame(tenant, ((com.pelvaro.cpbm.access.Tenant) proxy).getObject());
                    assertEquals(tenant.getUuid(), call(proxy, "getUuid"));
                    assertEquals("south", call(proxy, "getCfRegion"));
                    assertEquals("gold", call(proxy, "getCfTier"));
                    assertNull(call(proxy, "getCfMissing"));
                    call(proxy, "setCfTier", 3);
                    assertEquals("3", tenant.getCustomFieldMap().get("cfTier"));
                    try {
                        call(proxy, "getRegion");
                        fail("an accessor without the prefix is not a custom field");
                    } catch (UnsupportedOperationException expected) {
                    }
                } catch (Throwable e) {
                    throw new AssertionError(e);
                } finally {
                    status.setRollbackOnly(); // no tenant is left for the billing jobs
                }
                return null;
            }
        });
    }

    @Test
    public void userInTheSessionGetsItsFieldsUnlessItsMapIsFilled() {
        new TransactionTemplate(transactionManager).execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                User user = (User) sessionFactory.getCurrentSession().get(User.class, 1L);
                CustomField field = new CustomField();
                field.setCustomizable(user);
                field.setValue("east");
                customFieldService.updateOrCreateCustomField(Collections.singletonMap("cfRegion", field));
                CustomField update = new CustomField();
                update.setCustomizable(user);
                update.setValue("west");
                customFieldService.updateOrCreateCustomField(Collections.singletonMap("cfRegion", update));
                assertEquals(1, sessionFactory.getCurrentSession().createCriteria(CustomField.class)
                        .add(Restrictions.eq("customizable", user)).list().size());
                try {
                    assertEquals("west", call(CustomProxy.newInstance(user), "getCfRegion"));
                    user.getCustomFieldMap().put("cfRegion", "local");
                    assertEquals("local", call(CustomProxy.newInstance(user), "getCfRegion"));
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
                status.setRollbackOnly(); // the seeded user keeps no custom field
                return null;
            }
        });
    }
}
