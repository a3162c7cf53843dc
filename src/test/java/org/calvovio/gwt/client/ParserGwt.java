/*
 * Tests the generated JSON parser under GWT: DocParser lists Doc, GWT.create builds the parser,
 * and each test parses JSON into a Doc and checks every field. Doc covers primitives, a date, an
 * enum, an abstract Shape whose subclass is picked by an @type member, a Ref, a list, a map, and
 * final collections that have no setters. testRoundTrip writes the parsed Doc and parses it again.
 * testRules fixes how missing keys, wrong kinds, nulls and unlisted types are handled, and
 * testBuiltIns calls the single-value parsers directly.
 */
package org.calvovio.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.junit.client.GWTTestCase;
import com.googlecode.objectify.Ref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calvovio.client.parser.BooleanParser;
import org.calvovio.client.parser.CharParser;
import org.calvovio.client.parser.DateParser;
import org.calvovio.client.parser.DoubleParser;
import org.calvovio.client.parser.IntegerParser;
import org.calvovio.client.parser.LongParser;
import org.calvovio.client.parser.MapParser;
import org.calvovio.client.parser.ParseClasses;
import org.calvovio.client.parser.StringParser;
import org.calvovio.parser.Parser;

public class ParserGwt extends GWTTestCase {
	/**
	 * Doc is the listed class; Item is not listed, and testRules expects the parser to return null
	 * for it.
	 */
	@ParseClasses(Doc.class)
	public interface DocParser extends Parser {
	}

	public enum Kind {
		A, B
	}

	public static abstract class Shape {
	}

	public static class Circle extends Shape {
		private double radius;

		public double getRadius() {
			return radius;
		}

		public void setRadius(double radius) {
			this.radius = radius;
		}
	}

	/**
	 * Holds a boxed Long, unlike Circle's primitive double.
	 */
	public static class Square extends Shape {
		private Long side;

		public Long getSide() {
			return side;
		}

		public void setSide(Long side) {
			this.side = side;
		}
	}

	public static class Part {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Has only a one-argument constructor and no setter for id, yet the round trip expects id read
	 * from the JSON, and testRules expects null when the key is absent.
	 */
	public static class Doc {
		private final String id;
		private String text;
		private int count;
		private boolean flag;
		private Date when;
		private Kind kind;
		private Shape shape;
		private Ref<Part> ref;
		private List<Part> list;
		private Map<String, Part> map;
		/**
		 * Final and without setters; the round trip expects them filled, so parsed values go into
		 * these existing instances.
		 */
		private final List<String> tags = new ArrayList<String>();
		private final Map<String, Integer> counts = new HashMap<String, Integer>();
		private final List<Part> parts = new ArrayList<Part>();

		public Doc(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public boolean getFlag() {
			return flag;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public Date getWhen() {
			return when;
		}

		public void setWhen(Date when) {
			this.when = when;
		}

		public Kind getKind() {
			return kind;
		}

		public void setKind(Kind kind) {
			this.kind = kind;
		}

		public Shape getShape() {
			return shape;
		}

		public void setShape(Shape shape) {
			this.shape = shape;
		}

		public Ref<Part> getRef() {
			return ref;
		}

		public void setRef(Ref<Part> ref) {
			this.ref = ref;
		}

		public List<Part> getList() {
			return list;
		}

		public void setList(List<Part> list) {
			this.list = list;
		}

		public Map<String, Part> getMap() {
			return map;
		}

		public void setMap(Map<String, Part> map) {
			this.map = map;
		}

		public List<String> getTags() {
			return tags;
		}

		public Map<String, Integer> getCounts() {
			return counts;
		}

		/**
		 * Exposes only an Iterable, so new parts can be added only through addPart.
		 */
		public Iterable<Part> getParts() {
			return parts;
		}

		public void addPart(Part part) {
			parts.add(part);
		}
	}

	private static final String JSON = "{\"id\":\"d1\",\"text\":\"say \\\"hi\\\" \\\\ bye\",\"count\":3,\"flag\":true,"
			+ "\"when\":\"2020-01-02 03:04:05\",\"kind\":\"B\",\"shape\":{\"@type\":\"Square\",\"side\":4},"
			+ "\"ref\":{\"name\":\"r\"},\"list\":[{\"name\":\"l\"}],\"map\":{\"k\":{\"name\":\"m\"}},\"tags\":[\"x\",\"y\"],"
			+ "\"counts\":{\"c\":2},\"parts\":[{\"name\":\"p\"}]}";

	@Override
	public String getModuleName() {
		return "org.calvovio.gwt.GwtTests";
	}

	public void testRoundTrip() {
		Parser parser = GWT.create(DocParser.class);
		Doc doc = parser.parse(Doc.class, JSON);
		assertDoc(doc);
		// The second parse checks that write emits every field in a form that parse accepts again.
		assertDoc((Doc) parser.parse(Doc.class, parser.write(doc)));
	}

	private void assertDoc(Doc doc) {
		assertEquals("d1", doc.getId());
		assertEquals("say \"hi\" \\ bye", doc.getText());
		assertEquals(3, doc.getCount());
		assertTrue(doc.getFlag());
		// Formats the parsed Date with the same pattern as the JSON string, so any shift in a date
		// or time field shows here.
		assertEquals("2020-01-02 03:04:05", DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss").format(doc.getWhen()));
		assertEquals(Kind.B, doc.getKind());
		// The @type Square member made the parser build a Square, and side 4 arrives as the Long
		// 4.
		assertEquals(4L, (long) ((Square) doc.getShape()).getSide());
		assertEquals("r", doc.getRef().get().getName());
		assertEquals("l", doc.getList().get(0).getName());
		assertEquals("m", doc.getMap().get("k").getName());
		assertEquals("[x, y]", doc.getTags().toString());
		assertEquals(2, (int) doc.getCounts().get("c"));
		assertEquals("p", doc.getParts().iterator().next().getName());
	}

	public void testRules() {
		Parser parser = GWT.create(DocParser.class);
		// Keys left out keep the constructed values; values of the wrong JSON kind are skipped.
		Doc doc = parser.parse(Doc.class, "{\"tags\":\"x\",\"parts\":5,\"shape\":{\"@type\":\"Triangle\"}}");
		assertNull(doc.getId());
		assertTrue(doc.getTags().isEmpty());
		assertFalse(doc.getParts().iterator().hasNext());
		// Triangle is not a subclass of Shape, so no shape is built.
		assertNull(doc.getShape());
		// Null and empty members are not written; primitives always are.
		assertEquals(2, JSONParser.parseStrict(parser.write(doc)).isObject().size());
		Circle circle = new Circle();
		circle.setRadius(1.5);
		doc.setShape(circle);
		// The written shape names its subclass in @type ahead of its own fields, the same form
		// that parse reads.
		assertTrue(parser.write(doc).contains("\"shape\":{\"@type\":\"Circle\",\"radius\":1.5}"));
		// Types the parser was not given are neither parsed nor written.
		assertNull(parser.parse(Item.class, "{}"));
		assertNull(parser.write(new Item()));
	}

	public void testBuiltIns() {
		// Built-ins accept either JSON kind for their type: the string 5 gives int 5, the number
		// 1e12 gives the long 1000000000000, and 65 gives the char A.
		assertEquals(5, (int) IntegerParser.INSTANCE.parse(new JSONString("5")));
		assertEquals(1000000000000L, (long) LongParser.INSTANCE.parse(new JSONNumber(1e12)));
		assertEquals(2.5, DoubleParser.INSTANCE.parse(new JSONString("2.5")));
		assertEquals('A', (char) CharParser.INSTANCE.parse(new JSONNumber(65)));
		assertTrue(BooleanParser.INSTANCE.parse(new JSONString("true")));
		assertFalse(BooleanParser.INSTANCE.parse(JSONBoolean.getInstance(false)));
		// A Date may arrive as epoch milliseconds, so 1000 gives getTime 1000; writing a null Date
		// returns Java null.
		assertEquals(1000L, DateParser.INSTANCE.parse(new JSONNumber(1000)).getTime());
		assertNull(DateParser.INSTANCE.write((Date) null));
		// Writing escapes the quote and the backslash; a JSON null parses to null, and a number
		// parses to its text, so 3 gives "3".
		assertEquals("\"a\\\"b\\\\c\"", StringParser.INSTANCE.write("a\"b\\c"));
		assertNull(StringParser.INSTANCE.parse(JSONNull.getInstance()));
		assertEquals("3", StringParser.INSTANCE.parse(new JSONNumber(3)));
		Map<String, Character> chars = new HashMap<String, Character>();
		chars.put("c", 'x');
		// MapParser writes each value through the element parser it was given, so the char x comes
		// out as a JSON string.
		assertEquals("{\"c\":\"x\"}", new MapParser<Character>(CharParser.INSTANCE).write(chars));
	}
}
