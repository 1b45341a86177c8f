/*
 * Exercises XmlBuilder and XPathReader paths built from one-based positional [n] steps and named
 * steps, JsonReader on a nested array under the /json root, and DateTimeValue converting local or
 * offset times into UTC text for a given zone.
 */
package CyleLia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.RSBException;

class XmlJsonDateReadersTest {
    @Test
    void xpathReaderWalksPositionalAndNamedSteps() throws RSBException {
        XmlBuilder xml = new XmlBuilder();
        xml.setOption("ResolveXPathOnSet=false");
        xml.setValue("<Top><Row><Item_Item xsi:type=\"x:RecordRef\" internalId=\"7\"/><Item_Quantity>2</Item_Quantity></Row><Row/></Top>");
        // Each appendPath step is relative to the current element: the first selects Top with its
        // two Row children, the second selects the first Row.
        xml.appendPath("/[1]");
        assertEquals("Top", xml.getElementName());
        assertEquals(2, xml.getChildCount());
        xml.appendPath("/[1]");
        // getChildName counts from zero while path steps count from one, so index 1 is the second
        // child.
        assertEquals("Item_Quantity", xml.getChildName(1));
        xml.setXPath(xml.getXPath() + "/Item_Quantity");
        assertEquals("/[1]/[1]/Item_Quantity", xml.getXPath());
        assertEquals("2", xml.getText());
        xml.setXPath("/[1]/[1]/[1]");
        assertEquals(2, xml.getAttrCount());
        assertEquals("internalId", xml.getAttrName(0));
        assertEquals("7", xml.getAttrValue(0));
        // Attributes keep document order, and the prefixed xsi:type is reported by its local name.
        assertEquals("type", xml.getAttrName(1));
        // Resolved on read here; with the default a wrong path fails when it is set.
        xml.setXPath("/[1]/[3]");
        assertThrows(IllegalArgumentException.class, xml::getChildCount);
        XPathReader eager = new XPathReader();
        eager.setXml("<a/>");
        assertThrows(IllegalArgumentException.class, () -> eager.setXPath("/[1]/b"));
        assertThrows(RSBException.class, () -> eager.setXml("<a>"));
    }

    @Test
    void jsonReaderReadsTheRolesArray() throws RSBException {
        JsonReader json = new JsonReader();
        json.parse("[{\"account\":{\"internalId\":\"TSTDRV1\",\"name\":\"Acme \\\"East\\\"\"},\"role\":{\"internalId\":3,\"name\":\"Administrator\"},"
                + "\"dataCenterURLs\":{\"webservicesDomain\":\"https://webservices.netsuite.com\"}},\n {\"account\":{}, \"role\":null}]");
        json.setXPath("/json");
        assertEquals(2, json.getChildCount());
        json.setXPath("/json/[1]/account/name");
        // getText returns a JSON string raw, with its quotes and backslash escapes kept.
        assertEquals("\"Acme \\\"East\\\"\"", json.getText());
        json.setXPath("/json/[1]/role/internalId");
        assertEquals("3", json.getText());
        json.setXPath("/json/[2]/role");
        assertEquals("null", json.getText());
        // The second account is an empty object, so the name step fails as soon as the path is
        // set.
        assertThrows(IllegalArgumentException.class, () -> json.setXPath("/json/[2]/account/name"));
        // A trailing comma inside an object is rejected, as is content left after the top-level
        // value.
        assertThrows(RSBException.class, () -> json.parse("{\"error\":{\"code\":\"USER_ERROR\",}}"));
        assertThrows(RSBException.class, () -> json.parse("[1] 2"));
    }

    @Test
    void dateTimeValueConvertsLocalTimeToUtcText() {
        DateOptions berlin = new DateOptions();
        berlin.zone = ZoneId.of("Europe/Berlin");
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        // Berlin is UTC+2 in July, so 10:30 becomes 08:30. A date alone means midnight at UTC+1 in
        // winter, giving 23:00 the day before. An explicit -05:00 offset overrides the zone, so
        // 10:30:05 becomes 15:30:05 and the pattern drops the fraction.
        assertEquals("2013-07-01T08:30:00", DateTimeValue.parse("2013-07-01 10:30", berlin).toUtc().format(pattern));
        assertEquals("2013-01-31T23:00:00", DateTimeValue.parse("2013-02-01", berlin).toUtc().format(pattern));
        assertEquals("2013-07-01T15:30:05", DateTimeValue.parse("2013-07-01T10:30:05.250-05:00", berlin).toUtc().format(pattern));
        // Text that matches no accepted date form throws when no options are given.
        assertThrows(RuntimeException.class, () -> DateTimeValue.parse("July 1st"));
    }
}
