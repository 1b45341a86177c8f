/*
 * Calls the customization and schema operations through StandIn and checks the rows they push, in
 * order, using values. reset runs once before all tests, and schemas is one temporary folder
 * shared by every test in the class. The tests expect downloaded files to be saved there under
 * production_ plus the version, and they also write a small schema of their own for version
 * 2010_1.
 */
package belvomex.netsuiteops;

import static belvomex.netsuiteops.StandIn.call;
import static belvomex.netsuiteops.StandIn.inputs;
import static belvomex.netsuiteops.StandIn.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.netsuite.RSBItem;

/**
 * Customizations, native lists and simple type values from the NetSuite stand-in's data and schemas. The schemas are read
 * for version 2014_1, whose file names no other test reads (SchemaReader reads a file name once per process and version).
 */
class SchemaOpsTest {
	@TempDir
	static Path schemas;

	@BeforeAll
	static void start() throws Exception {
		StandIn.reset();
	}

	@Test
	void customizationIdsOfAType() throws Exception {
		List<RSBItem> refs = call("netsuiteGetCustomizationBasicInformation", inputs("customizationtype", "entityCustomField"));
		// values returns one attribute from each row, in push order.
		assertEquals(List.of("101", "102"), values(refs, "customizationref_internalid"));
		assertEquals(List.of("custentity_tier", "custentity_key_account"), values(refs, "customizationref_scriptid"));
		assertEquals(List.of("Tier", "Key Account"), values(refs, "name"));
	}

	@Test
	void allCustomizationsOfAType() throws Exception {
		List<RSBItem> fields = call("netsuiteGetAllCustomizations", inputs("customizationtype", "entityCustomField"));
		assertEquals(List.of("101", "102"), values(fields, "record_internalid"));
		assertEquals(List.of("_freeFormText", "_checkBox"), values(fields, "fieldtype"));
	}

	@Test
	void nativeListsFromTheDownloadedSchemas() throws Exception {
		// Schemas for the version are stored under schemafilelocation, as the file check at the
		// end of this block shows.
		List<RSBItem> tables = call("netsuiteDescribeNativeLists", inputs("version", "2014_1", "schemafilelocation", schemas.toString()));
		List<String> names = values(tables, "tablename");
		assertEquals(List.of("Currency", "Customer", "Customer_addressbookList", "Customer_customFieldList", "CustomRecord", "CustomRecord_customFieldList",
				"CustomRecordType", "CustomRecordType_customFieldList", "EntityCustomField", "Opportunity", "Opportunity_customFieldList", "SalesOrder", "SalesOrder_itemList",
				"SalesOrder_customFieldList", "TransactionBodyCustomField"), names);
		RSBItem customer = tables.get(1);
		assertEquals(List.of("urn:relationships_2014_1.lists.webservices.netsuite.com", "true", "true"),
				List.of(customer.getAttr("namespaceuri"), customer.getAttr("canbasicsearch"), customer.getAttr("canadvancedsearch")));
		// Element details are indexed attributes. The loop finds the index of stage, and the same
		// index then reads its type, values and criteria type.
		int stage = 0;
		while (!"stage".equals(customer.getAttr("element", stage)))
			stage++;
		assertEquals("listRelTyp:CustomerStage", customer.getAttr("elementtype", stage));
		assertEquals("_customer, _lead, _prospect", customer.getAttr("elementvalues", stage));
		assertEquals("SearchEnumMultiSelectField", customer.getAttr("elementcriteriatype", stage));
		assertTrue(Files.exists(schemas.resolve("production_2014_1/lists_v2014_1_0_relationships.xsd")));

		// A column after a list column is not on a list.
		Files.writeString(Files.createDirectories(schemas.resolve("production_2010_1")).resolve("things.xsd"), "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:t\" targetNamespace=\"urn:t\"><complexType name=\"Record\"/><complexType name=\"Thing\">"
				+ "<complexContent><extension base=\"t:Record\"><sequence><element name=\"tags\" type=\"xsd:string\" maxOccurs=\"unbounded\"/>"
				+ "<element name=\"name\" type=\"xsd:string\"/></sequence></extension></complexContent></complexType></schema>");
		RSBItem thing = call("netsuiteDescribeNativeLists", inputs("version", "2010_1", "schemafilelocation", schemas.toString())).get(0);
		// Index 0 is tags and index 1 is name.
		assertEquals(List.of("true", "false"), List.of(thing.getAttr("elementonlist", 0), thing.getAttr("elementonlist", 1)));
	}

	@Test
	void valuesOfASimpleType() throws Exception {
		// Each enumeration value of the named simple type becomes one row.
		List<RSBItem> values = call("netsuiteListSimpleTypeValues", inputs("version", "2014_1", "schemafilelocation", schemas.toString(), "type", "GetAllRecordType"));
		assertEquals(List.of("budgetCategory", "campaignCategory", "currency", "state", "taxAcct"), values(values, "value"));
	}
}
