package com.ibm.xtq.xslt.xylem.types;

import com.ibm.xylem.Module;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.CompoundType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;

/**
 * The SAX events of the xslt1 runtime module: the data type SAXEvent (defined in the module's
 * text, com/ibm/xtq/xslt/runtime/v1/xsltcxml11.xylem) and the stream of its values, which is how
 * result-tree fragments and text are passed between instructions.
 */
public final class SAXEventsLibrary {
    private static final StreamType s_saxEventStream = new StreamType(new NamedType("SAXEvent"));

    private SAXEventsLibrary() {
    }

    /** @return the type SAXEvent[] */
    public static StreamType getSAXEventStream() {
        return s_saxEventStream;
    }

    /**
     * @return the constructor addText (field text, a char stream) of the module's SAXEvent
     *         data type
     */
    public static AbstractDataType.Constructor getAddText(Module module) {
        CompoundType type = module.lookupCompoundType("SAXEvent");
        if (type instanceof AbstractDataType) {
            AbstractDataType.Constructor[] constructors = ((AbstractDataType) type).m_constructors;
            for (int i = 0; i < constructors.length; i++) {
                if (constructors[i].getName().equals("addText")) {
                    return constructors[i];
                }
            }
        }
        throw new IllegalStateException("module " + module.getName()
                + " has no data type SAXEvent with the constructor addText: import com/ibm/xtq/xslt/runtime/v1/xsltcxml11");
    }
}
