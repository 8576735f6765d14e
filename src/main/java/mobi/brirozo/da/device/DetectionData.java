package mobi.brirozo.da.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import mobi.brirozo.da.DataType;
import mobi.brirozo.da.Properties;
import mobi.brirozo.da.exception.JsonException;

/**
 * A wrapper around the JSON data used to populate the Detection Hash tree. This
 * class is also responsible for parsing the JSON data from the
 * <code>String</code> buffer into its internal structure as defined by
 * {@link Tree.Node} and by {@link PropertyPool}.
 *
 */
public class DetectionData {
	/**
	 * Selects which regex list is compiled from the "r" object.
	 */
	public final static String API_ID = "2";
	/**
	 * Oldest data version accepted; compared with the float value of "Ver".
	 */
	private final static float MIN_DATA_VERSION = 0.7f;
	private final static String XMSG_JSON_VERSION = "This version of the API requires a newer version of the JSON data.";
	private final static String XMSG_JSON_INVALID = "Bad data loaded into the tree.";
	private final static float NODE_PROPERTIES_LOAD_FACTOR = 0.75f;
	private final static String KEY_PROPERTY_NAMES = "p";
	private final static String KEY_PROPERTY_VALUES = "v";
	private final static String KEY_RESET_WALK_STRINGS = "g";
	private final static String KEY_REGEX = "r";
	private final static String KEY_META = "$";
	private final static String KEY_META_REVISION = "Rev";
	private final static String KEY_META_VERSION = "Ver";
	private final static String KEY_META_TIMESTAMP = "Utc";
	private final static String KEY_HEADERS = "h";
	private final static String KEY_HEADERS_STOCK_UAS = "sl";
	private final static String KEY_TREE = "t";
	private final static String KEY_DATA = "d";
	private final static String KEY_CHILDREN = "c";
	private final static String KEY_RESET_WALK = "g";
	public final static char JSON_DATA_TYPE_BOOLEAN = 'b';
	public final static char JSON_DATA_TYPE_INTEGER = 'i';
	public final static char JSON_DATA_TYPE_STRING = 's';

	private String metaVersion = null;
	private String metaRev = null;
	private Integer metaUtc = null;
	// default values to fall back to.
	private String[] stockUaHeaders = new String[] {
			"x-device-user-agent",
			"x-operamini-phone-ua",
			"device-stock-ua",
			"x-ucbrowser-ua",
			"x-ucbrowser-device-ua",
			"x-ucbrowser-device",
			"x-puffin-ua"
	};
	private Pattern regexes[];
	private String resetWalkStrings[];
	private Object[] propertyValues;
	private PropertyNameType propertyNames[];

	protected PropertyPool propertyPool;
	protected Tree.Node treeRoot;
	/**
	 * Raw maps from the "uar" and "cpr" keys; they stay null when those keys are absent.
	 */
	protected Map<String,Object> uaRules = null;
	protected Map<String,Object> cpRules = null;

	/**
	 * Returns the version of the JSON dataset.
	 *
	 * @return
	 */
	public String getMetaVersion() {
		return metaVersion;
	}

	/**
	 * Returns the <code>Rev</code> of the JSON dataset.
	 *
	 * @return
	 */
	public String getMetaRev() {
		return metaRev;
	}

	/**
	 * Returns a time stamp in Unix Time Stamp format that identifies when the
	 * last update to the detection tree was performed.
	 *
	 * @return
	 */
	public Integer getMetaUtc() {
		return metaUtc;
	}

	/**
	 * Returns an <code>Array</code> of headers that represent the HTTP
	 * headers that are used to detect stock user agents. If there is no data
	 * specific to upstream proxies (depending on the version of the tree) then
	 * a default set of headers will be returned.
	 *
	 * @return
	 */
	public String[] getStockUaHeaders() {
		return stockUaHeaders;
	}

	/**
	 * Returns the a regular expression pattern that is referenced of a
	 * particular offset (<code>int</code>) in the regex table.
	 *
	 * @return
	 */
	public Pattern getRegexByIndex(int index) {
		return regexes[index];
	}

	/**
	 * Returns the reset walk for a given offset (<code>int</code>) in the reset
	 * walk table.
	 *
	 * @param index
	 * @return
	 */
	public String getResetWalkByIndex(int index) {
		return resetWalkStrings[index];
	}

	/**
	 * Returns the <code>Array</code> of {@link PropertyNameType}s that are
	 * used to associate a property name and property type.<br>
	 * <br>
	 * Similar to {@link #getRegexByIndex(int)} and
	 * {@link #getResetWalkByIndex(int)} these pairs of
	 * {@link PropertyNameType}s are not referenced directly in the tree. They
	 * are instead indexed by the offsets of the properties.
	 *
	 * @return
	 */
	public PropertyNameType[] getPropertyNameTypes() {
		return propertyNames;
	}

	/**
	 * Use a known index (int) to return a {@link PropertyNameType}. The
	 * default implementation looks up the table that is created when the tree
	 * is populated. This method exists to expose that table.
	 *
	 * @param index
	 * @return
	 */
	public PropertyNameType getPropertyNameTypeByIndex(int index) {
		return propertyNames[index];
	}

	/**
	 * Use a known index (int) to return a property value from the table of
	 * property values shared amongst the nodes in the tree.
	 *
	 * @param index
	 * @return
	 */
	public Object getPropertyValueByIndex(int index) {
		return propertyValues[index];
	}

	/**
	 * Creates a new instance of {@link DetectionData}, as such the JSON data
	 * will be populated into the detection tree.
	 *
	 * @param jsonStr
	 * @throws JsonException
	 */
	public DetectionData(String jsonStr) throws JsonException {
		json = new Tokeniser(jsonStr);
		propertyPool = new PropertyPool(this);
		extract();
		// Data without a "$" object carrying "Ver" is rejected as invalid.
		if (metaVersion == null) {
			throw new JsonException(JsonException.BAD_DATA, XMSG_JSON_INVALID);
		}
	}

	private Tokeniser json;

	private void extract() throws JsonException {

		json.expect('{');

		boolean passedPropertyValues = false;
		boolean passedPropertyNames = false;
		while (true) {
			String key =  json.getString();
			json.expect(':');
			if (key.equals(KEY_META)) {
				extractMeta();
			} else if (key.equals(KEY_TREE)) {
				//save state for later...
				int position = json.getPosition();
				if (!passedPropertyValues) {
					json.find("\"" + KEY_PROPERTY_VALUES + "\":", 0);
					propertyValues = json.getObjectArray();
					passedPropertyValues = true;
				}
				if (!passedPropertyNames) {
					json.jump(position);
					json.find("\"" + KEY_PROPERTY_NAMES + "\":", 1);
					extractPropertyNameTypes();
					passedPropertyNames = true;
				}
				json.jump(position);
				treeRoot = extractNode();
			} else if (key.equals(KEY_PROPERTY_VALUES)) {
				// A table already read by the lookahead for "t" is skipped, so it is never parsed
				// twice.
				if (passedPropertyValues) {
					json.bypassObject();
				} else {
					json.expect('[');
					propertyValues = json.getObjectArray();
					passedPropertyValues = true;
				}

			} else if (key.equals(KEY_PROPERTY_NAMES)) {
				if (passedPropertyNames) {
					json.bypassObject();
				} else {
					json.expect('[');
					extractPropertyNameTypes();
					passedPropertyNames = true;
				}
			} else if (key.equals(KEY_REGEX)) {
				extractRegexes();
			} else if (key.equals(KEY_HEADERS)) {
				extractHeaders();
			} else if (key.equals(KEY_RESET_WALK)) {
				json.expect('[');
				resetWalkStrings = json.getStringArray();
			} else if (key.equals("uar")) {
				uaRules = json.getMap();
			} else if (key.equals("cpr")) {
				cpRules = json.getMap();
			} else { // ignore any uninteresting data
				json.bypassObject();
			}

			char chr = json.getCharIgnoreSpace();

			switch (chr) {
				// Reaching the end of input without a closing '}' also ends parsing.
				case '\0':
					return;
				case ',':
					continue;
				case '}':
					return;
				default:
					json.throwSyntaxError("Expected a '}' or ',' not '" + chr + "'");
			}
		}
	}

	private void extractPropertyNameTypes() throws JsonException {

		// One slot per comma plus one. Commas inside quoted names are counted too, so trailing
		// slots may stay null.
		propertyNames = new PropertyNameType[json.countChar(',', ']') + 1];
		char chr = '\0';
		for (int i = 0; true ; ) {
			chr = json.getCharIgnoreSpace();

			if (chr == ',') {
				continue;
			}

			if (chr == ']') {
				break;
			}

			if (chr != '"' && chr != '\'') {
				json.throwSyntaxError("Expected to scan '\"' or ''' but got '" + chr + "'");
			}

			// Each entry is a one-character type code followed by the name, e.g. "sModel" gives
			// type 7 and name "Model". Java evaluates arguments left to right, so the code
			// character is read before the rest of the string.
			propertyNames[i++] = new PropertyNameType(getDataTypeId(json.getChar()), json.getString(chr));
		}

	}

	/**
	 * Maps a JSON type code to the id kept in PropertyNameType.type and passed to the property
	 * pool: 'b' gives 0, 'i' gives 3, and 's' or any other code gives 7.
	 */
	public static byte getDataTypeId(char type) {
		switch (type) {
			case JSON_DATA_TYPE_BOOLEAN:
				return DataType.BOOLEAN;
			case JSON_DATA_TYPE_INTEGER:
				return DataType.INTEGER;
			default:
				return DataType.STRING;
		}
	}

	private void extractMeta() throws JsonException {
		json.expect('{');
		while (true) {
			if (json.peekIgnoreSpace() == '}') {
				json.move(1);
				break;
			}

			if (json.peekIgnoreSpace() == '\0') {
				json.throwEosError();
			}

			String key = json.getString();
			json.expect(':');

			if (key.equals(KEY_META_VERSION)) {
				metaVersion = json.getString();
				// Versions are compared as floats, e.g. "0.6" is rejected and "1.2" passes. A
				// non-numeric Ver makes Float.parseFloat throw NumberFormatException.
				if (Float.parseFloat(metaVersion) < MIN_DATA_VERSION) {
					throw new JsonException(JsonException.JSON_VERSION, XMSG_JSON_VERSION);
				}
			} else if (key.equals(KEY_META_REVISION)) {
				metaRev = json.getString();
			} else if (key.equals(KEY_META_TIMESTAMP)) {
				metaUtc = json.getInt();
			} else { // ignore any uninteresting data
				// Unknown meta entries must have string values; they are read and discarded.
				json.getString();
			}

			if (json.peekIgnoreSpace() == ',') {
				json.move(1);
			}
		}

	}

	/**
	 * Iterates over the list of regular expressions that are used to detect the
	 * user agent's hardware properties and vendor. To improve performance these
	 * regular expressions are compiled immediately to be recalled later on at
	 * runtime.
	 *
	 * @throws JsonException
	 */
	private void extractRegexes() throws JsonException {

		json.expect('{');

		final String lookup = "\"" + API_ID + "\":[";

		json.find(lookup, 0);
		// Only the list under this API_ID is compiled. find leaves the pointer two characters past
		// the '[', so stepping back one puts it on the opening quote of the first regex.
		json.move(-1);

		char chr = '\0';
		List<String> regexList = new ArrayList<String>();

		while (true) {

			regexList.add(json.getString());

			chr = json.getCharIgnoreSpace();

			switch (chr) {
				case '\0':
					json.throwEosError();
				case ',':
					continue;
				case ']':
					int len = regexList.size();
					regexes = new Pattern[len];
					for (int i = 0; i < len; i++) {
						// Compiled in list order; the indexes in each node's "r" array refer to
						// these positions.
						regexes[i] = Pattern.compile(regexList.get(i));
					}
					regexList = null;
					// jump past the rest of the regex object, so the json.getString() is not called
					json.find("}", -1);
					// find leaves the pointer one past the character after the object's closing
					// '}'; moving back one lands on the ',' or '}' that extract() reads next.
					json.move(-1);
					return;
				default:
					json.throwSyntaxError("Expected a ']' or ',' not '" + chr + "'");
			}
		}
	}

	/**
	 * Extracts out the header objects that represent the headers that are used
	 * to determine if the request was a stock user agent. The set of headers
	 * extracted will be dependent on the version of the API being used.
	 *
	 * @throws JsonException
	 */
	private void extractHeaders() throws JsonException {

		String key = null;
		json.expect('{');

		while (true) {
			switch (json.peekIgnoreSpace()) {
				case '\0':
					json.throwEosError();
				case ',':
					json.expect(',');
					continue;
				case '}':
					json.expect('}');
					return;
			}

			key = json.getString();
			json.expect(':');

			// After "sl" is read, this break leaves the while loop, not the switch above, and the
			// find below skips the rest of the headers object. Without "sl" the default list
			// stays.
			if (key.equals(KEY_HEADERS_STOCK_UAS)) {
				json.expect('[');
				stockUaHeaders = json.getStringArray();
				break;
			}
			// ignore any uninteresting data
			json.bypassObject();
		}

		// It really doesn't matter if the data is malformed here. find leaves the pointer past
		// the character after the headers' closing '}', so step back onto it for extract() to
		// read.
		json.find("}", -1);
		json.move(-1);
	}

	/**
	 * Populates the tree with the stored device property nodes in the JSON
	 * string.
	 *
	 * @return
	 * @throws JsonException
	 */
	private Tree.Node extractNode() throws JsonException {
		json.expect('{');
		Tree.Node node = new Tree.Node();

		for (char chr = 0; ; ) {
			chr = json.peekIgnoreSpace();

			if (chr == '}') {
				json.move(1);
				break;
			}
			if (chr == ',') {
				json.move(1);
			} else if (chr == '\0') {
				json.throwEosError();
			}

			String key = json.getString();
			json.expect(':');

			if (key.equals(KEY_CHILDREN)) {
				putChildren(node);
			} else if (key.equals(KEY_DATA)) {
				putProperties(node);
			} else if (key.equals(KEY_REGEX)) {
				json.expect('[');
				// Indexes into the compiled regex table.
				node.setRegexIndexes(json.getIntArray());
			} else if (key.equals(KEY_RESET_WALK)) {
				// Index into the reset-walk table read from the top-level "g" key.
				node.setResetWalk(json.getInt());
			} else { // ignore any uninteresting data
				json.bypassObject();
			}
		}

		return node;
	}

	/**
	 * Populates a node in the tree with all of the characters that trigger
	 * child nodes.
	 *
	 * @param node
	 * @throws JsonException
	 */
	private void putChildren(Tree.Node node) throws JsonException {
		json.expect('{');

		Map<Byte, Tree.Node> children = new HashMap<Byte, Tree.Node>();
		byte offset = -1;
		byte maxset = -1;

		while (true) {
			// The object must hold at least one child: getString expects a quote, so an empty
			// children object raises a syntax error.
			String key = json.getString();
			json.expect(':');

			Tree.Node child = extractNode();

			// define child nodes, for each character found in the key
			for (int i = key.length() - 1; i > 0; i--) {
				// A key longer than one character becomes a chain of single-child nodes: for "abc"
				// the result is a, then b, then c, then the parsed node, with 'a' stored in
				// children below.
				Tree.Node grandChild = child;
				child = new Tree.Node();
				Tree.Node[] passThroughChild = new Tree.Node[1];
				passThroughChild[0] = grandChild;
				child.addChildren(passThroughChild, (byte) key.charAt(i));
			}

			// define the parent child node
			byte asc = (byte) key.charAt(0);

			// Characters are narrowed to byte, so only their low eight bits take part in the
			// lookup. offset -1 also stands for "no key seen yet".
			children.put(asc, child);
			if (asc < offset || offset == -1) {
				offset = asc;
			}
			if (asc > maxset) {
				maxset = asc;
			}

			char chr = json.getChar();
			if (chr == ',') {
				continue;
			}
			if (chr == '}') {
				break;
			}

			if (json.peekIgnoreSpace(1) == '}') {
				json.move(1);

				break;
			}
		}

		// Children are stored densely from the lowest to the highest key byte. For keys 'a' (97)
		// and 'd' (100) the array has 4 slots at offset 97, and the two middle slots are null.
		Tree.Node[] array = new Tree.Node[maxset - offset + 1];
		for (Map.Entry<Byte, Tree.Node> entry : children.entrySet()) {
			array[entry.getKey() - offset] = entry.getValue();
		}

		node.addChildren(array, offset);
	}

	private void putProperties(Tree.Node node) throws JsonException {
		json.expect('{');

		// Capacity comes from the comma count: 3 commas (4 pairs) give round(3 / 0.75) + 2 = 6.
		int propertyCount = Math.round(json.countChar(',', '}') / NODE_PROPERTIES_LOAD_FACTOR) + 2;
		int lastNameOffset = 0;
		int lastValueOffset = 0;

		Map<Integer, Integer> propertiesIndex = new HashMap<Integer, Integer>(propertyCount, NODE_PROPERTIES_LOAD_FACTOR);
		Properties properties = new Properties(propertyCount, NODE_PROPERTIES_LOAD_FACTOR);

		while (true) {
			char chr = json.getCharIgnoreSpace();

			switch (chr) {
				case '\0':
					json.throwEosError();
					break;
				case ',':
					continue;
				case '}':
					node.setProperties(properties, propertiesIndex);
					return;
			}

			// Each pair is nameIndex:valueIndex. getInt skips quotes, so a quoted key such as "12"
			// reads as 12. A repeated name index replaces the earlier entry in both maps.
			lastNameOffset = json.getInt();
			json.expect(':');
			lastValueOffset = json.getInt();
			propertiesIndex.put(lastNameOffset, lastValueOffset);

			// propertyNames must already be filled, which extract() ensures before any node is
			// built.
			PropertyNameType nameType = propertyNames[lastNameOffset];

			properties.put(
					nameType.name,
					propertyPool.getProperty(
							lastValueOffset,
							nameType.type
					)
			);
		}
	}

	/**
	 * A utility class that associates the property name with its type.
	 *
	 */
	static class PropertyNameType {
		public final String name;

		public final byte type;

		/**
		 * Constructs a new instance of {@link PropertyNameType} given the type
		 * of property data and assigns the given name.
		 *
		 * @param type
		 * @param name
		 */
		public PropertyNameType(byte type, String name) {
			this.type = type;
			this.name = name;
		}
	}

	/**
	 * The <code>Tokeniser</code> class is used to extract the array data
	 * types, <code>String</code> and <code>int</code> from a JSON. The
	 * JSON does not have to be enclosed in an <code>Array</code> or
	 * sub-string, however it should be. This class does not validate the
	 * integrity of the JSON object.
	 *
	 */
	private class Tokeniser {
		private final static int DEBUG_SNAPSHOT_CHARS = 21;

		private String jsonStr;

		private int pointer;

		private int len;

		/**
		 * False while the pointer is inside a double-quoted string. getChar flips it, and
		 * countChar and bypassObject reset it to true before scanning.
		 */
		boolean quoteOut = true;

		/**
		 * Constructs a new {@link Tokeniser} instance capable of parsing a
		 * simple JSON string.
		 *
		 * @param jsonStr
		 */
		public Tokeniser(String jsonStr) {
			this.jsonStr = jsonStr;
			len = jsonStr.length();
			pointer = 0;
		}

		/**
		 * When triggered this {@link Tokeniser} will throw a
		 * {@link JsonException} based on the message <code>String</code>
		 * provided.
		 *
		 * @param message
		 * @throws JsonException
		 */
		public void throwSyntaxError(String message) throws JsonException {
			throw new JsonException(JsonException.BAD_DATA, message + getSnapshot());
		}

		/**
		 * Throws an error when the end of the string was visited unexpectedly.
		 *
		 * @throws JsonException
		 */
		public void throwEosError() throws JsonException {
			throwSyntaxError("Reached end of string but was not expecting to.");
		}

		/**
		 * Composes a debug snap shot of the JSON object at the current stream
		 * pointer.
		 *
		 * @return
		 */
		private String getSnapshot() {
			StringBuilder sb = new StringBuilder();

			sb.append("\n> > > > Tokeniser debug\n ");
			String posPointer = "";

			// get string before pointer
			for (int i = (pointer < DEBUG_SNAPSHOT_CHARS ? 0 : pointer - DEBUG_SNAPSHOT_CHARS), j = 0; j < DEBUG_SNAPSHOT_CHARS && i < pointer; i++, j++) {
				sb.append(jsonStr.charAt(i));
				posPointer += " ";
			}

			// get string after pointer
			for (int i = pointer, j = 0; i < len && j < DEBUG_SNAPSHOT_CHARS; i++, j++) {
				sb.append(jsonStr.charAt(i));
			}

			sb.append("\n" + posPointer + "^ @ " + pointer);
			sb.append("\n< < <");

			return sb.toString();
		}

		/**
		 * Prints out a snap shot of the current {@link Tokeniser}. Use when
		 * debugging.
		 */
		public void printSnapshot() {
			System.out.println(getSnapshot());
		}

		/**
		 * Returns <code>true</code> if the end of the string buffer has been
		 * reached.
		 *
		 * @return
		 */
		public boolean eos() {
			return pointer >= len;
		}

		/**
		 * Checks to see whether the next character equals <i>EXPECTED_CHAR</i>,
		 * if not then an exception is thrown.
		 *
		 * @param expectedChr
		 * @throws JsonException
		 */
		public void expect(char expectedChr) throws JsonException {
			char chr = getCharIgnoreSpace();
			if (chr != expectedChr) {
				throwSyntaxError("Expected to scan '" + expectedChr + "' but got '" + chr + "'");
			}
		}

		/**
		 * Counts the occurrences of <i>observedChr</i> from the current
		 * position up to the terminating character <i>TERMINATOR_CHR</i>.
		 *
		 * @param observedChr
		 * @param terminatorChr
		 * @return
		 * @throws JsonException
		 */
		private int countChar(char observedChr, char terminatorChr) throws JsonException {
			// Scans ahead without consuming: the pointer is restored at the end. A terminator
			// inside quotes does not stop the scan, but every observed character is counted,
			// quoted or not.
			int positionStart = pointer, count = 0;
			char chr = '\0';

			quoteOut = true;

			do {
				chr = getCharIgnoreSpace();
				if (chr == '\0') {
					throwEosError();
				}
				if (chr == observedChr) {
					count++;
				}
			} while (chr != terminatorChr || !quoteOut);

			pointer = positionStart;

			return count;
		}

		/**
		 * Returns the <code>char</code> at the current stream position.
		 *
		 * @return
		 */
		public char getChar() {
			if (eos()) {
				return '\0';
			}

			char chr = jsonStr.charAt(pointer++);

			// turn ON/OFF scan-out of quote
			if (chr == '"' && (pointer < 3 || peek(-3) == '\\' || peek(-2) != '\\')) {
				quoteOut = !quoteOut;
			}

			return chr;
		}

		/**
		 * Gets the next character in the stream excluding whitespace.
		 *
		 * @return
		 */
		public char getCharIgnoreSpace() {
			char chr;
			do {
				chr = getChar();
			} while (Character.isWhitespace(chr) && chr != '\0');
			return chr;
		}

		/**
		 * Returns the character without iterating over it and affecting the
		 * buffer pointer.
		 *
		 * @return
		 */
		public char peek() {
			return pointer >= len ? '\0' : jsonStr.charAt(pointer);
		}

		/**
		 * Peeks ahead <i>OFFSET</i> characters and returns the character at
		 * that location without affecting the buffer position.
		 *
		 * @param offset
		 * @return
		 */
		public char peek(int offset) {
			int i = pointer + offset;
			return i >= len ? '\0' : jsonStr.charAt(i);
		}

		/**
		 * Peeks ahead <i>OFFSET</i> characters and returns the next
		 * character that is not a space without triggering an end of string
		 * exception or affecting the buffer position.
		 *
		 * @param offset
		 * @return
		 */
		public char peekIgnoreSpace(int offset) {
			char chr = peek(offset);
			// Negative offsets walk backwards and positive ones forwards until a non-space
			// character is found; past the end the result is '\0'.
			return Character.isWhitespace(chr) ? peekIgnoreSpace(offset > 0 ? ++offset : --offset) : chr;
		}

		/**
		 * Peeks ahead and returns the next character that is not a white spaces
		 * character without triggering an end of string exception or affecting
		 * the buffer position.
		 *
		 * @return
		 */
		public char peekIgnoreSpace() {
			char chr = peek();
			return Character.isWhitespace(chr) ? peekIgnoreSpace(1) : chr;
		}

		/**
		 * Moves the pointer by <i>OFFSET</i> characters relative to the
		 * current position.
		 *
		 * @param offset
		 * @throws JsonException
		 */
		public void move(int offset) throws JsonException {
			// Targets must lie within [0, len). Unlike getChar, which returns '\0' at the end,
			// moving past the end throws.
			int i = pointer + offset;
			if (i >= len) {
				throwSyntaxError("Can not move pass the end of string");
			}
			if (i < 0) {
				throwSyntaxError("Can not move to a location less than 0");
			}
			pointer = i;
		}

		/**
		 * Jumps to a position in the string <i>position</i>. If the position
		 * supplied is greater than the length of the buffer then an error is
		 * thrown.
		 *
		 * @param position
		 * @throws JsonException
		 */
		public void jump(int position) throws JsonException {
			if (position >= len) {
				throwSyntaxError("Can not move pass the end of string");
			}
			pointer = position;
		}

		/**
		 * Gets the current position in the buffer.
		 *
		 * @return
		 */
		public int getPosition() {
			return pointer;
		}

		/**
		 * Jumps to the first occurrence of the supplied <i>LOOKUP</i>
		 * <code>String</code> in the current scope and advances the buffer
		 * pointer past that point in the string. If the <i>LOOKUP</i> key is
		 * not found then the position remains, otherwise the position is set to
		 * the end of the <i>LOOKUP</i> key.
		 *
		 * @param lookup
		 * @param depth
		 * @return whether the key was found or not.
		 */
		public boolean find(String lookup, int depth) {
			int startPosition = pointer, position, lookupLen = lookup.length(), level = 0;
			char chr;

			while (true) {
				chr = getCharIgnoreSpace();
				switch (chr) {
					case '\0':
						// When there is no match, the pointer is restored and false is returned.
						pointer = startPosition;
						return false;
					case '{':
						// An opening brace raises the level only after a key's ':', a '[' or a ','. A
						// closing brace lowers it only when the next non-space character is '}',
						// ',', ']' or the end of input.
						if (peekIgnoreSpace(-2) == ':' && peekIgnoreSpace(-3) == '"' || peekIgnoreSpace(-2) == '['
								|| peekIgnoreSpace(-2) == ',') {
							level++;
						}
						continue;
					case '}':
						char nextChr = peekIgnoreSpace();
						if (nextChr == '}' || nextChr == ',' || nextChr == ']' || nextChr == '\0') {
							level--;
						}
						break;
				}

				// Matches are tried only at a level no deeper than depth.
				if (level > depth) {
					continue;
				}

				for (position = 0; position < lookupLen && lookup.charAt(position) == chr; position++) {
					if ((chr = getChar()) == '\0') {
						pointer = startPosition;
						return false;
					}
				}

				if (position == lookupLen) {
					return true;
				}
			}
		}

		/**
		 * Bypasses the next <code>Array</code> or <code>Object</code>,
		 * adjusting the buffer pointer accordingly. Ensures that start and end
		 * <code>char</code>s match as expected.
		 *
		 * @throws JsonException
		 */
		public void bypassObject() throws JsonException {
			char openChr = getCharIgnoreSpace(), stopChr = '\0', chr = openChr;
			quoteOut = true;

			switch (openChr) {
				case '[':
					stopChr = ']';
					break;
				case '(':
					stopChr = ')';
					break;
				case '{':
					stopChr = '}';
					break;
				default:
					throwSyntaxError("Expected an Object or Array but got '" + openChr + "'");
					break;
			}

			// find the position of the stop character
			for (int level = 0; chr != '\0'; ) {
				chr = getCharIgnoreSpace();

				if (quoteOut) {
					if (chr == openChr) {
						if (peekIgnoreSpace(-2) == ':') {
							level++;
						}
					} else if (chr == stopChr) {
						if (--level < 0) {
							return;
						}
					}
				}
			}
		}

		/**
		 * Gets a substring from the current position of the input that is
		 * <i>LENGTH</i> characters long..
		 *
		 * @param length
		 * @return
		 * @throws JsonException
		 */
		public String getString(int length) throws JsonException {
			int start = pointer;
			int end = start + length;

			// An end equal to len is also rejected, so the substring can never include the last
			// character of the input.
			if (end >= len) {
				throwSyntaxError("Substring bounds error");
			}

			pointer += length;
			return jsonStr.substring(start, end);
		}

		/**
		 * Returns the <code>String</code> up until excluding the next QUOTE
		 * (") character.
		 *
		 * @return
		 * @throws JsonException
		 */
		public String getString() throws JsonException {
			expect('"');
			return getString('"');
		}

		/**
		 * Returns the <code>String</code> up until excluding the <i>QUOTE</i>
		 * character.
		 *
		 * @param quote character to scans to and then stop
		 * @return
		 * @throws JsonException thrown when the string data is not syntactically correct
		 */
		public String getString(char quote) throws JsonException {
			StringBuilder sb = new StringBuilder();
			char chr;

			while (true) {
				switch (chr = getChar()) {
					case '\0':
					// A raw line break inside a string is an error.
					case '\n':
					case '\r':
						throwSyntaxError("Unterminated string");
					case '\\':
						break;
					default:
						if (chr == quote) {
							return sb.toString();
						}
						sb.append(chr);
						continue;
				}
				// handle escape char
				chr = getChar();
				// an escaped backslash is kept as is
				if (peek(-1) == '\\') {
					sb.append(chr);
					continue;
				}

				switch (chr) {
					case 'b':
						sb.append('\b');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'n':
						sb.append('\n');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 'u':
						sb.append((char) Integer.parseInt(getString(4), 16));
						break;
					case 'x':
						sb.append((char) Integer.parseInt(getString(2), 16));
						break;
					default:
						sb.append(chr);
						break;
				}
			}
		}

		/**
		 * Returns an integer from the stream.
		 *
		 * @return
		 * @throws JsonException
		 */
		public int getInt() throws JsonException {
			// Digits are summed as a fraction and scaled back at the terminator. For "42,": 4 adds
			// 0.04 (div 2), 2 adds 0.002 (div 3), then three multiplications by ten give 42.0,
			// which Math.round turns into 42. Quotes are skipped, so a quoted "42" reads as 42
			// too.
			double value = 0, digit;
			int i, div = 1;
			boolean neg = false;

			char chr;
			for (; ; ) {
				switch (chr = getCharIgnoreSpace()) {
					case '\0':
						throwEosError();
					case '"':
						continue;
					case '.':
						throwSyntaxError("Found '.' in an int value.");
					case ']':
					case '}':
					case ':':
					case ',':
						// Step back so the caller still sees the terminator.
						move(-1);
						for (i = 0; i < div; i++) {
							value *= 10;
						}
						if (neg) {
							value *= -1;
						}
						return (int) Math.round(value);
				}

				if (chr < '0' || chr > '9') {
					// A '-' counts only before the first digit; other non-digits there are
					// ignored, and after a digit they raise a syntax error.
					if (div == 1) {
						if (chr == '-') {
							neg = true;
						}
					} else {
						throwSyntaxError("Expected a digit but got '" + chr + "'");
					}
				} else {
					digit = chr - '0';

					div++;
					for (i = 0; i < div; i++) {
						digit /= 10;
					}

					value += digit;
				}
			}


		}

		/**
		 * Returns an object of indeterminate type from the input: <code>String</code>,
		 * <code>int</code>, a <i>Map</i> or a <i>Array</i>.
		 *
		 * @return
		 * @throws JsonException
		 */
		public Object getObject() throws JsonException {
			char chr = getCharIgnoreSpace();

			switch (chr) {
				case '(':
				case '[':
					move(-1);
					return getList();
				case '{':
					move(-1);
					return getMap();
				case '"':
				case '\'':
					return getString(chr);
			}

			if ((chr >= '0' && chr <= '9') || chr == '-' || chr == '+') {
				int position = pointer;
				move(-1);
				try {
					return getInt();
				} catch (JsonException x) {
					// Restore to just after the first character, which chr still holds, so a token
					// such as "1a" falls back to a bare word.
					pointer = position;
				}
			}

			StringBuilder sb = new StringBuilder();
			while (true) {
				switch (chr) {
					case ',':
					case ']':
					case '}':
					case '/':
					case '\\':
					case ':':
					case '"':
					case '[':
					case '{':
					case ';':
					case '=':
					case '#':
						break;
					default:
						if (chr >= ' ') {
							sb.append(chr);
						} else {
							break;
						}
						chr = getChar();
						continue;
				}
				break;
			}
			move(-1);

			String str = sb.toString();

			if (str.equals("")) {
				throwSyntaxError("Missing value");
			}

			// Bare words are matched case-insensitively, and "null" gives a Java null value.
			if (str.equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			}

			if (str.equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			}

			if (str.equalsIgnoreCase("null")) {
				return null;
			}

			return str;
		}

		/**
		 * Returns an <code>Array</code> of <code>int</code>s from the
		 * string.
		 *
		 * @return
		 * @throws JsonException
		 */
		public int[] getIntArray() throws JsonException {
			// An empty "[]" yields an empty array.
			if (peekIgnoreSpace() == ']') {
				expect(']');
				return new int[0];
			}
			int[] array = new int[countChar(',', ']') + 1];
			char chr = '\0';
			int i = 0;
			for (; chr != ']'; ) {
				array[i++] = getInt();

				chr = getCharIgnoreSpace();
				if (chr != ',' && chr != ']' && chr != '"' && chr != '\'') {
					throwSyntaxError("Expected to scan '\"' or ''' or ',' or ']' but got '" + chr + "'");
				}
			}

			return array;
		}

		/**
		 * Returns an <code>Array</code> of <code>String</code>s from the
		 * string.
		 *
		 * @return
		 * @throws JsonException
		 */
		public String[] getStringArray() throws JsonException {
			// An empty "[]" yields a one-element array holding null.
			String[] array = new String[countChar(',', ']') + 1];
			char chr = '\0';
			int i = 0;
			while (true) {
				chr = getCharIgnoreSpace();

				if (chr == ',') {
					continue;
				}

				if (chr == ']') {
					break;
				}

				if (chr != '"' && chr != '\'') {
					throwSyntaxError("Expected to scan '\"' or ''' but got '" + chr + "'");
				}

				array[i++] = getString(chr);
			}
			return array;
		}

		/**
		 * Returns an <code>Array</code> of <code>Object</code>s from the
		 * string.
		 *
		 * @return
		 * @throws JsonException
		 */
		public Object[] getObjectArray() throws JsonException {
			// An empty "[]" yields a one-element array holding null.
			Object[] array = new Object[countChar(',', ']') + 1];
			char chr = '\0';
			int i = 0;
			while (true) {
				chr = getCharIgnoreSpace();

				if (chr == ',') {
					continue;
				}

				if (chr == ']') {
					break;
				}

				if (chr != '"' && chr != '\'') {
					move(-1);
					array[i++] = getInt();
				} else {
					array[i++] = getString(chr);
				}

			}
			return array;
		}

		/**
		 * Returns a <code>Map</code> containing all the <code>key:value</code>
		 * pairs in the string.
		 *
		 * @return a <code>Map</code> filled with the <code>String</code> content
		 * @throws JsonException thrown when the string data is not syntactically correct
		 */
		public Map getMap() throws JsonException {
			Map map = new HashMap(100, 1);
			char chr = getCharIgnoreSpace();

			if (chr != '{') {
				throwSyntaxError("A JSON Object must start with '{' not '" + chr + "'");
			}

			// check to see if the object is empty?
			if (getChar() == '}') {
				return map;
			}
			move(-1);

			while (true) {

				String str = getString();
				expect(':');
				Object value = getObject();
				map.put(str, value);

				switch (chr = getCharIgnoreSpace()) {
					case '\0':
						throwEosError();
					case ',':
						if (peekIgnoreSpace() != '}') {
							continue;
						}

						// A trailing comma before '}' is accepted: the pointer steps over the '}'
						// and falls through to return.
						move(1);
					case '}':
						return map;
				}

				throwSyntaxError("Expected a ',' or '}' not '" + chr + "'");
			}
		}

		/**
		 * Returns a <code>List</code> made up of <i>objects</i> of indefinite
		 * type.
		 *
		 * @return
		 * @throws JsonException
		 */
		public List getList() throws JsonException {
			List list = new ArrayList();
			char chr = getCharIgnoreSpace();

			if (chr != '[') {
				throwSyntaxError("A JSON Array must start with '[' not '" + chr + "'");
			}

			// check to see if the array is empty?
			if (getCharIgnoreSpace() == ']') {
				return list;
			}
			move(-1);

			while (true) {
				// An empty slot, as in the middle of "[1,,2]", becomes null.
				list.add(peekIgnoreSpace() == ',' ? null : getObject());

				switch (chr = getCharIgnoreSpace()) {
					case '\0':
						throwEosError();
					case ',':
						if (peekIgnoreSpace() != ']') {
							continue;
						}

						move(1);
					case ']':
						return list;
				}

				throwSyntaxError("Expected a ',' or ']' not a '" + chr + "'");
			}
		}

	}
}
