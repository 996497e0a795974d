/*
 * Builds an unsaved tenant with one owner user in the constructor. The tests check the exact JSON
 * and XML strings that the two response generators produce for it, as an object, as collections of
 * various sizes and with expand paths. shape() swaps the generated uuid and the formatted creation
 * date for U and D, so expected strings can be written literally. The last test instead loads
 * tenant 1 lazily through a new session to check that a proxy is written with its database values.
 */
package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.api.response.CollectionResponse;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * API response shapes from the models of the shipped api-models.xml (Tenant and User): an
 * object under its item name, fully at the top and in its minimal form below unless an expand path
 * names the level; collections under their list name; dates in the configured API date format.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class APIResponseGeneratorTest {

    /**
     * Every call passes the Tenant class name as the model the generators look up.
     */
    private static final String TENANT = Tenant.class.getName();

    @Autowired
    private JsonAPIResponseGeneratorServiceImpl json;

    @Autowired
    private XmlAPIResponseGeneratorServiceImpl xml;

    @Autowired
    private SessionFactory sessionFactory;

    private final Tenant tenant = new Tenant();

    /**
     * The owner is both the tenant's owner and the only entry in allUsers, so both nested fields
     * appear in every response.
     */
    public APIResponseGeneratorTest() {
        tenant.setName("t");
        tenant.setState(Tenant.State.ACTIVE);
        User owner = new User();
        owner.setUserName("o");
        owner.setTenant(tenant);
        tenant.setOwner(owner);
        tenant.getAllUsers().add(owner);
    }

    /** The response with the tenant's uuid as U and its creation date (seeded API format) as D. */
    private String shape(String response) {
        // The pattern must match the API date format the generators use; otherwise D is never
        // substituted and the comparisons fail.
        return response.replace(tenant.getUuid(), "U").replace(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(tenant.getCreatedAt()), "D");
    }

    @Test
    public void jsonObjectExpandsANestedEntityOnlyWhenAPathNamesIt() {
        String top = "\"uuid\":\"U\",\"name\":\"t\",\"state\":\"ACTIVE\",\"createdAt\":\"D\",\"accountId\":null,";
        // With no expand path, the owner and each user in allUsers appear only as their username.
        assertEquals("{\"tenant\":{" + top + "\"owner\":{\"username\":\"o\"},\"allUsers\":[{\"username\":\"o\"}]}}",
                shape(json.mapObject(tenant, TENANT, -1)));
        String owner = "{\"username\":\"o\",\"tenant\":{\"uuid\":\"U\",\"name\":\"t\"}}";
        // Expanding owner adds its minimal tenant, uuid and name. The tenant under the owner still
        // stays minimal even though owner.tenant.owner names that level.
        assertEquals("{\"tenant\":{" + top + "\"owner\":" + owner + ",\"allUsers\":[{\"username\":\"o\"}]}}",
                shape(json.mapObject(tenant, TENANT, -1, "owner.tenant.owner, owner")));
    }

    @Test
    public void jsonCollectionIsAnArrayUnderItsListNameWhateverItsSize() {
        String item = "{\"uuid\":\"U\",\"name\":\"t\",\"state\":\"ACTIVE\",\"createdAt\":\"D\",\"accountId\":null,"
                + "\"owner\":{\"username\":\"o\"},\"allUsers\":[{\"username\":\"o\"}]}";
        // The third argument is the count written first, and a one-element list still gives an
        // array under the list name.
        assertEquals("{\"count\":1,\"tenants\":[" + item + "]}",
                shape(json.mapObject(Collections.singletonList(tenant), TENANT, 1)));
        // An empty collection needs no shape() because its output holds no uuid or date.
        assertEquals("{\"count\":0,\"tenants\":[]}", json.mapObject(Collections.emptySet(), TENANT, 0));
        // A CollectionResponse supplies its own list name, here members. In JSON the item name
        // member never appears.
        assertEquals("{\"count\":2,\"members\":[" + item + "," + item + "]}", shape(json.mapObject(
                new CollectionResponse<Tenant>(Arrays.asList(tenant, tenant), "members", "member"), TENANT, 2)));
    }

    @Test
    public void xmlWrapsItemsUnderTheListNameAndWritesNullsAsEmptyElements() {
        String item = "<uuid>U</uuid><name>t</name><state>ACTIVE</state><createdAt>D</createdAt><accountId/>"
                + "<owner><username>o</username></owner><allUsers><user><username>o</username></user></allUsers>";
        String root = "<?xml version=\"1.0\" ?><root>";
        // In XML, each item is wrapped in an element named by the item name, inside the list
        // element.
        assertEquals(root + "<count>2</count><tenants><tenant>" + item + "</tenant><tenant>" + item
                + "</tenant></tenants></root>", shape(xml.mapObject(Arrays.asList(tenant, tenant), TENANT, 2)));
        // Expanding owner in XML puts the owner's minimal tenant after its username, and the null
        // accountId stays an empty element.
        assertEquals(root + "<tenant>" + item.replace("<username>o</username></owner>",
                "<username>o</username><tenant><uuid>U</uuid><name>t</name></tenant></owner>") + "</tenant></root>",
                shape(xml.mapObject(tenant, TENANT, -1, "owner")));
        // An empty CollectionResponse writes the list element with separate open and close tags,
        // not a self-closing one.
        assertEquals(root + "<count>0</count><members></members></root>", xml.mapObject(
                new CollectionResponse<Tenant>(Collections.<Tenant>emptyList(), "members", "member"), TENANT, 0));
    }

    @Test
    public void aLazilyLoadedTenantIsWrittenWithItsOwnValues() {
        // A separately opened session keeps the loaded tenant usable as a lazy proxy, and finally
        // closes it even when an assertion fails.
        Session session = sessionFactory.openSession();
        try {
            // Hibernate's load returns an uninitialised proxy, so the generators must read through
            // it rather than use empty fields.
            Tenant system = (Tenant) session.load(Tenant.class, 1L);
            String uuid = "8a3c7e1e-5d2b-4c61-9f0e-000000000101";
            String response = json.mapObject(system, TENANT, -1);
            assertTrue(response, response.startsWith("{\"tenant\":{\"uuid\":\"" + uuid + "\",\"name\":\"System\",\"state\":\"ACTIVE\""));
            // The portal user belongs to this tenant, so this checks that the lazy users
            // collection was written in minimal form.
            assertTrue(response, response.contains("{\"username\":\"portal\"}"));
            response = xml.mapObject(system, TENANT, -1);
            assertTrue(response, response.contains("<tenant><uuid>" + uuid + "</uuid><name>System</name><state>ACTIVE</state>"));
            assertTrue(response, response.contains("<user><username>portal</username></user>"));
        } finally {
            session.close();
        }
    }
}
