/*
 * Helpers for reading DOM replies: a resolver that feeds empty input for any external entity, and
 * lookups of a direct child by name and of an element's own text.
 */
package com.ellatra.yupooj.utils;

import java.io.StringReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtilities
{
    /**
     * 解析服务的回复时不加载其中指明的任何外部实体或 DTD
     */
    public static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
    {
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * 第一个名为 name 的直接子元素，没有则为 null
     */
    public static Element getChild(Element parent, String name)
    {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Matches the node name as written, prefix included, and only among direct children.
            if (n instanceof Element && name.equals(n.getNodeName()))
                return (Element) n;
        }
        return null;
    }

    /**
     * 名为 name 的子元素的文本，没有该子元素则为 null
     */
    public static String getChildValue(Element parent, String name)
    {
        Element child = getChild(parent, name);
        // An existing child with no text gives an empty string, not null.
        return child == null ? null : getValue(child);
    }

    /**
     * 元素的文本
     */
    public static String getValue(Element element)
    {
        if (element == null)
            return null;
        StringBuilder tValue = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Only direct text and CDATA children are joined; text inside nested elements is
            // skipped, e.g. x<b>y</b>z gives xz.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                tValue.append(n.getNodeValue());
        }
        return tValue.toString();
    }
}
