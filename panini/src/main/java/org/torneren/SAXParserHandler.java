package org.torneren;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.LexicalHandler;

/*------------------------------------------------------------------------------------------------
 * A SAX handler of this project: content, error and lexical handler in one type.
 */
public interface SAXParserHandler extends ContentHandler, ErrorHandler, LexicalHandler
{
}
