package com.novell.nds.dirxml.driver;

import com.novell.xml.dom.DocumentFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A converter for delimited text.
 * Converts between XML and delimited text which conforms to the following
 * informal rules.
 * Comma or tab can be used as a field delimiter.
 * Each record is contained on one line, except where a quoted field contains line breaks.
 * An optional header row can be used by setting the boolean parameter of the constructor.
 * The field delimiter may appear within fields if the field is quoted with double-quotes (").
 * The double-quote character may be retained as data within fields by doubling double-quotes
 * ("" just as is done in SQL) so that field boundary double-quotes are distinguished from data double-quotes.
 */
public class DelimitedText {

	public static final char FIELD_DELIMITER_COMMA = ',';
	public static final char FIELD_DELIMITER_TAB = '\t';
	public static final char FIELD_DELIMITER_DEFAULT = FIELD_DELIMITER_COMMA;
	public static final char FIELD_QUOTE = '"';

	/**
	 * Root element name for a document representing a delimited text file
	 */
	public static final String ROOT_ELEMENT = "delimited-text";

	/**
	 * Header element name
	 */
	public static final String HEADER_ELEMENT = "header";

	/**
	 * Field name element name
	 */
	public static final String FIELD_NAME_ELEMENT = "field-name";

	/**
	 * Record element name
	 */
	public static final String RECORD_ELEMENT = "record";

	/**
	 * Field element name
	 */
	public static final String FIELD_ELEMENT = "field";

	/**
	 * Field name attribute name
	 */
	public static final String FIELD_NAME_ATTR = "name";

	/**
	 * Used both to split fields when reading and to join and quote them when writing.
	 */
	protected char fieldDelimiter;

	/**
	 * User supplied column names
	 */
	protected String[] columnNames;

	/**
	 * User specified that there is a header row with field name strings in it.
	 */
	protected boolean hasHeaderRow;

	/**
	 * Default constructor.
	 * Use comma as field delimiter.
	 * Do not use a header row.
	 * No column names are used.
	 */
	public DelimitedText() {
		fieldDelimiter = FIELD_DELIMITER_DEFAULT;
		columnNames = null;
		hasHeaderRow = false;
	}

	/**
	 * Constructor that uses a field delimiter of the caller's choice.
	 * Do not use a header row.
	 * No column names are used.
	 *
	 * @param	fieldDelimiter	The character the caller has chosen to use as the field delimiter.
	 */
	public DelimitedText(char fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
		columnNames = null;
		hasHeaderRow = false;
	}

	/**
	 * Constructor that uses a field delimiter of the caller's choice and
	 * allows the caller to specify whether the data includes an optional
	 * header row.
	 * If a header row is used, column names will be the values in the header row.
	 *
	 * @param	fieldDelimiter	The character the caller has chosen to use as the field delimiter.
	 * @param	hasHeaderRow		When true, a header row is used.
	 */
	public DelimitedText(char fieldDelimiter, boolean hasHeaderRow) {
		this.fieldDelimiter = fieldDelimiter;
		columnNames = null;
		this.hasHeaderRow = hasHeaderRow;
	}

	/**
	 * Constructor that uses a field delimiter of the caller's choice and a
	 * set of column names.  Note that the presence of column names (even an empty set)
	 * means that there is no header row.
	 *
	 * @param	fieldDelimiter	The character the caller has chosen to use as the field delimiter.
	 * @param	columnNames		Unique column names to be used to label all external data columns.
	 */
	public DelimitedText(char fieldDelimiter, String[] columnNames) {
		this.fieldDelimiter = fieldDelimiter;
		// Names label fields by position, so a record with more fields than names leaves the extra
		// fields unnamed.
		this.columnNames = columnNames;
		hasHeaderRow = false;
	}

	/**
	 * Convert an XML document representing delimited text to the equivalent text and write it out.
	 * Field and record delimiters match those in the document representation.
	 * Fields containing delimiters are quoted and internal quotes are doubled.
	 *
	 * @param	textDoc			Document containing XML nodes that represent a delimited text document
	 * @param	stream			Where to write.
	 */
	public void convertFromXML(Document textDoc, BufferedWriter stream) throws IOException, DOMException {
		// Only element children of the root become lines, so whitespace text between records is
		// skipped.
		Element root = textDoc.getDocumentElement();
		NodeList recordList;
		recordList = root.getChildNodes();
		// writeField casts each child of a field to Text, so any other node type surfaces here as
		// ClassCastException and is reported as IOException.
		try {
			for (int i=0; i < recordList.getLength(); ++i) {
				Node n = recordList.item(i);
				if (n instanceof Element) {
					writeRecord((Element) n, stream);
				}
			}
		} catch(ClassCastException e) {throw new IOException();}
	}

	/**
	 * Convert an XML document representing delimited text to the equivalent text and write it out.
	 * Field and record delimiters match those in the document representation.
	 * Fields containing delimiters are quoted and internal quotes are doubled.
	 *
	 * @param	textDoc			Document containing XML nodes that represent a delimited text document
	 * @param	stream			Where to write.
	 */
	public void convertFromXML(Document textDoc, OutputStream stream) throws IOException, DOMException {
		// OutputStreamWriter uses the platform default encoding.
		convertFromXML(textDoc, new OutputStreamWriter(stream));
	}

	/**
	 * Convert an XML document representing delimited text to the equivalent text and write it out.
	 * Field and record delimiters match those in the document representation.
	 * Fields containing delimiters are quoted and internal quotes are doubled.
	 *
	 * @param	textDoc			Document containing XML nodes that represent a delimited text document
	 * @param	stream			Where to write.
	 */
	public void convertFromXML(Document textDoc, Writer stream) throws IOException, DOMException {
		BufferedWriter bufStream = new BufferedWriter(stream);
		convertFromXML(textDoc, bufStream);
		// The flush is required because output still held in the BufferedWriter would not reach
		// the underlying writer.
		bufStream.flush();
	}

	/**
	 * Convert an XML document representing delimited text to the equivalent text and write it to
	 * a file.
	 * Field and record delimiters match those in the document representation.
	 * Fields containing delimiters are quoted and internal quotes are doubled.
	 *
	 * @param	textDoc			Document containing XML nodes that represent a delimited text document
	 * @param	fileName		Where to write.
	 */
	public void convertFromXML(Document textDoc, String fileName) throws IOException, DOMException {
		try (FileOutputStream stream = new FileOutputStream(fileName)) {
			convertFromXML(textDoc, stream);
		}
	}

	/**
	 * Convert delimited text to an XML representation and return that document.
	 * Header, record and field element names are derived from the constants in this class.
	 * If a header row is used, its values become field-name elements of a header element
	 * and name the fields of each record; otherwise the column names given to the
	 * constructor, if any, name the fields.
	 *
	 * @param	stream			Where to read.
	 *
	 * @return					The XML document.
	 */
	public Document convertToXML(BufferedReader stream) throws IOException, DOMException {
		Document destDoc = DocumentFactory.newDocument();
		Element root = destDoc.createElement(ROOT_ELEMENT);
		destDoc.appendChild(root);
		String strings[];
		String fields[];
		Element record = null;
		int columnCount = 0;

		// If there are column names get them and write them out
		// and how many there were which we will reuse later.
		if (hasHeaderRow) {
			strings = readRecord(stream);
			// Empty input has no header row and gives a document with no records.
			if (strings == null) {
				return destDoc;
			}
			// The header's field count fixes how many fields of each later record receive a name
			// attribute.
			columnCount = strings.length;
			record = destDoc.createElement(HEADER_ELEMENT);
			root.appendChild(record);
			for (int i = 0; i < strings.length; ++i) {
				Element fName = destDoc.createElement(FIELD_NAME_ELEMENT);
				record.appendChild(fName);
				fName.appendChild(destDoc.createTextNode(strings[i]));
			}
		} else {
			strings = columnNames;		// May be null.
			if (strings != null) {
				columnCount = strings.length;
			}
		}

		// While there are records write them out.
		while (true) {
			// A null result means end of input. An empty line still yields a record element, with
			// no fields.
			fields = readRecord(stream);
			if (fields == null) break;

			record = destDoc.createElement(RECORD_ELEMENT);
			root.appendChild(record);
			for (int i=0; i < fields.length; ++i) {
				Element field = destDoc.createElement(FIELD_ELEMENT);
				record.appendChild(field);
				// With names a,b the record x,y,z gives x and y names and leaves z unnamed.
				if (i < columnCount) {
					field.setAttribute(FIELD_NAME_ATTR, strings[i]);
				}
				// Write the data from the delimited text file
				field.appendChild(destDoc.createTextNode(fields[i]));
			}
		}
		return destDoc;
	}

	/**
	 * Read delimited text from the input and return its XML representation.
	 *
	 * @param	stream		The input.
	 *
	 * @return				The XML document.
	 */
	public Document convertToXML(InputStream stream) throws IOException, DOMException {
		// InputStreamReader uses the platform default encoding.
		return convertToXML(new InputStreamReader(stream));
	}

	/**
	 * Read delimited text from the input and return its XML representation.
	 *
	 * @param	stream		The input.
	 *
	 * @return				The XML document.
	 */
	public Document convertToXML(Reader stream) throws IOException, DOMException {
		return convertToXML(new BufferedReader(stream));
	}

	/**
	 * Read delimited text from the named file and return its XML representation.
	 *
	 * @param	fileName	Where to read.
	 *
	 * @return				The XML document.
	 */
	public Document convertToXML(String fileName) throws IOException, DOMException {
		try (FileInputStream stream = new FileInputStream(fileName)) {
			return convertToXML(stream);
		}
	}

	/**
	 * Construct a quoted field from the given text string.
	 * Ensure field delimiters, quotes and unusual characters such as "\n" are not
	 * unprotected.
	 * Return the results in a string.
	 *
	 * @param	field		The original text string.
	 *
	 * @return				The quoted string.
	 */
	protected String quoteIfNeeded(String field) {
		// A field with no quote, delimiter or line feed is written unchanged and unquoted.
		if (field.indexOf(FIELD_QUOTE) == -1
			&& field.indexOf(fieldDelimiter) == -1
			&& field.indexOf("\n") == -1) {
			return field;
		}
		String newString = String.valueOf(FIELD_QUOTE);
		int fieldIndex = 0;
		int quoteIndex;
		// Each data quote is doubled. Example: a"b becomes "a""b".
		while ((quoteIndex = field.indexOf(FIELD_QUOTE,fieldIndex)) != -1) {
			newString += field.substring(fieldIndex, quoteIndex+1);
			newString += FIELD_QUOTE;
			fieldIndex = quoteIndex + 1;
		}
		// Appends the text after the last quote, or the whole field when it has no quote.
		if (fieldIndex < field.length()) {
			newString += field.substring(fieldIndex);
		}
		newString += FIELD_QUOTE;
		return newString;
	}

	/**
	 * Read and quote-parse a record into an array of strings and return the address of the array.
	 *
	 * @param	stream				The input stream.
	 *
	 * @return						The array address or null if EOF with no data.
	 *
	 * @exception IOException		Data was incorrectly endquoted
	 */
	protected String[] readRecord(BufferedReader stream) throws IOException {
		// readLine strips the line terminator, so a quoted field spanning lines is rejoined with
		// "\n".
		String line = stream.readLine();
		if (line == null) return null;
		Vector fields = new Vector();
		int lineLen = line.length();
		int startOfField = 0;
		// The loop ends once startOfField passes the last character. An empty line yields zero
		// fields, and the empty field after a trailing delimiter is added after the loop. Example:
		// a,,b, gives a, empty, b, empty.
		while (startOfField < lineLen) {
			String word = "";
			// A quote marks a quoted field only as its first character; anywhere else it is plain
			// data.
			int endOfField = startOfField;

			// Is the field quoted?
			if (line.charAt(startOfField)==FIELD_QUOTE) {
				// Pick up the data following the leading quote through to the next trailing quote
				int dataStart = startOfField + 1;
				int dataEnd = dataStart;
				while (true) {
					if (dataEnd < lineLen) {
						// Finds the next quote from the current scan position.
						dataEnd = line.indexOf(FIELD_QUOTE, dataEnd);
					} else {
						dataEnd = -1;
					}
					if (dataEnd != -1) {
						// A quote closes the field when it ends the line or is not followed by a
						// second quote.
						if (dataEnd == lineLen - 1 || line.charAt(dataEnd+1) != FIELD_QUOTE) {
							break;
						} else {
							// Condense quote pairs as we go
							word += line.substring(dataStart,dataEnd+1);
							// Example: for "a""b" this keeps a plus one quote, then resumes
							// scanning at b.
							dataStart = dataEnd + 2;
							dataEnd = dataStart;
						}
					} else {
						// We saw a beginning quote but not ending quote, read another line
						// The field has a new-line inside of it
						word += line.substring(dataStart,lineLen);
						word += "\n";
						line = stream.readLine();
						// End of input before the closing quote is an error.
						if (line == null) throw new EOFException();
						lineLen = line.length();
						dataStart = 0;
						dataEnd = dataStart;
					}
				}
				// The closing quote must be followed by the delimiter or the line end. Example:
				// "ab"x raises IOException.
				if (dataEnd == lineLen - 1 || line.charAt(dataEnd+1) == fieldDelimiter) {
					// Incorporate the last field segment
					word += line.substring(dataStart,dataEnd);
					endOfField = dataEnd + 1;	// The quote produces the + 1
					// When the closing quote ends the line, this goes past lineLen and ends the
					// loop.
					startOfField = dataEnd + 2;	// The quote and delimiter produce the + 2
				} else {
					throw new IOException();
				}

			// The field is not quoted; calculate field length on this line
			} else {
				endOfField = line.indexOf(fieldDelimiter,startOfField);
				if (endOfField == -1) {
					// The line must end with this field
					endOfField = lineLen;
				}
				// Two adjacent delimiters give an empty field.
				if (startOfField != endOfField) {
					word += line.substring(startOfField,endOfField);
				}
				// After the last field this reaches lineLen + 1, which ends the loop.
				startOfField = endOfField + 1;		// The delimiter produces the + 1
			}
			fields.addElement(word);
		}
		// If a line ends with a delimiter, an empty field follows it
		if ((lineLen > 0) && (line.charAt(lineLen-1) == fieldDelimiter)) fields.addElement("");
		String records[] = new String[fields.size()];
		fields.copyInto(records);
		return records;
	}

	/**
	 * Write the text of a field element, quoted if needed.
	 *
	 * @param	e					The Element
	 * @param	stream				Where to put the field
	 *
	 * @exception IOException		If the element is not a field or field-name element
	 */
	protected void writeField(Element e, BufferedWriter stream) throws IOException, DOMException {
		// The literals match FIELD_ELEMENT and FIELD_NAME_ELEMENT.
		if (e.getNodeName().equals("field") || e.getNodeName().equals("field-name")) {
			NodeList fnode = e.getChildNodes();
			String out = "";
			for (int i=0; i < fnode.getLength(); ++i) {
				// Child text is concatenated, so an element with no children writes an empty
				// field.
				Text n = (Text)fnode.item(i);
				out += n.getData();
			}
			stream.write(quoteIfNeeded(out));
		} else {throw new IOException();}
	}

	/**
	 * Write a line of quoted fields from an Element's subelements.
	 *
	 * @param	e					The Element
	 * @param	stream				Where to put the line
	 *
	 * @exception IOException		If the element is not a record or header element, or a field cannot be written
	 */
	protected void writeRecord(Element e, BufferedWriter stream) throws IOException, DOMException {
		if (e.getNodeName().equals("record") || e.getNodeName().equals("header")) {
			NodeList fnode = e.getChildNodes();
			boolean isFirst = true;
			for (int i=0; i < fnode.getLength(); ++i) {
				Node n = fnode.item(i);
				if (n instanceof Element) {
					// The delimiter goes only between element children, so N fields give N - 1
					// delimiters. Non-element children are skipped.
					if (!isFirst) {stream.write(fieldDelimiter);}
					else {isFirst = false;}
					writeField((Element) n, stream);
				}
			}
			// newLine writes the platform line separator. readLine accepts LF, CR or CRLF when the
			// text is read back.
			stream.newLine();
		} else {throw new IOException();}
	}
}
