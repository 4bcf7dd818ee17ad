/*
 * Registers six singleton XSLT types with the parser, each under the name that the type's own
 * prettyPrint returns, so type names in parsed text resolve to these shared instances.
 */
package com.ibm.xtq.xslt.xylem.parser;

import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.xylem.types.CurrentNodeListFilterType;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.NodeCounterType;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.XPathDataType;
import com.ibm.xylem.parser.Parser;

/**
 * The names of the XSLT types, as they print themselves.
 */
public class TypeHandler {

    public void registerTypes(Parser parser) {
        // Each key comes from prettyPrint, so the name the parser accepts always matches the name
        // the type prints, and renaming a type changes what parsed text must say.
        parser.registerType(CursorType.s_cursorType.prettyPrint(), CursorType.s_cursorType);
        parser.registerType(QNameType.s_qnameType.prettyPrint(), QNameType.s_qnameType);
        parser.registerType(XPathDataType.s_xpathDataType.prettyPrint(), XPathDataType.s_xpathDataType);
        parser.registerType(CurrentNodeListFilterType.s_currentNodeListFilterType.prettyPrint(),
                CurrentNodeListFilterType.s_currentNodeListFilterType);
        parser.registerType(NodeCounterType.s_nodeCounterType.prettyPrint(), NodeCounterType.s_nodeCounterType);
        parser.registerType(XSLTObjectType.s_xsltObjectType.prettyPrint(), XSLTObjectType.s_xsltObjectType);
    }
}
