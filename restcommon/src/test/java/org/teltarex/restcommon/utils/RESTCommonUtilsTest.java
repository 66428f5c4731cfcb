package org.teltarex.restcommon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.framework.common.objects.Attribute;
import org.teltarex.framework.common.objects.AttributeInfo;
import org.teltarex.framework.common.objects.EmbeddedObject;
import org.teltarex.framework.common.objects.ObjectClass;
import org.teltarex.framework.common.objects.ObjectClassInfo;
import org.teltarex.framework.common.objects.Schema;
import org.teltarex.restcommon.parser.impl.JSONParser;

public class RESTCommonUtilsTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String json) {
        return new JSONParser().convertJsonToMap(json);
    }

    @Test
    public void handleComplexSingleValAttrNestsDottedNamesIntoOneMap() {
        Map<String, Object> attrMap = new HashMap<>();

        RESTCommonUtils.handleComplexSingleValAttr("name.first", attrMap, "Ann");
        RESTCommonUtils.handleComplexSingleValAttr("name.last", attrMap, "Lee");
        RESTCommonUtils.handleComplexSingleValAttr("address.home.city", attrMap, "Oslo");

        assertEquals(json("{\"name\":{\"first\":\"Ann\",\"last\":\"Lee\"},\"address\":{\"home\":{\"city\":\"Oslo\"}}}"), attrMap);
        assertTrue(RESTCommonUtils.isComplexSingleValAttr("name.first"));
        assertFalse(RESTCommonUtils.isComplexSingleValAttr("name"));
    }

    @Test
    public void isSimpleMultiValAttrAsksTheSchemaOrElseTheNames() {
        Schema schema = new Schema(Collections.singleton(new ObjectClassInfo("__ACCOUNT__",
                new HashSet<>(Arrays.asList(new AttributeInfo("emails", true), new AttributeInfo("title", false))))));
        ObjectClass account = new ObjectClass("__ACCOUNT__");

        assertTrue(RESTCommonUtils.isSimpleMultiValAttr(schema, null, account, "emails"));
        assertFalse(RESTCommonUtils.isSimpleMultiValAttr(schema, null, account, "title"));
        assertFalse(RESTCommonUtils.isSimpleMultiValAttr(schema, Arrays.asList("phones"), account, "phones"));
        assertTrue(RESTCommonUtils.isSimpleMultiValAttr(null, Arrays.asList("phones"), account, "phones"));
        assertFalse(RESTCommonUtils.isSimpleMultiValAttr(null, Arrays.asList("phones"), account, "emails"));
    }

    @Test
    public void embeddedObjectsBecomeMapsAndMarkAComplexMultiValAttr() {
        EmbeddedObject home = new EmbeddedObject(new HashSet<>(Arrays.asList(
                new Attribute("type", Arrays.<Object>asList("home")), new Attribute("primary", Collections.emptyList()))));
        List<Object> values = Arrays.<Object>asList(home);

        Map<String, Object> expected = new HashMap<>();
        expected.put("type", "home");
        expected.put("primary", null);
        assertEquals(Arrays.asList(expected), RESTCommonUtils.convertEmbObjToMap(values));
        assertTrue(RESTCommonUtils.isComplexMultiValAttr(new Attribute("addresses", values)));
        assertFalse(RESTCommonUtils.isComplexMultiValAttr(new Attribute("emails", Arrays.<Object>asList("a@x"))));
    }

    @Test
    public void specialAttributesMapToTheConfiguredNamesAndBack() {
        Map<String, String> special = new HashMap<>();
        special.put("__UID__", "id");
        special.put("__NAME__", "userName");
        special.put("__ENABLE__", "active");
        special.put("__PASSWORD__", "secret");

        assertEquals("id", RESTCommonUtils.handleSpecialAttribute("__UID__", special));
        assertEquals("userName", RESTCommonUtils.handleSpecialAttribute("__NAME__", special));
        assertEquals("active", RESTCommonUtils.handleSpecialAttribute("__ENABLE__", special));
        assertEquals("title", RESTCommonUtils.handleSpecialAttribute("title", special));
        assertEquals("__NAME__", RESTCommonUtils.handleSpecialAttributeInCustomPayload("userName", special));
        assertEquals("__ENABLE__", RESTCommonUtils.handleSpecialAttributeInCustomPayload("active", special));
        assertEquals("__PASSWORD__", RESTCommonUtils.handleSpecialAttributeInCustomPayload("secret", special));
        assertEquals("title", RESTCommonUtils.handleSpecialAttributeInCustomPayload("title", special));
    }

    @Test
    public void parseCustomConfigParamSplitsTokensAtCommaAndEquals() {
        Map<String, String> expected = new HashMap<>();
        expected.put("EmailId", "emails.value");
        expected.put("Name", "name");

        assertEquals(expected, RESTCommonUtils.parseCustomConfigParam("EmailId=emails.value,Name=name"));
        assertTrue(RESTCommonUtils.parseCustomConfigParam(" ").isEmpty());
    }

    @Test
    public void doConditionalParsingReturnsTheFirstMatchByNestedTags() {
        List<Map<String, Object>> responses = Arrays.asList(
                json("{\"id\":1,\"meta\":{\"type\":\"group\"}}"),
                json("{\"id\":2,\"meta\":{\"type\":\"user\"}}"),
                json("{\"id\":3,\"meta\":{\"type\":\"user\"}}"));
        Map<String, Object> condition = new HashMap<>();
        condition.put("meta.type", "user");

        assertEquals(responses.get(1), RESTCommonUtils.doConditionalParsing(condition, responses));
        condition.put("id", "3");
        assertEquals(responses.get(2), RESTCommonUtils.doConditionalParsing(condition, responses));
        condition.put("id", "4");
        assertTrue(RESTCommonUtils.doConditionalParsing(condition, responses).isEmpty());
        assertEquals("user", RESTCommonUtils.getValueForNestedTag("meta.type", responses.get(1)));
    }

    @Test
    public void maskPasswordMasksANestedPasswordOnly() {
        Map<String, Object> payload = json("{\"user\":{\"credentials\":{\"password\":\"p\",\"hint\":\"h\"}},\"password\":\"q\"}");

        assertEquals(json("{\"user\":{\"credentials\":{\"password\":\"****\",\"hint\":\"h\"}},\"password\":\"q\"}"),
                RESTCommonUtils.maskPassword("user.credentials.password", payload));
        assertEquals(json("{\"a\":1}"), RESTCommonUtils.maskPassword("user.password", json("{\"a\":1}")));
        assertTrue(RESTCommonUtils.maskPassword("password", null).isEmpty());
    }

    @Test
    public void searchPlaceHoldersPairsMarkersAndRejectsUnevenOnes() {
        Map<Integer, Integer> expected = new HashMap<>();
        expected.put(13, 24);
        expected.put(36, 47);
        assertEquals(expected, RESTCommonUtils.searchPlaceHolders("\"user.name\":\"$(user.name)$\",\"mail\":\"$(user.mail)$\""));

        for (String uneven : new String[] {"$(a)$ $(b", "$(a)$ b)$", "$(a"}) {
            try {
                RESTCommonUtils.searchPlaceHolders(uneven);
                fail("expected ConnectorException for " + uneven);
            } catch (ConnectorException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("uneven placeholders"));
            }
        }
    }

    @Test
    public void getInstanceCreatesANamedClassAndRejectsAnUnknownOne() {
        assertTrue(RESTCommonUtils.getInstance(JSONParser.class.getName()) instanceof JSONParser);
        try {
            RESTCommonUtils.getInstance("org.teltarex.restcommon.NoSuchPlugin");
            fail("expected ConnectorException");
        } catch (ConnectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("org.teltarex.restcommon.NoSuchPlugin"));
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
