/*
 * Parses one xsd-prefixed schema string with SchemaReader and inspects the types it stores, keyed
 * as prefix:name using the prefix bound to targetNamespace. The schema file name comes from the
 * URL's last path parts joined with underscores, so lists/v0000_1_0/relationships.xsd gives
 * lists_v0000_1_0_relationships.xsd.
 */
package belvomex.netsuiteops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import belvomex.netsuite.LanguageService;
import belvomex.netsuite.RSBException;
import belvomex.netsuite.ScriptContext;

class SchemaReaderTest {
	@Test
	void readsTypesOfAnXsdPrefixedSchema() throws RSBException {
		String xsd = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:listRel=\"urn:relationships.test\""
				+ " xmlns:platformCore=\"urn:core.test\" targetNamespace=\"urn:relationships.test\">"
				+ "<xsd:complexType name=\"Customer\"><xsd:complexContent><xsd:extension base=\"platformCore:Record\"><xsd:sequence>"
				+ "<xsd:element name=\"entityId\" type=\"xsd:string\" minOccurs=\"0\"/>"
				+ "<xsd:element name=\"subsidiary\" type=\"platformCore:RecordRef\" minOccurs=\"0\"/>"
				+ "</xsd:sequence><xsd:attribute name=\"internalId\" type=\"xsd:string\"/></xsd:extension></xsd:complexContent></xsd:complexType>"
				+ "<xsd:simpleType name=\"Stage\"><xsd:restriction base=\"xsd:string\"><xsd:enumeration value=\"_lead\"/></xsd:restriction></xsd:simpleType>"
				+ "</xsd:schema>";
		ScriptContext context = new ScriptContext(new LanguageService(), null, null, null);
		// The second argument names the tables this reader fills; a reader with a different name
		// gets separate tables, as the end of the test shows.
		SchemaReader reader = new SchemaReader(context, "test_schema");
		reader.readData(xsd, "https://webservices.netsuite.com/xsd/lists/v0000_1_0/relationships.xsd");
		Hashtable types = reader.getDefinedTypes();

		ComplexType customer = (ComplexType) types.get("listRel:Customer");
		// The base type keeps only its local name; the platformCore prefix is dropped.
		assertEquals("Record", customer.baseTypeName);
		assertEquals("lists_v0000_1_0_relationships.xsd", customer.schemaFile);
		// Elements are filed under attributes and attributes under elements, as DescribeNativeLists reads them.
		assertEquals(2, customer.attributes.size());
		DefinedType subsidiary = (DefinedType) customer.attributes.get(1);
		assertEquals("subsidiary", subsidiary.name);
		assertEquals("RecordRef", subsidiary.baseTypeName);
		assertEquals("platformCore", subsidiary.baseTypePrefix);
		// entityId has type xsd:string and its base type name is empty, unlike subsidiary, whose
		// type is under platformCore.
		assertEquals("", ((DefinedType) customer.attributes.get(0)).baseTypeName);
		assertEquals(1, customer.elements.size());
		assertTrue(((DefinedType) customer.elements.get(0)).name.equals("internalId"));
		// A simple type after a complex type is read too.
		assertEquals("[_lead]", ((SimpleType) types.get("listRel:Stage")).enumerationValues.toString());

		// Another version reads the same file into its own tables.
		SchemaReader other = new SchemaReader(context, "test_schema_2");
		// Reads the same URL again; the first reader's tables are not involved.
		other.readData(xsd, "https://webservices.netsuite.com/xsd/lists/v0000_1_0/relationships.xsd");
		assertTrue(other.getDefinedTypes().containsKey("listRel:Customer"));
	}
}
